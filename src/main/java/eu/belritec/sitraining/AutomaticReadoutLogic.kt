/*
 * Turns one card readout into an AutomaticReadoutDecision by rejecting missing timing or splits
 * and unknown or shared cards, then choosing a course and deriving a status. Every rejection
 * returns a decision holding only a reason, so its canSave is false.
 */
package eu.belritec.sitraining

object AutomaticReadoutLogic {
    fun decide(
        cardNumber: Long,
        durationSeconds: Int?,
        validSplits: Boolean,
        matchingRunnerIds: List<Long>,
        assignedRoutes: Map<Long, Long>,
        courseCodesById: Map<Long, String>,
        observed: List<Int>,
        courseFormatById: Map<Long, String> = emptyMap(),
        manualCourseId: Long = 0
    ): AutomaticReadoutDecision {
        if (durationSeconds == null || durationSeconds <= 0 || !validSplits) {
            return AutomaticReadoutDecision(reason = "Липсват валидни START/FINISH или сплитове. Провери картата.")
        }
        if (matchingRunnerIds.isEmpty()) return AutomaticReadoutDecision(reason = "SI $cardNumber не е регистрирана. Добави участника.")
        if (matchingRunnerIds.size != 1) return AutomaticReadoutDecision(reason = "SI $cardNumber принадлежи на повече от един участник.")
        val runnerId = matchingRunnerIds.single()

        // Courses with no stored format count as classic.
        val candidates = courseCodesById.map { (id, codes) ->
            RouteRecognition.Course(id, codes, courseFormatById[id] ?: "classic")
        }
        val recognition = RouteRecognition.find(candidates, observed)
        // A manual choice wins if that course exists, then a unique recognition, then the runner's
        // assigned route when at most one candidate matched; 0 means no course.
        val courseId = when {
            manualCourseId > 0 && courseCodesById.containsKey(manualCourseId) -> manualCourseId
            manualCourseId > 0 -> return AutomaticReadoutDecision(reason = "Избраният маршрут не съществува.")
            recognition.unique -> recognition.courseId
            recognition.candidates.size > 1 -> return AutomaticReadoutDecision(reason = recognition.reason)
            else -> assignedRoutes[runnerId]?.takeIf { courseCodesById.containsKey(it) } ?: 0
        }
        // Reached when the fallback gave 0, reusing the recognition reason.
        if (courseId <= 0) return AutomaticReadoutDecision(reason = recognition.reason)

        val required = ResultLogic.parseCourseCodes(courseCodesById[courseId].orEmpty())
        if (required.isNullOrEmpty()) return AutomaticReadoutDecision(reason = "Маршрутът има невалидни КТ.")
        // Score courses need only that every observed code belongs to the course; other formats
        // use ResultLogic.status.
        val status = if (courseFormatById[courseId] == "score") {
            if (observed.all { it in required }) "OK"
            else return AutomaticReadoutDecision(reason = "Картата съдържа КТ извън избрания Scorelauf маршрут.")
        } else ResultLogic.status(required, observed)
        return AutomaticReadoutDecision(runnerId, courseId, status)
    }
}
