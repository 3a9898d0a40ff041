package eu.belritec.sitraining

/**
 * Only OK results with positive seconds count; laps with equal created are ordered by id.
 */
object ChildrenTrainingAnalysis {

    /** Валидни отчети за заложен маршрут: хронологично, само OK. */
    fun validLaps(results: List<Result>, runnerId: Long, courseId: Long): List<Result> =
        results.filter { it.runnerId == runnerId && it.courseId == courseId && it.status == "OK" && it.seconds > 0 }
            .sortedWith(compareBy({ it.created }, { it.id }))

    /** Личен рекорд за същия маршрут. */
    fun personalBest(results: List<Result>, runnerId: Long, courseId: Long): Int? =
        validLaps(results, runnerId, courseId).minOfOrNull { it.seconds }

    /** Най-доброто валидно време за маршрута сред всички резултати. */
    fun leaderTime(results: List<Result>, courseId: Long): Int? =
        results.filter { it.courseId == courseId && it.status == "OK" && it.seconds > 0 }
            .minOfOrNull { it.seconds }

    /**
     * Разлика в междинните времена (new - old) по КТ.
     * Връща null, ако сплитовете са празни или не са сравними (различни КТ или различна дължина).
     */
    fun splitDeltas(old: List<ReadoutSplit>, new: List<ReadoutSplit>): List<Pair<String, Long>>? {
        if (old.isEmpty() || new.isEmpty() || old.size != new.size) return null
        // Legs are paired by position, so the code order must match exactly.
        if (old.map { it.code } != new.map { it.code }) return null
        // A positive delta means the new leg took longer: 65000 against 60000 ms gives 5000.
        return old.zip(new) { previous, current -> previous.code to (current.legMs - previous.legMs) }
    }
}
