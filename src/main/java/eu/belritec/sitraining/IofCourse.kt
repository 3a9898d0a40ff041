/*
 * Holds a named course: its ordered control codes, plus optional map points and their source.
 */
package eu.belritec.sitraining

data class IofCourse(
    val name: String,
    val codes: List<Int>,
    val points: List<IofMapPoint> = emptyList(),
    val coordinateSource: String = "none"
)
