package eu.belritec.sitraining

import java.time.LocalDate
import java.time.format.DateTimeParseException

object EditorValidation {
    /** True only for an existing calendar date written yyyy-MM-dd. */
    fun validIsoDate(date: String): Boolean = date.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) &&
        try { LocalDate.parse(date); true } catch (_: DateTimeParseException) { false }
}
