/*
 * Holds one runner's id, name, club, category and SI card number as an immutable record.
 */
package eu.belritec.sitraining

data class Runner(
    val id: Long, val name: String, val club: String, val category: String, val si: String
)
