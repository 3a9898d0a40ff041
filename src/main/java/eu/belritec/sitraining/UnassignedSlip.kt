package eu.belritec.sitraining

import java.util.Locale

/**
 * Builds a result slip for a card read that belongs to no registered participant.
 * The card's punches are listed as read; the participant fields carry placeholder text.
 */
object UnassignedSlip {
    // Time of day (HH:mm:ss) of a millisecond timestamp.
    private fun clock(ms: Long): String {
        // floorMod keeps negative input within one day, so times wrap at midnight; 90,061,000 ms
        // gives 3,661 s, printed 01:01:01.
        val seconds = Math.floorMod(ms, 86_400_000L) / 1000
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60)
    }

    /**
     * A missing elapsed time becomes -1 and a missing start or finish an empty string.
     */
    fun from(card: BtCard, event: String, key: String): PrintReceipt = PrintReceipt(
        key = key,
        event = event,
        athlete = "Нерегистриран участник",
        course = "Маршрут за проверка",
        siNumber = card.number.toString(),
        status = "НЕПРИСВОЕН",
        elapsedMs = card.elapsedMs ?: -1L,
        start = card.start?.let { clock(it.ms) } ?: "",
        finish = card.finish?.let { clock(it.ms) } ?: "",
        splits = ReadoutLogic.splits(card),
        rawPunches = card.punches.map { "Тип ${it.type}  КТ ${it.code}  ${clock(it.ms)}" },
    )
}
