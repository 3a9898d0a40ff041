/*
 * Holds a card's punches and derives elapsed time from the first start and last finish punch,
 * tolerating clock rollover.
 */
package eu.belritec.sitraining

data class BtCard(
    val number: Long,
    val family: Int,
    val punches: List<BtPunch>
) {
    val start: BtPunch? get() = punches.firstOrNull { it.type == 3 || it.type == 4 }
    val finish: BtPunch? get() = punches.lastOrNull { it.type == 5 || it.type == 6 }
    val controls: List<BtPunch> get() = punches.filter { it.type == 7 }

    val elapsedMs: Long?
        get() {
            val startPunch = start ?: return null
            val finishPunch = finish ?: return null
            val modulo = if (family == 5) 12L * 60 * 60 * 1000 else 7L * 24 * 60 * 60 * 1000
            // Double modulo keeps the result non-negative: with family 5 (12 h), start 11:59:00
            // and finish 00:01:00 give 120000 ms.
            val elapsed = ((finishPunch.ms - startPunch.ms) % modulo + modulo) % modulo
            return elapsed.takeIf { it > 0 && it < 2L * 24 * 60 * 60 * 1000 }
        }
}
