/*
 * Holds a suggested status, its reason, any missing control codes and whether confirmation is
 * required.
 */
package eu.belritec.sitraining

data class ReviewProposal(
    val suggestion: String,
    val explanation: String,
    val missingControls: List<Int> = emptyList(),
    val needsConfirmation: Boolean = false
)
