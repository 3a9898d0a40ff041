/*
 * Result of a runner on a course in a training, time in whole seconds.
 */
package eu.belritec.sitraining

data class Result(
    val id: Long,
    val trainingId: Long,
    val runnerId: Long,
    val courseId: Long,
    val seconds: Int,
    val status: String,
    val punches: String,
    val created: Long,
    val source: String,
    val fingerprint: String?,
    val splits: String
)
