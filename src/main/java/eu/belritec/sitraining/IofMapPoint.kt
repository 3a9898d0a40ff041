/*
 * One map point: an optional control code, x/y coordinates and a role.
 */
package eu.belritec.sitraining

data class IofMapPoint(
    val code: Int?,
    val x: Double,
    val y: Double,
    val role: String = "Control"
)
