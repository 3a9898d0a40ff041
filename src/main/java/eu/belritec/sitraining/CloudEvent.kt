/*
 * Plain value holding one event's id, name, date, location and revision.
 */
package eu.belritec.sitraining

data class CloudEvent(
    val id: Long,
    val name: String,
    val date: String,
    val location: String,
    val revision: Long
)
