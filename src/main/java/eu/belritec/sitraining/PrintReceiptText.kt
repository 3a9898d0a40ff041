/*
 * Builds the plain-text rows of a printed training receipt from a PrintReceipt, formatting every
 * time through duration. lines emits fixed header rows, then status notes, the elapsed time and
 * leader gap, optional start and finish, either a split table or the raw card records, and a
 * footer chosen by whether ResultPrintLink.normalize accepts the results URL.
 */
package eu.belritec.sitraining

import java.util.Locale

object PrintReceiptText {
    /**
     * Negative input gives a placeholder; otherwise milliseconds are truncated to whole seconds,
     * so 3_725_000 gives "1:02:05" and 65_000 gives "01:05".
     */
    fun duration(ms: Long): String {
        if (ms < 0) return "--:--"
        val seconds = ms / 1000
        return if (seconds >= 3_600) {
            "%d:%02d:%02d".format(Locale.ROOT, seconds / 3_600, (seconds / 60) % 60, seconds % 60)
        } else {
            "%02d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60)
        }
    }

    fun lines(receipt: PrintReceipt): List<String> {
        val rows = mutableListOf(
            "SI TRAINING",
            receipt.event,
            receipt.athlete,
            "SI ${receipt.siNumber} | ${receipt.course}",
            "СТАТУС: ${receipt.status}${receipt.points?.let { " | $it т." }.orEmpty()}",
        )
        if (receipt.status == "НЕПРИСВОЕН") rows += "НЕ Е ЗАПИСАН РЕЗУЛТАТ"
        if (receipt.status == "САМО ПЕЧАТ") rows += "БЕЗ ЗАПИС НА РЕЗУЛТАТ"
        rows += "ВРЕМЕ: ${duration(receipt.elapsedMs)}"
        val gap = receipt.gapToLeaderMs
        // The leader gap is shown only for status OK with a non-negative gap, and zero means the
        // runner currently leads.
        if (receipt.status == "OK" && gap != null && gap >= 0) {
            rows += if (gap == 0L) "КЪМ МОМЕНТА: ВОДАЧ" else "ОТ ВОДАЧА: +${duration(gap)}"
        }
        if (receipt.start.isNotBlank()) rows += "СТАРТ: ${receipt.start}"
        if (receipt.finish.isNotBlank()) rows += "ФИНАЛ: ${receipt.finish}"
        if (receipt.splits.isNotEmpty()) {
            rows += "КТ          Общо    Отсечка"
            rows += receipt.splits.map { split ->
                val label = if (split.code == "FINISH") "Финал" else split.code
                // The label is padded or cut to seven characters and both times are right-aligned
                // to eight, so the columns line up under the header.
                label.padEnd(7).take(7) + "  " +
                    duration(split.elapsedMs).padStart(8) + "  " +
                    duration(split.legMs).padStart(8)
            }
        }
        // Raw punches are printed only when no split table could be built.
        if (receipt.splits.isEmpty() && receipt.rawPunches.isNotEmpty()) {
            rows += "ЗАПИСИ ОТ КАРТАТА"
            rows += receipt.rawPunches
        }
        rows += if (ResultPrintLink.normalize(receipt.resultsUrl) != null) {
            "QR: ПУБЛИЧНИ РЕЗУЛТАТИ"
        } else {
            "SI Training · локален отчет"
        }
        return rows
    }
}
