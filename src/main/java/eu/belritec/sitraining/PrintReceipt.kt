/*
 * Immutable value holding one readout's printable details; points and gap to leader default to
 * null, raw punches to empty, results URL to blank.
 */
package eu.belritec.sitraining

data class PrintReceipt(
    val key: String,
    val event: String,
    val athlete: String,
    val course: String,
    val siNumber: String,
    val status: String,
    val elapsedMs: Long,
    val start: String,
    val finish: String,
    val splits: List<ReadoutSplit>,
    val points: Int? = null,
    val rawPunches: List<String> = emptyList(),
    val resultsUrl: String = "",
    val gapToLeaderMs: Long? = null
)
