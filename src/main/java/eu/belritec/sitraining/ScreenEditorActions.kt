/*
 * Helpers for an editor of trainings, courses, runners and results, each reading or writing a
 * single Compose state holder passed in by the caller. The save actions read the editor fields
 * from these states and call TrainingDb to add a record when the edit id is 0 or update that
 * record otherwise. Each writes a status text into its own message state. On success they clear
 * the matching editor fields and raise tickState by one. Setters listed at the end are the only
 * code here that writes the message and editor fields.
 */
package eu.belritec.sitraining

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun readSelectedTab(state: MutableIntState): Int = state.intValue

internal fun readTick(state: MutableIntState): Int = state.intValue

internal fun readRunnerName(state: MutableState<String>): String = state.value

internal fun readRunnerClub(state: MutableState<String>): String = state.value

internal fun readRunnerCourseId(state: MutableState<Long>): Long = state.value

internal fun writeRunnerCourseId(state: MutableState<Long>, value: Long) {
    state.value = value
}

internal fun readRunnerSi(state: MutableState<String>): String = state.value

internal fun readRunnerMessage(state: MutableState<String>): String = state.value

/**
 * Zero marks a new runner; saveRunner then adds instead of updating this id.
 */
internal fun readRunnerEditId(state: MutableLongState): Long = state.longValue

internal fun readTrainingId(state: MutableLongState): Long = state.longValue

// Switching to another training resets the dependent selection first.
internal fun selectTraining(training: Training, onReset: (Long) -> Unit, trainingIdState: MutableLongState) {
    // The comparison must run before the write below, because it needs the previously stored id;
    // selecting the same training again leaves the dependent selection untouched.
    if (readTrainingId(trainingIdState) != training.id) {
        onReset(0L)
    }
    writeTrainingId(trainingIdState, training.id)
}

private fun readPendingTraining(state: MutableState<Training?>): Training? = state.value

internal fun readTrainingEditId(state: MutableLongState): Long = state.longValue

internal fun readTrainingName(state: MutableState<String>): String = state.value

internal fun readTrainingDate(state: MutableState<String>): String = state.value

internal fun readMessage(state: MutableState<String>): String = state.value

// Creates a new training when no training is being edited, otherwise updates the edited one.
internal fun saveTraining(
    db: TrainingDb,
    trainingEditIdState: MutableLongState,
    trainingNameState: MutableState<String>,
    trainingDateState: MutableState<String>,
    trainingIdState: MutableLongState,
    messageState: MutableState<String>,
    tickState: MutableIntState
) {
    try {
        // An edit id of 0 means nothing is being edited; only this branch trims the name and date,
        // while the update branch passes them as entered.
        if (readTrainingEditId(trainingEditIdState) == 0L) {
            val name = readTrainingName(trainingNameState).trim()
            val date = readTrainingDate(trainingDateState)
            writeTrainingId(trainingIdState, db.addTraining(name, date.trim()))
            writeMessage(messageState, "✅ Тренировката е създадена.")
        } else {
            val editId = readTrainingEditId(trainingEditIdState)
            val name = readTrainingName(trainingNameState)
            val date = readTrainingDate(trainingDateState)
            writeMessage(
                messageState,
                if (db.updateTraining(editId, name, date)) "✅ Промените са запазени."
                else "Неуспешна редакция — провери въведените данни."
            )
        }
        // A success message means the editor can be cleared for the next training.
        if (readMessage(messageState).startsWith("✅")) {
            writeTrainingEditId(trainingEditIdState, 0L)
            writeTrainingName(trainingNameState, "")
            // Locale.ROOT keeps ASCII digits in the four-digit year and two-digit month and day,
            // whatever the device locale; the date comes from the default time zone.
            writeTrainingDate(trainingDateState, SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date()))
            writeCount(tickState, readTick(tickState) + 1)
        }
    } catch (e: Exception) {
        // Any exception from the database calls ends here, so the editor fields stay as they were.
        writeMessage(messageState, "Грешка: ${e.localizedMessage}")
    }
}

