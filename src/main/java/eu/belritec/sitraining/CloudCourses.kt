/*
 * Renders the course-management screen for the cloud event currently held in the controller's
 * snapshot. It has three parts: an IOF XML import that reads the picked file, parses it and asks
 * for confirmation before handing routes to the controller; a list of existing courses with
 * sketch, edit and delete actions; and a form for creating or editing one course. Form and import
 * state is keyed on the event id, so switching events starts with a clean form. The form is
 * cleared through resetForm when the course list changes after a save message.
 */
package eu.belritec.sitraining

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream

@Composable
internal fun CloudCourses(cloud: CloudController) {
    // With no snapshot loaded, nothing is drawn.
    val snapshot = cloud.snapshot ?: return
    val context = LocalContext.current
    // Keying remember on the event id discards any half-edited course or pending import when
    // another event is selected.
    val editing = remember(snapshot.event.id) { mutableStateOf(null as CloudCourse?) }
    val pendingImport = remember(snapshot.event.id) { mutableStateOf(null as IofImportResult?) }
    val importMessage = remember(snapshot.event.id) { mutableStateOf("") }
    // The result callback gets a null uri when the picker is cancelled, and then nothing changes.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // runCatching turns unreadable streams, the size limit and parser errors into one
            // failure path whose message is shown to the user.
            runCatching {
                val bytes = ByteArrayOutputStream()
                context.contentResolver.openInputStream(uri).use { stream ->
                    requireNotNull(stream) { "Не може да се прочете избраният файл." }
                    // Read in chunks so an oversized file is rejected before it is fully loaded.
                    val buffer = ByteArray(8192)
                    // The size is checked before each chunk is appended, so at most 4,000,000
                    // bytes are kept. A file of exactly 4,000,000 bytes passes, and one more byte
                    // fails the require.
                    while (true) {
                        val read = stream.read(buffer)
                        if (read <= 0) break
                        require(bytes.size() + read <= 4_000_000) { "XML файлът е по-голям от 4 MB." }
                        bytes.write(buffer, 0, read)
                    }
                }
                IofCourseImport.parse(bytes.toByteArray())
            }.onSuccess {
                // A successful parse also clears any earlier error text.
                pendingImport.value = it
                importMessage.value = ""
            }.onFailure {
                // A failure without its own message falls back to a generic text, and any earlier
                // pending import is dropped so no dialog is shown.
                importMessage.value = "IOF XML: ${it.message ?: "невалиден файл"}"
                pendingImport.value = null
            }
        }
    }
    // These defaults match the values that resetForm restores.
    val title = remember(snapshot.event.id) { mutableStateOf("") }
    val codes = remember(snapshot.event.id) { mutableStateOf("") }
    val format = remember(snapshot.event.id) { mutableStateOf("classic") }
    val points = remember(snapshot.event.id) { mutableStateOf("") }
    val limit = remember(snapshot.event.id) { mutableStateOf("") }
    val penalty = remember(snapshot.event.id) { mutableStateOf("0") }
    // This state is not keyed on the event id, unlike the form state above.
    val deletingCourse = remember { mutableStateOf(null as CloudCourse?) }
    // The effect re-runs each time the course list changes. The form is cleared only if the
    // controller's message is the exact save text or starts with the phone-save prefix; any other
    // message keeps what was typed.
    LaunchedEffect(snapshot.courses) {
        if (cloud.message == "Записано" || cloud.message.startsWith("Запазено на телефона")) {
            resetForm(editing, title, codes, format, points, limit, penalty)
        }
    }
    // The picker accepts any MIME type, so rejecting non-XML content is left to the parser.
    fun pickXml() { importLauncher.launch(arrayOf("*/*")) }
    OutlinedButton(::pickXml, Modifier.fillMaxWidth()) { Text("Импорт IOF XML") }
    Text("OCAD · Condes · Purple Pen | първо преглед, после запис на телефона. Не изпраща към сайта.", style = MaterialTheme.typography.bodySmall)
    if (importMessage.value.isNotBlank()) Text(importMessage.value, color = MaterialTheme.colorScheme.error)
    // The dialog stays open while a parsed result is pending. Confirm passes only the routes to
    // the controller; warnings are for display only. Dismissing drops the result without
    // importing.
    pendingImport.value?.let { imported ->
        AlertDialog(onDismissRequest = { pendingImport.value = null }, confirmButton = {
            TextButton({ cloud.importIofCourses(imported.routes); pendingImport.value = null }) { Text("Потвърди импорт") }
        }, dismissButton = { TextButton({ pendingImport.value = null }) { Text("Отказ") } },
            title = { Text("Потвърди импорт · ${imported.routes.size} маршрута") },
            text = { Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text("Маршрутите ще се записват само в избраната тренировка на телефона.")
                // Every coordinateSource value other than "none" gets the hint that a sketch can
                // be drawn.
                imported.routes.forEach { route -> Text("${route.name} · ${route.codes.size} КТ · ${route.codes.joinToString("–")}"); if (route.coordinateSource != "none") Text("Има позиции за схема", style = MaterialTheme.typography.labelSmall) }
                imported.warnings.forEach { Text("⚠ $it", color = MaterialTheme.colorScheme.error) }
                Text("Съвпадения по име с вече съществуващ маршрут ще бъдат пропуснати.")
            } })
    }
    snapshot.courses.forEach { course -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(course.name, style = MaterialTheme.typography.titleSmall)
            Text("${if (course.format == "score") "Scorelauf" else "Нормален"} · ${course.controls}", style = MaterialTheme.typography.bodySmall)
            // The sketch toggle appears only when the controller returns geometry with at least
            // one point. Its open/closed state is remembered per course id.
            cloud.iofGeometry(course.id)?.takeIf { it.points.isNotEmpty() }?.let { geometry ->
                val showSketch = remember(course.id) { mutableStateOf(false) }
                TextButton({ showSketch.value = !showSketch.value }) { Text(if (showSketch.value) "Скрий схемата" else "Схема на маршрута") }
                // The code list for the sketch is built from the course's controls string, and an
                // empty list is passed as the third argument.
                if (showSketch.value) IofCourseSketch(geometry, ResultLogic.codes(course.controls), emptyList())
            }
        }
        TextButton({ fillCourseFields(course, editing, title, codes, format, points, limit, penalty) }) { Text("Редакция") }
        TextButton({ deletingCourse.value = course }) { Text("Изтрий") }
    }; HorizontalDivider() }
    // The heading follows the editing state, which the row buttons and resetForm change.
    Text(if (editing.value != null) "Редакция" else "Нов маршрут", style = MaterialTheme.typography.titleMedium)
    CloudField(title.value, { title.value = it }, "Маршрут")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(format.value == "classic", { format.value = "classic" }, { Text("Класически") })
        FilterChip(format.value == "score", { format.value = "score" }, { Text("Score") })
    }
    CloudField(codes.value, { codes.value = it }, "КТ · 31 42 53 51")
    Text("Маршрутите се разпознават автоматично по прочетените КТ.", style = MaterialTheme.typography.bodySmall)
    // The score-only fields are hidden for the classic format, but their values stay in state.
    if (format.value == "score") {
        Text("Свободен ред на КТ · всяка КТ веднъж", style = MaterialTheme.typography.bodySmall)
        CloudField(points.value, { points.value = it }, "Точки по КТ · 31:10 42:20 (незадължително)")
        // Non-digit characters are stripped as typed, so "12 min" becomes "12".
        CloudField(limit.value, { limit.value = it.filter(Char::isDigit) }, "Лимит (минути, незадължително)")
        CloudField(penalty.value, { penalty.value = it.filter(Char::isDigit) }, "Наказание / започнатата минута")
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // While the controller is busy, saving is blocked for new courses but still allowed during
        // an edit.
        Button({ saveCourse(cloud, editing, title, codes, format, points, limit, penalty) }, enabled = !cloud.busy || editing.value != null) { Text("Запази") }
        if (editing.value != null) TextButton({ resetForm(editing, title, codes, format, points, limit, penalty) }) { Text("Отказ") }
    }
    // Deletion runs only from this confirmation dialog, and both buttons clear the pending course.
    deletingCourse.value?.let { course -> AlertDialog(onDismissRequest = { deletingCourse.value = null }, confirmButton = { TextButton({ cloud.deleteCourse(course); deletingCourse.value = null }) { Text("Изтрий") } }, dismissButton = { TextButton({ deletingCourse.value = null }) { Text("Отказ") } }, title = { Text("Изтриване на маршрут") }, text = { Text("Изтрий ${course.name}?") }) }
}

/**
 * Forwards to saveCourseFields, which takes the editing state as its last argument rather than its
 * first.
 */
private fun saveCourse(cloud: CloudController, editing: MutableState<CloudCourse?>, title: MutableState<String>, codes: MutableState<String>, format: MutableState<String>, points: MutableState<String>, limit: MutableState<String>, penalty: MutableState<String>) =
    saveCourseFields(cloud, title, codes, format, points, limit, penalty, editing)

/**
 * Leaves edit mode and restores the form values given at first composition, including format
 * "classic" and penalty "0".
 */
private fun resetForm(editing: MutableState<CloudCourse?>, title: MutableState<String>, codes: MutableState<String>, format: MutableState<String>, points: MutableState<String>, limit: MutableState<String>, penalty: MutableState<String>) {
    editing.value = null
    title.value = ""
    codes.value = ""
    format.value = "classic"
    points.value = ""
    limit.value = ""
    penalty.value = "0"
}

/**
 * Wraps a full-width, single-line outlined text field with a plain text label.
 */
@Composable
internal fun CloudField(value: String, onChange: (String) -> Unit, label: String) =
    OutlinedTextField(value, onChange, label = { Text(label) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
