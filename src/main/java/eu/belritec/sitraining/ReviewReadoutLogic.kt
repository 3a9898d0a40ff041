/*
 * Turns a card readout into a suggested status for manual review and decides which manual statuses
 * an operator may set. propose chooses a case from whether start and finish were read. For
 * complete cards, it compares the punches with the expected route through missing. allowedManual
 * limits manual DNF and DNS.
 */
package eu.belritec.sitraining

object ReviewReadoutLogic {
    fun propose(card: BtCard, expected: List<Int>?): ReviewProposal {
        val hasStart = card.start != null
        val hasFinish = card.finish != null
        val observed = card.controls.map { it.code }
        return when {
            hasStart && hasFinish -> {
                // A card with both times still goes to review when elapsed time is absent or
                // ReadoutLogic.splits returns an empty list.
                val hasSequence = card.elapsedMs != null && ReadoutLogic.splits(card).isNotEmpty()
                if (!hasSequence) {
                    ReviewProposal("REVIEW", "Невалидна последователност на времената — провери ръчно.", needsConfirmation = true)
                } else if (expected.isNullOrEmpty()) {
                    ReviewProposal("REVIEW", "Няма избран маршрут.", needsConfirmation = true)
                } else {
                    val missing = missing(expected, observed)
                    if (missing.isEmpty()) {
                        ReviewProposal("OK", "Задължителните КТ са в правилния ред (допълнителните не пречат).")
                    } else {
                        ReviewProposal("MP", "Липсва задължителна КТ или е премината в грешен ред.", missing)
                    }
                }
            }
            hasStart && !hasFinish -> ReviewProposal("DNF", "Има START, но няма FINISH. DNF е предложение, не автоматичен статус.", needsConfirmation = true)
            // Reached only without a start; any finish or punch counts as proof of participation.
            !hasStart && (hasFinish || observed.isNotEmpty()) -> ReviewProposal("REVIEW", "Няма START, но картата доказва участие. Не отбелязвай DNS; провери DNF.", needsConfirmation = true)
            else -> ReviewProposal("REVIEW", "Картата не доказва старт. DNS само след потвърждение от организатора.", needsConfirmation = true)
        }
    }

    // Returns the expected codes left over after matching the seen punches in order.
    fun missing(expected: List<Int>, seen: List<Int>): List<Int> {
        var index = 0
        for (code in seen) {
            if (index < expected.size && code == expected[index]) index++
        }
        // Expected [31,32,33] with seen [31,33]: 33 never matches expected[1], so the index stays
        // 1 and [32,33] is returned, which is everything from the first gap on.
        return expected.drop(index)
    }

    /**
     * DNF needs some card data but not both start and finish, DNS needs an empty card, and every
     * other status is refused.
     */
    fun allowedManual(card: BtCard, status: String): Boolean = when (status) {
        "DNF" -> (card.start != null || card.finish != null || card.controls.isNotEmpty()) &&
            (card.finish == null || card.start == null)
        "DNS" -> card.start == null && card.finish == null && card.controls.isEmpty()
        else -> false
    }
}
