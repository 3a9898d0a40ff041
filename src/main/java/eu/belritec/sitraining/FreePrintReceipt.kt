package eu.belritec.sitraining

import java.util.Locale

/**
 * Builds a [PrintReceipt] straight from a [BtCard] read without a course:
 * the card's own start, finish and punches, with no route checks.
 */
object FreePrintReceipt {

    // Time of day of a millisecond timestamp as HH:mm:ss.
    private fun clock(ms: Long): String {
        // Double modulo keeps negative timestamps inside one day, e.g. -1000 ms gives 86399 s,
        // printed as 23:59:59.
        val seconds = (((ms % 86_400_000) + 86_400_000) % 86_400_000) / 1000
        return "%02d:%02d:%02d".format(Locale.ROOT, seconds / 3600, (seconds / 60) % 60, seconds % 60)
    }

    /**
     * Unknown elapsed time is stored as -1; a missing start or finish prints as an empty string.
     */
    fun from(card: BtCard): PrintReceipt = PrintReceipt(
        key = "free:" + ReadoutLogic.fingerprint(card),
        event = "СВОБОДЕН ПРОЧИТ",
        athlete = "Данни от SI-карта",
        course = "Без зададен маршрут",
        siNumber = card.number.toString(),
        status = "САМО ПЕЧАТ",
        elapsedMs = card.elapsedMs ?: -1,
        start = card.start?.let { clock(it.ms) } ?: "",
        finish = card.finish?.let { clock(it.ms) } ?: "",
        splits = ReadoutLogic.splits(card),
        rawPunches = card.punches.map { "Тип ${it.type}  КТ ${it.code}  ${clock(it.ms)}" },
    )
}
