package eu.belritec.sitraining

/**
 * A card read for an event that is not assigned to any participant, with the
 * [source] it came from.
 */
data class UnassignedRead(
    val readId: String,
    val eventId: Long,
    val card: BtCard,
    val source: String,
)