internal fun readCourseFilter(state: MutableState<String>): String = state.value

internal fun readPendingCourse(state: MutableState<Course?>): Course? = state.value

internal fun readCourseEditId(state: MutableLongState): Long = state.longValue

internal fun readCourseName(state: MutableState<String>): String = state.value

internal fun readCourseCodes(state: MutableState<String>): String = state.value

internal fun readCourseMessage(state: MutableState<String>): String = state.value

internal fun readCoursesExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun writeCoursesExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Clears the course editor back to new-course mode (edit id 0) but leaves the course message
 * alone, so a success text written just before stays visible.
 */
internal fun resetEditor(
    courseEditIdState: MutableLongState,
    courseNameState: MutableState<String>,
    courseCodesState: MutableState<String>
) {
    writeCourseEditId(courseEditIdState, 0L)
    writeCourseName(courseNameState, "")
    writeCourseCodes(courseCodesState, "")
}

internal fun saveCourse(
    db: TrainingDb,
    courseCodesState: MutableState<String>,
    courseMessageState: MutableState<String>,
    courseEditIdState: MutableLongState,
    trainingIdState: MutableLongState,
    courseNameState: MutableState<String>,
    tickState: MutableIntState
) {
    try {
        // A null result means the text could not be parsed; the editor and database are left
        // untouched and the user keeps the input to correct.
        val codes = ResultLogic.parseCourseCodes(readCourseCodes(courseCodesState))
        if (codes == null) {
            writeCourseMessage(
                courseMessageState,
                "Невалидна последователност. Въведи КТ, разделени с -, запетая или интервал."
            )
            return
        }
        // Rejoining with "-" stores one form whatever separators were typed, so a parsed list of
        // codes a, b, c is saved as a-b-c.
        val joined = codes.joinToString("-")
        val saved = if (readCourseEditId(courseEditIdState) == 0L) {
            // New courses are attached to the currently selected training; a returned id above 0
            // counts as success.
            db.addCourse(readTrainingId(trainingIdState), readCourseName(courseNameState).trim(), joined) > 0L
        } else {
            db.updateCourse(readCourseEditId(courseEditIdState), readCourseName(courseNameState), joined)
        }
        writeCourseMessage(
            courseMessageState,
            if (saved) "✅ Маршрутът е запазен." else "Неуспешен запис на маршрута."
        )
        if (saved) {
            // The editor is reset only after a successful write, so a failed save keeps the name
            // and codes for another try.
            resetEditor(courseEditIdState, courseNameState, courseCodesState)
            writeCount(tickState, readTick(tickState) + 1)
        }
    } catch (e: Exception) {
        writeCourseMessage(courseMessageState, "Грешка: ${e.localizedMessage}")
    }
}

internal fun readPendingRunner(state: MutableState<Runner?>): Runner? = state.value

internal fun readRunnersExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun writeRunnersExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Empties the runner editor; the course is preselected when the training has exactly one.
internal fun clearRunnerEditor(
    courses: List<Course>,
    onCleared: () -> Unit,
    focusManager: FocusManager,
    onExpandedChange: (Boolean) -> Unit,
    runnerEditIdState: MutableLongState,
    runnerNameState: MutableState<String>,
    runnerClubState: MutableState<String>,
    runnerCourseIdState: MutableState<Long>,
    runnerSiState: MutableState<String>
) {
    writeRunnerEditId(runnerEditIdState, 0L)
    writeRunnerName(runnerNameState, "")
    writeRunnerClub(runnerClubState, "")
    // singleOrNull yields null for an empty list and for more than one course, so with courses [A]
    // the field becomes A.id, while [] or [A, B] give 0, leaving the user to choose.
    val course = courses.singleOrNull()
    writeRunnerCourseId(runnerCourseIdState, course?.id ?: 0L)
    writeRunnerSi(runnerSiState, "")
    // The callbacks run after the state writes, so they see the cleared fields; the editor is then
    // unfocused and collapsed.
    onCleared()
    focusManager.clearFocus()
    onExpandedChange(false)
}

