/*
 * Parses and validates course control codes from text, checks a readout's punches against the
 * expected order, and formats durations. parseCourseCodes is strict and returns null on any
 * malformed input, while codes silently drops tokens that are not integers.
 */
package eu.belritec.sitraining

object ResultLogic {
    fun parseCourseCodes(raw: String): List<Int>? {
        val normalized = raw.trim()
        if (normalized.isEmpty()) return null
        // Accepts numbers joined by one comma, semicolon, hyphen, en or em dash, or by whitespace,
        // so "31, 32-33" passes but "31,,32" fails.
        val allowed = Regex("""\d+(?:(?:\s*[,;–—-]\s*|\s+)\d+)*""")
        if (!allowed.matches(normalized)) return null
        val values = normalized.split(Regex("[,;\\s–—-]+")).map { token ->
            token.toIntOrNull() ?: return null
        }
        // Tokens too large for Int already returned null above; this rejects codes such as "0" or
        // "00".
        if (values.isEmpty() || values.any { value -> value <= 0 }) return null
        return values
    }

    fun codes(raw: String): List<Int> = raw.split(Regex("[,;\\s–—-]+")).mapNotNull { it.toIntOrNull() }

    fun status(expected: List<Int>, observed: List<Int>): String {
        if (expected.isEmpty()) return "НЯМА МАРШРУТ"
        // Expected codes must appear in order; extra punches in between are ignored.
        var index = 0
        // Expected [31,32] with observed [31,40,32] reaches index 2 and gives "OK"; observed
        // [32,31] stops at index 1 and reports 32 as missing.
        for (code in observed) if (index < expected.size && code == expected[index]) index++
        return if (index == expected.size) "OK" else "MP: липсва КТ ${expected[index]}"
    }

    /**
     * 125 seconds gives "2:05"; minutes are not carried into hours.
     */
    fun time(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)
}
