/*
 * One punch; BtCard reads types 3–4 as start, 5–6 as finish and 7 as control.
 */
package eu.belritec.sitraining

data class BtPunch(
    val type: Int,
    val code: Int,
    val ms: Long
)
