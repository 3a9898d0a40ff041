/*
 * Turns a card readout into a duration in seconds, a split table and a content fingerprint, and
 * converts split tables to and from a semicolon-separated string. splits measures each punch from
 * the start and from the previous punch with a wrapping difference, so a clock that rolls over
 * still gives positive times. It drops the whole table if these times disagree with the card's
 * elapsed total.
 */
package eu.belritec.sitraining

import java.security.MessageDigest

object ReadoutLogic {
    private const val WEEK_MS = 604_800_000L

    /**
     * Wraps to-from into [0, range), where range is one week, or twelve hours for family 5; with
     * range 1000, from 600 and to 100 give 500.
     */
    private fun delta(from: Long, to: Long, family: Int): Long {
        val range = if (family == 5) WEEK_MS / 14 else WEEK_MS
        return ((to - from) % range + range) % range
    }

    fun durationSeconds(card: BtCard): Int? {
        val elapsedMs = card.elapsedMs ?: return null
        // Rejects anything under one second or too large to fit in Int seconds.
        if (elapsedMs < 1_000 || elapsedMs > Int.MAX_VALUE * 1_000L) return null
        return (elapsedMs / 1_000).toInt().takeIf { it > 0 }
    }

    fun splits(card: BtCard): List<ReadoutSplit> {
        val start = card.start?.ms ?: return emptyList()
        val finish = card.finish?.ms ?: return emptyList()
        val total = card.elapsedMs ?: return emptyList()
        val rows = mutableListOf<ReadoutSplit>()
        var previous = start
        var last = 0L
        card.controls.forEach { punch ->
            val elapsed = delta(start, punch.ms, card.family)
            val leg = delta(previous, punch.ms, card.family)
            // A leg or total beyond the card's elapsed time, or a total that goes backwards,
            // discards every row rather than printing a partial table.
            if (elapsed > total || leg > total || elapsed < last) return emptyList()
            rows += ReadoutSplit(punch.code.toString(), elapsed, leg)
            previous = punch.ms
            last = elapsed
        }
        val finishLeg = delta(previous, finish, card.family)
        // The finish leg must close exactly, e.g. last 590_000 plus finish leg 10_000 must equal
        // an elapsed time of 600_000.
        if (finishLeg > total || last + finishLeg != total) return emptyList()
        rows += ReadoutSplit("FINISH", total, finishLeg)
        return rows
    }

    fun serializeSplits(rows: List<ReadoutSplit>): String {
        return rows.joinToString(";") { "${it.code},${it.elapsedMs},${it.legMs}" }
    }

    /**
     * Malformed rows and negative times are skipped without error.
     */
    fun parseSplits(raw: String): List<ReadoutSplit> {
        return raw.split(';').mapNotNull { row ->
            val parts = row.split(',')
            if (parts.size != 3) return@mapNotNull null
            val elapsed = parts[1].toLongOrNull() ?: return@mapNotNull null
            val leg = parts[2].toLongOrNull() ?: return@mapNotNull null
            if (elapsed < 0 || leg < 0) null else ReadoutSplit(parts[0], elapsed, leg)
        }
    }

    /**
     * Identical card number, family and punch list always give the same lowercase hex SHA-256
     * string.
     */
    fun fingerprint(card: BtCard): String {
        val text = buildString {
            append(card.number).append('|').append(card.family)
            card.punches.forEach { punch -> append('|').append(punch.type).append(':').append(punch.code).append(':').append(punch.ms) }
        }
        return MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
