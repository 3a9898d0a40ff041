/*
 * Plain value for one participant, linked to a course by courseId.
 */
package eu.belritec.sitraining

data class CloudParticipant(
    val id: Long,
    val name: String,
    val club: String,
    val si: String,
    val courseId: Long,
    val revision: Long
)
