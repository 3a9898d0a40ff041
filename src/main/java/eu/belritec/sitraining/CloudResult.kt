/*
 * Holds one recorded attempt; the results list filters attempts by courseId, groups them by
 * participantId, and ranks them by status, scoreTotal and durationMs.
 */
package eu.belritec.sitraining

data class CloudResult(
    val id: Long,
    val name: String,
    val course: String,
    val status: String,
    val durationMs: Long,
    val courseId: Long,
    val scoreRaw: Int?,
    val scorePenalty: Int?,
    val scoreTotal: Int?,
    val participantId: Long,
    val startIso: String,
    val finishIso: String,
    val siRaw: String,
    val splits: List<ReadoutSplit>
)
