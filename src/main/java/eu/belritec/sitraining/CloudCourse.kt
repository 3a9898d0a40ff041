/*
 * Holds one course; the defaults give a "classic" course with no score points, no time limit and
 * zero penalty.
 */
package eu.belritec.sitraining

data class CloudCourse(
        val id: Long,
        val name: String,
        val controls: String,
        val revision: Long,
        val format: String = "classic",
        val scorePoints: Map<Int, Int> = emptyMap(),
        val scoreLimitSeconds: Int? = null,
        val scorePenaltyPerMin: Int = 0)
