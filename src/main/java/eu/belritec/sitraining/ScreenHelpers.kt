/*
 * Shared helpers for the training screens: small Compose widgets, time parsing and formatting, and
 * the steps run when a training or runner is chosen or a card read is saved. Screen state sits in
 * Compose state holders that callers pass in. The selection and save helpers read and write those
 * holders through the thin accessor functions at the end. Saving a read takes the current
 * training, runner and course ids from the holders, stores the result in the database, then sets
 * the message text and, on success, the saved counter.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.util.Locale

private fun onTrainingSelected(training: Training, onReset: (Long) -> Unit, state: MutableLongState) {
    // The comparison must run before the new id is stored; otherwise it would always match and
    // onReset(0L) would never fire.
    if (readTrainingId(state) != training.id) onReset(0L)
    writeTrainingId(state, training.id)
}

internal fun onRunnerSelected(runner: Runner, runnerCourses: Map<Long, Long>, courses: List<Course>, runnerIdState: MutableLongState, courseIdState: MutableLongState) {
    writeRunnerId(runnerIdState, runner.id)
    // A course is filled in automatically only when exactly one course exists; with none or
    // several the id falls back to 0.
    val fallbackCourseId = courses.singleOrNull()?.id ?: 0L
    // The runner's remembered course is used only if it is still listed; for example, remembered 7
    // with courses [5] gives 5, and with [3, 5] gives 0.
    val courseId: Long = runnerCourses[runner.id]?.takeIf { id -> courses.any { it.id == id } } ?: fallbackCourseId
    writeCourseId(courseIdState, courseId)
}

internal fun saveBleRead(db: TrainingDb, card: BtCard, status: String?, source: String?, durationSeconds: Int?, trainingIdState: MutableLongState, runnerIdState: MutableLongState, courseIdState: MutableLongState, resultTextState: MutableState<String>, savedCountState: MutableIntState) {
    // A missing status is stored as a fixed label, and only the exact source "BSM8-USB mini" maps
    // to bsm8_usb. A positive id means a new row; anything else is reported as a duplicate or
    // mismatch.
    val resultId: Long = db.addBleResult(readTrainingId(trainingIdState), readRunnerId(runnerIdState), readCourseId(courseIdState), card, status ?: "НЯМА МАРШРУТ", if (source == "BSM8-USB mini") "bsm8_usb" else "reader_bt")
    // durationSeconds must be non-null whenever the save succeeds, because only that branch formats
    // it.
    writeResultText(resultTextState, if (resultId > 0L) "Записано: ${status ?: "НЯМА МАРШРУТ"} · ${ResultLogic.time(durationSeconds!!)} · резултат №$resultId" else "Този прочит вече е записан в тренировката или има несъответствие на участник/маршрут.")
    // The counter moves only on a successful save, so repeated reads of the same card do not
    // inflate it.
    if (resultId > 0L) writeCount(savedCountState, readTick(savedCountState) + 1)
}

// Parses "m:ss" or "h:mm:ss" into seconds; null when the text is not a positive time.
internal fun parseTime(input: String): Int? {
    // The first part is unbounded, later parts must be 0..59, and any non-numeric part exits
    // through the non-local return; for example, "1:02:03" gives 3723 and "75:00" gives 4500.
    val totalSeconds: Long = input.trim().split(":").takeIf { it.size in 2..3 }?.map { it.toIntOrNull() ?: return null }?.takeIf { parts -> parts.all { it >= 0 } && parts.drop(1).all { it <= 59 } }?.let { parts -> if (parts.size == 2) parts[0] * 60L + parts[1] else parts[0] * 3_600L + parts[1] * 60L + parts[2] } ?: return null
    // The sum is computed in Long so large hours cannot wrap before this range check; "0:00" is
    // rejected as zero.
    return totalSeconds.toInt().takeIf { totalSeconds in 1L..Int.MAX_VALUE }
}

@Composable
internal fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

@Composable
internal fun Field(value: String, onValueChange: (String) -> Unit, labelText: String) {
    OutlinedTextField(value = value, onValueChange = onValueChange, label = { Text(labelText) }, singleLine = true, modifier = Modifier.fillMaxWidth())
}

internal fun btClock(ms: Long): String {
    // Wraps to a time of day: 90_061_000 ms keeps 3_661_000, giving "01:01:01".
    val seconds = ms % 86_400_000 / 1_000
    return "%02d:%02d:%02d".format(Locale.ROOT, seconds / 3_600, seconds / 60 % 60, seconds % 60)
}

internal fun btDuration(ms: Long): String {
    // Does not wrap, so hours can exceed 24: 90_061_000 ms gives "25:01:01".
    val seconds = ms / 1_000
    return "%d:%02d:%02d".format(Locale.ROOT, seconds / 3_600, seconds / 60 % 60, seconds % 60)
}

@Composable
internal fun SplitRows(list: List<ReadoutSplit>) {
    // Each split shows both its running total and its own leg time.
    list.forEach { split -> Text("${if (split.code == "FINISH") "Финал" else "КТ ${split.code}"} · общо ${btDuration(split.elapsedMs)} · отсечка ${btDuration(split.legMs)}") }
}

/**
 * Assigning to a Compose state holder recomposes whatever reads it.
 */
internal fun writeCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun writeTrainingId(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun writeStartMs(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun writeResult(state: MutableState<Result?>, value: Result) {
    state.value = value
}

private fun writeElapsed(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun writeLeg(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun writeRunnerId(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun writeCourseId(state: MutableLongState, value: Long) {
    state.longValue = value
}

internal fun writeResultText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeLogLines(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun writeEntry(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readRunnerId(state: MutableLongState): Long {
    return state.longValue
}

internal fun readResultText(state: MutableState<String>): String {
    return state.value
}

private fun readLogLines(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun readEntry(state: MutableState<String>): String {
    return state.value
}
