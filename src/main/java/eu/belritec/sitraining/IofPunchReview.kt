/*
 * Holds a punch check: indices of matched required controls, required codes not reached, and
 * unmatched punched codes.
 */
package eu.belritec.sitraining

data class IofPunchReview(
    val matched: Set<Int>,
    val missing: List<Int>,
    val extras: List<Int>
)
