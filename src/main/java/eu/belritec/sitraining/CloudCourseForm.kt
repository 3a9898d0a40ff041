/*
 * Loads, clears and saves a course edit form, and draws a dropdown for picking a course. The form
 * is held as separate MutableState holders, one per field plus one for the course being edited.
 * fillCourseFields copies a course into them, resetCourseFields returns them to defaults, and
 * saveCourseFields reads them back into controller.saveCourse. CloudCoursePicker keeps its own
 * open/closed state and reports the chosen course id through onSelect, with id 0 standing for the
 * automatic entry.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * The read helpers return the holder's current value, and the set helpers below replace it; reads
 * and writes of the form's fields go through them.
 */
private fun readImportResult(state: MutableState<IofImportResult?>): IofImportResult? {
    return state.value
}

private fun readImportMessage(state: MutableState<String>): String {
    return state.value
}

private fun readName(state: MutableState<String>): String {
    return state.value
}

private fun readControls(state: MutableState<String>): String {
    return state.value
}

private fun readFormat(state: MutableState<String>): String {
    return state.value
}

private fun readScorePoints(state: MutableState<String>): String {
    return state.value
}

private fun readScoreLimit(state: MutableState<String>): String {
    return state.value
}

private fun readPenalty(state: MutableState<String>): String {
    return state.value
}

private fun readCourse(state: MutableState<CloudCourse?>): CloudCourse? {
    return state.value
}

private fun readPendingCourse(state: MutableState<CloudCourse?>): CloudCourse? {
    return state.value
}

private fun readMenuExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectPendingCourse(course: CloudCourse, pendingState: MutableState<CloudCourse?>) {
    pendingState.value = course
}

private fun setCourse(state: MutableState<CloudCourse?>, value: CloudCourse?) { state.value = value }
private fun setName(state: MutableState<String>, value: String) { state.value = value }
private fun setControls(state: MutableState<String>, value: String) { state.value = value }
private fun setFormat(state: MutableState<String>, value: String) { state.value = value }
private fun setScorePoints(state: MutableState<String>, value: String) { state.value = value }
private fun setScoreLimit(state: MutableState<String>, value: String) { state.value = value }
private fun setPenalty(state: MutableState<String>, value: String) { state.value = value }

internal fun saveCourseFields(
    controller: CloudController,
    nameState: MutableState<String>,
    controlsState: MutableState<String>,
    formatState: MutableState<String>,
    scorePointsState: MutableState<String>,
    scoreLimitState: MutableState<String>,
    penaltyState: MutableState<String>,
    courseState: MutableState<CloudCourse?>,
) {
    // The fields are passed by position, and six of them are plain Strings, so reordering these
    // arguments would still compile but swap the values. The text goes over exactly as typed, and
    // the course is null after a reset.
    controller.saveCourse(
        readName(nameState),
        readControls(controlsState),
        readFormat(formatState),
        readScorePoints(scorePointsState),
        readScoreLimit(scoreLimitState),
        readPenalty(penaltyState),
        readCourse(courseState),
    )
}

private fun resetCourseFields(
    courseState: MutableState<CloudCourse?>,
    nameState: MutableState<String>,
    controlsState: MutableState<String>,
    formatState: MutableState<String>,
    scorePointsState: MutableState<String>,
    scoreLimitState: MutableState<String>,
    penaltyState: MutableState<String>,
) {
    // Clearing the course holder means the next save carries no course. Format falls back to
    // "classic" and penalty to "0", while every other field is left empty.
    setCourse(courseState, null)
    setName(nameState, "")
    setControls(controlsState, "")
    setFormat(formatState, "classic")
    setScorePoints(scorePointsState, "")
    setScoreLimit(scoreLimitState, "")
    setPenalty(penaltyState, "0")
}

internal fun fillCourseFields(
    course: CloudCourse,
    courseState: MutableState<CloudCourse?>,
    nameState: MutableState<String>,
    controlsState: MutableState<String>,
    formatState: MutableState<String>,
    scorePointsState: MutableState<String>,
    scoreLimitState: MutableState<String>,
    penaltyState: MutableState<String>,
) {
    // The course holder is set alongside the fields, so a later saveCourseFields passes the same
    // course back with the edited text.
    setCourse(courseState, course)
    setName(nameState, course.name)
    setControls(controlsState, course.controls)
    setFormat(formatState, course.format)
    // ScorelaufLogic.pointsText turns the stored points into the text shown in the field.
    setScorePoints(scorePointsState, ScorelaufLogic.pointsText(course.scorePoints))
    // The stored limit is in seconds but the field shows minutes, so 3600 seconds becomes 60. A
    // null limit gives an empty field.
    setScoreLimit(scoreLimitState, course.scoreLimitSeconds?.let { (it / 60).toString() } ?: "")
    setPenalty(penaltyState, course.scorePenaltyPerMin.toString())
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CloudCoursePicker(
    courses: List<CloudCourse>,
    selectedId: Long,
    onSelect: (Long) -> Unit,
    allowAutomatic: Boolean,
) {
    // Remembered so the menu stays open or closed across recompositions. This state is local to
    // one picker instance.
    var expanded by remember { mutableStateOf(false) }
    // The automatic label shows only when automatic choice is allowed and the selected id is 0.
    // Otherwise the matching course's name is shown, and the prompt text appears when no course in
    // the list has that id.
    val label = if (allowAutomatic && selectedId == 0L) "Автоматично по КТ"
        else courses.find { it.id == selectedId }?.name ?: "Избери маршрут"
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The field is read-only and ignores edits, so the only way to change the choice is the
        // menu. menuAnchor places the menu against this field.
        OutlinedTextField(
            value = label,
            onValueChange = {},
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            readOnly = true,
            label = { androidx.compose.material3.Text("Маршрут") },
            trailingIcon = { androidx.compose.material3.ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            singleLine = true,
        )
        // Dismissing only closes the menu and leaves the selection as it was, without calling
        // onSelect.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            if (allowAutomatic) {
                // Selecting this entry sends id 0, the same value the label checks for the
                // automatic case.
                DropdownMenuItem(
                    text = { androidx.compose.material3.Text("Автоматично по КТ") },
                    onClick = { onSelect(0); expanded = false },
                )
            }
            // Each course entry reports its id rather than its name, so two courses with the same
            // name still select different courses.
            courses.forEach { course ->
                DropdownMenuItem(
                    text = { androidx.compose.material3.Text(course.name) },
                    onClick = { onSelect(course.id); expanded = false },
                )
            }
        }
    }
}
