package eu.belritec.sitraining

object IofPunchAnalysis {
    /**
     * Compare an ordered punch sequence against one IOF course. `matched` holds
     * the indices of the required controls found in order; extra punches are
     * retained.
     */
    fun review(required: List<Int>, punched: List<Int>): IofPunchReview {
        val matchedPunchIndices = mutableSetOf<Int>()
        var requiredIndex = 0
        // Greedy in-order match, e.g. required [31,32] with punched [31,40,32] gives matched
        // {0,1}, missing [] and extras [40].
        punched.forEachIndexed { punchedIndex, code ->
            if (requiredIndex < required.size && required[requiredIndex] == code) {
                matchedPunchIndices += punchedIndex
                requiredIndex++
            }
        }
        // Matched holds required-list indices, while the set above holds punch indices.
        return IofPunchReview(
            matched = (0 until requiredIndex).toSet(),
            missing = required.drop(requiredIndex),
            extras = punched.filterIndexed { index, _ -> index !in matchedPunchIndices }
        )
    }
}
