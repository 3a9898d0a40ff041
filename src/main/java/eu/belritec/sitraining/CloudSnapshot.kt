/*
 * Groups one event with its courses, participants and results in a single value.
 */
package eu.belritec.sitraining

data class CloudSnapshot(
    val event: CloudEvent,
    val courses: List<CloudCourse>,
    val participants: List<CloudParticipant>,
    val results: List<CloudResult>
)