internal fun saveRunner(
    db: TrainingDb,
    runnerEditIdState: MutableLongState,
    trainingIdState: MutableLongState,
    runnerCourseIdState: MutableState<Long>,
    runnerNameState: MutableState<String>,
    runnerClubState: MutableState<String>,
    runnerSiState: MutableState<String>,
    courses: List<Course>,
    onCleared: () -> Unit,
    focusManager: FocusManager,
    onExpandedChange: (Boolean) -> Unit,
    runnerMessageState: MutableState<String>,
    tickState: MutableIntState
) {
    try {
        val saved = if (readRunnerEditId(runnerEditIdState) == 0L) {
            val id = db.addRunnerForTrainingChecked(
                readTrainingId(trainingIdState), readRunnerCourseId(runnerCourseIdState),
                readRunnerName(runnerNameState), readRunnerClub(runnerClubState),
                readRunnerSi(runnerSiState)
            )
            // The add call returns a nullable id; only a non-null id above 0 counts as saved.
            id != null && id > 0L
        } else {
            db.updateRunnerForTrainingChecked(
                readTrainingId(trainingIdState), readRunnerCourseId(runnerCourseIdState),
                readRunnerEditId(runnerEditIdState), readRunnerName(runnerNameState),
                readRunnerClub(runnerClubState), readRunnerSi(runnerSiState)
            )
        }
        if (saved) {
            // The editor is cleared before the message is written; clearRunnerEditor does not
            // touch the message state, so the success text survives.
            clearRunnerEditor(
                courses, onCleared, focusManager, onExpandedChange, runnerEditIdState,
                runnerNameState, runnerClubState, runnerCourseIdState, runnerSiState
            )
            writeRunnerMessage(runnerMessageState, "✅ Данните на състезателя са запазени.")
            writeCount(tickState, readTick(tickState) + 1)
            // Returning here keeps the failure text below from overwriting the success message.
            return
        }
        writeRunnerMessage(
            runnerMessageState,
            "Избери маршрут от активната тренировка и провери SI номера (без дубликати)."
        )
    } catch (e: Exception) {
        // The elvis fallback supplies text when the exception carries no localized message.
        writeRunnerMessage(runnerMessageState, "Грешка при запис: ${e.localizedMessage ?: "неизвестна грешка"}")
    }
}

internal fun readRunnerIdForResult(state: MutableLongState): Long = state.longValue

internal fun readResultCourseId(state: MutableLongState): Long = state.longValue

internal fun readResultTime(state: MutableState<String>): String = state.value

internal fun readResultCodes(state: MutableState<String>): String = state.value

internal fun readResultMessage(state: MutableState<String>): String = state.value

// Picks the runner for a new result and preselects the runner's course if it belongs to this training.
internal fun selectRunnerForResult(
    runner: Runner,
    runnerCourses: Map<Long, Long>,
    courses: List<Course>,
    runnerIdState: MutableLongState,
    resultCourseIdState: MutableLongState
) {
    writeRunnerId(runnerIdState, runner.id)
    // The runner's stored course wins only if it belongs to the listed courses, otherwise a lone
    // course is used, otherwise 0. With runnerCourses {7→12}: courses [12, 15] give 12, courses
    // [15] give 15, courses [15, 16] give 0.
    val courseId = runnerCourses[runner.id]
        ?.takeIf { id -> courses.any { it.id == id } }
        ?: courses.singleOrNull()?.id
        ?: 0L
    writeCourseId(resultCourseIdState, courseId)
}

