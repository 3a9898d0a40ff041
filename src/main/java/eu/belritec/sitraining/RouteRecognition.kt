/*
 * Works out which course a card's punches fit. Each course's control text is parsed strictly and
 * checked according to its format. The set of matching ids then decides whether the match is
 * unique, absent or ambiguous.
 */
package eu.belritec.sitraining

object RouteRecognition {
    data class Course(val id: Long, val controls: String, val format: String = "classic")
    data class Match(val courseId: Long = 0L, val candidates: List<Long> = emptyList(), val reason: String = "") {
        val unique: Boolean get() = courseId > 0L
    }

    fun find(courses: List<Course>, punches: List<Int>): Match {
        if (punches.isEmpty()) return Match(reason = "Няма прочетени КТ — маршрутът не е разпознат.")
        val ids = courses.mapNotNull { course ->
            val expected = ResultLogic.parseCourseCodes(course.controls) ?: return@mapNotNull null
            // Classic courses use the ordered check in ResultLogic.status, so extra punches
            // between required ones still match.
            val matches = when (course.format) {
                "classic" -> ResultLogic.status(expected, punches) == "OK"
                // Score courses match when every punch belongs to the course.
                "score" -> punches.all { it in expected } && punches.isNotEmpty()
                else -> false
            }
            if (matches) course.id else null
        }.distinct()
        return when (ids.size) {
            // unique reads courseId > 0, so a single match whose id is zero or negative is not
            // reported as unique.
            1 -> Match(ids.single(), ids)
            0 -> Match(reason = "Няма маршрут, чиито задължителни КТ са преминати в правилния ред.")
            else -> Match(candidates = ids, reason = "Повече от един маршрут съвпада. Избери маршрут ръчно.")
        }
    }
}
