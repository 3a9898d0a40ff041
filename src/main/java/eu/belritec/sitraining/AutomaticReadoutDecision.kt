/*
 * Result of a readout check; canSave requires a positive runnerId and courseId and a non-blank
 * status.
 */
package eu.belritec.sitraining

data class AutomaticReadoutDecision(
    val runnerId: Long = 0,
    val courseId: Long = 0,
    val status: String = "",
    val reason: String = ""
) { val canSave: Boolean get() = runnerId > 0 && courseId > 0 && status.isNotBlank() }
