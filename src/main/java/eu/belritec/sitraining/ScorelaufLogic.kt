/*
 * Parses point values per control from free text, formats them back, and scores a run. A run is
 * scored from the punched controls, an optional time limit and a penalty per minute.
 */
package eu.belritec.sitraining

/**
 * Scorelauf: freie Postenreihenfolge; Laufzeit über dem Zeitlimit kostet je
 * (angefangener) Minute Strafe. Posten ohne eigenen Wert zählen je ein Punkt.
 * Reine Logik ohne Android-Abhängigkeiten.
 */
object ScorelaufLogic {

    data class Score(val raw: Int, val penalty: Int, val total: Int, val count: Int)

    /** Punkte-Text "31:10 32:20 …" → Posten→Punkte, oder null bei ungültiger Eingabe. */
    fun parsePoints(raw: String, controls: List<Int>): Map<Int, Int>? {
        /**
         * Blank text gives an empty map, so in score every punched control then counts one point.
         */
        if (raw.isBlank()) return emptyMap()
        val allowed = controls.toSet()
        val pointsByControl = linkedMapOf<Int, Int>()
        /**
         * Tokens split on runs of whitespace, commas or semicolons, so "31:10, 32=20" yields
         * {31=10, 32=20}. Any bad token, unknown control, value over 9999 or repeated control
         * rejects the whole text.
         */
        raw.trim().split(Regex("[\\s,;]+")).forEach { token ->
            val match = Regex("^(\\d{1,3})[:=](\\d{1,5})$").matchEntire(token) ?: return null
            val control = match.groupValues[1].toInt()
            val points = match.groupValues[2].toInt()
            if (control !in allowed || points > 9999 || pointsByControl.containsKey(control)) return null
            pointsByControl[control] = points
        }
        return pointsByControl
    }

    fun pointsText(points: Map<Int, Int>): String =
        points.entries.sortedBy { it.key }.joinToString(" ") { "${it.key}:${it.value}" }

    fun score(
        allowed: List<Int>, points: Map<Int, Int>, durationMs: Long,
        limitSeconds: Int?, penaltyPerMin: Int, observed: List<Int>,
    ): Score {
        // Repeated punches count once, and punches on controls outside the allowed list count not
        // at all.
        val counted = observed.toSet().intersect(allowed.toSet())
        val raw = counted.sumOf { points[it] ?: 1 }
        val overMs = if (limitSeconds != null) (durationMs - limitSeconds * 1000L).coerceAtLeast(0) else 0L
        // Rounds up to started minutes: limit 1800 s and duration 1861000 ms give 61000 ms over,
        // (61000+59999)/60000 = 2 minutes.
        val minutes = (overMs + 59_999) / 60_000
        // The penalty is capped at the raw points, so the total never goes below zero.
        val penalty = (minutes * penaltyPerMin).coerceAtMost(raw.toLong()).toInt()
        return Score(raw, penalty, raw - penalty, counted.size)
    }
}