internal fun saveResult(
    courses: List<Course>,
    db: TrainingDb,
    resultCourseIdState: MutableLongState,
    resultTimeState: MutableState<String>,
    resultCodesState: MutableState<String>,
    trainingIdState: MutableLongState,
    runnerIdState: MutableLongState,
    resultMessageState: MutableState<String>,
    tickState: MutableIntState
) {
    // No try block here: first throws if no listed course has the selected id, and !! throws if
    // parseTime returns null, so callers must check both before calling.
    val course = courses.first { it.id == readResultCourseId(resultCourseIdState) }
    val time = parseTime(readResultTime(resultTimeState))!!
    // The status compares the course's expected codes with the punched codes, both run through
    // ResultLogic.codes.
    val status = ResultLogic.status(
        ResultLogic.codes(course.codes),
        ResultLogic.codes(readResultCodes(resultCodesState))
    )
    db.addResult(
        readTrainingId(trainingIdState), readRunnerIdForResult(runnerIdState),
        readResultCourseId(resultCourseIdState), time, status,
        ResultLogic.codes(readResultCodes(resultCodesState)).joinToString("-")
    )
    // The message shows the computed status and the formatted time only; the new result id is not
    // kept.
    writeResultText(resultMessageState, "$status · ${ResultLogic.time(time)}")
    writeCount(tickState, readTick(tickState) + 1)
}

internal fun readResultSelection(state: MutableLongState): Long = state.longValue

internal fun readPendingResult(state: MutableState<Result?>): Result? = state.value

internal fun markResultForDeletion(result: Result, pendingResultState: MutableState<Result?>) {
    writeResult(pendingResultState, result)
}

// Tapping the selected result again clears the selection.
internal fun toggleResultSelection(result: Result, selectionState: MutableLongState) {
    // Zero means no selection: with 5 selected, tapping 5 gives 0 and tapping 8 gives 8.
    writeResultSelection(
        selectionState,
        if (readResultSelection(selectionState) == result.id) 0L else result.id
    )
}

internal fun readResultsExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun writeResultsExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readResultsFirstId(state: MutableLongState): Long = state.longValue

internal fun readResultsSecondId(state: MutableLongState): Long = state.longValue

private fun selectResultFromList(result: Result, pendingResultState: MutableState<Result?>) {
    writeResult(pendingResultState, result)
}

// Passes the active training only when the box is checked and the option is enabled.
internal fun onTrainingChecked(
    onChange: (Long) -> Unit,
    enabled: Boolean,
    trainingIdState: MutableLongState,
    checked: Boolean
) {
    // Zero is passed when the box is unchecked or the option is disabled, so a disabled checkbox
    // can never forward the training id.
    onChange(if (checked && enabled) readTrainingId(trainingIdState) else 0L)
}

/**
 * Plain setters; writing a Compose state makes composables that read it recompose.
 */
internal fun writeMessage(state: MutableState<String>, value: String) { state.value = value }
internal fun writeTrainingEditId(state: MutableLongState, value: Long) { state.longValue = value }
internal fun writeTrainingName(state: MutableState<String>, value: String) { state.value = value }
internal fun writeTrainingDate(state: MutableState<String>, value: String) { state.value = value }
internal fun writeCourseEditId(state: MutableLongState, value: Long) { state.longValue = value }
internal fun writeCourseName(state: MutableState<String>, value: String) { state.value = value }
internal fun writeCourseCodes(state: MutableState<String>, value: String) { state.value = value }
internal fun writeCourseMessage(state: MutableState<String>, value: String) { state.value = value }
internal fun writeRunnerEditId(state: MutableLongState, value: Long) { state.longValue = value }
internal fun writeRunnerName(state: MutableState<String>, value: String) { state.value = value }
internal fun writeRunnerClub(state: MutableState<String>, value: String) { state.value = value }
internal fun writeRunnerSi(state: MutableState<String>, value: String) { state.value = value }
internal fun writeRunnerMessage(state: MutableState<String>, value: String) { state.value = value }
internal fun writeResultSelection(state: MutableLongState, value: Long) { state.longValue = value }
