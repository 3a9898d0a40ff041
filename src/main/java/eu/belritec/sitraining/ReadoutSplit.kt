/*
 * One split row: control code, time from start and leg time.
 */
package eu.belritec.sitraining

data class ReadoutSplit(
    val code: String,
    val elapsedMs: Long,
    val legMs: Long,
)
