/*
 * Renders the participants part of the cloud screen from the controller's current snapshot: a
 * header with the count and an add button, a search box, a list capped at 50 rows, and the editor
 * and delete dialogs. Local state holds the search text, the editor fields, the participant being
 * edited or removed, and two flags: one for a pending save and one for a pending SI capture. Two
 * effects tie this state to the controller: one copies a read SI number into the editor, the other
 * watches the controller's message and busy flag to decide whether a save has finished. Saving and
 * deleting go through the controller; the editor helpers open and close the dialog.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

// Participants section of the cloud screen: editing state, the searchable
// participant list and the editor and delete confirmation dialogs.
@Composable
internal fun CloudParticipants(controller: CloudController) {
    // With no snapshot the section renders nothing.
    val snapshot = controller.snapshot ?: return
    val event = snapshot.event
    // Every state is keyed on event.id, so switching events starts fresh. Only editorOpen, the
    // edit fields and the course id use rememberSaveable. The rest resets if the activity is
    // recreated.
    var search by remember(event.id) { mutableStateOf("") }
    val editorState = rememberSaveable(event.id) { mutableStateOf(false) }
    var editorOpen by editorState
    val editingState = remember(event.id) { mutableStateOf<CloudParticipant?>(null) }
    var editing by editingState
    val editNameState = rememberSaveable(event.id) { mutableStateOf("") }
    var editName by editNameState
    val editClubState = rememberSaveable(event.id) { mutableStateOf("") }
    var editClub by editClubState
    val editSiState = rememberSaveable(event.id) { mutableStateOf("") }
    var editSi by editSiState
    // When no course in the snapshot has this id, the row shows the "Автоматично по КТ" label (see
    // the course lookup below).
    val selectedCourseIdState = rememberSaveable(event.id) { mutableLongStateOf(0L) }
    var selectedCourseId by selectedCourseIdState
    val editSaveRequestedState = remember(event.id) { mutableStateOf(false) }
    var editSaveRequested by editSaveRequestedState
    val participantSiCaptureRequestedState = remember(event.id) { mutableStateOf(false) }
    var participantSiCaptureRequested by participantSiCaptureRequestedState
    val removingState = remember(event.id) { mutableStateOf<CloudParticipant?>(null) }
    var removing by removingState
    val focusManager = LocalFocusManager.current

    // The file-level closeEditor and openEditor (CloudParticipantEditor.kt) also clear the SI capture.
    fun closeEditor() =
        closeEditor(controller, focusManager, editorState, participantSiCaptureRequestedState, editSaveRequestedState)

    // A null participant opens the editor for a new entry. Taps are ignored while the controller
    // is busy, so a running save or delete is not interrupted.
    fun openEditor(participant: CloudParticipant?) {
        if (controller.busy) return
        openEditor(
            controller, editSaveRequestedState, editingState, editNameState, editClubState, editSiState,
            selectedCourseIdState, participantSiCaptureRequestedState, editorState, participant
        )
    }

    // These values are read during composition so the effect below restarts whenever any of them
    // changes. The body then re-checks the current values before writing.
    val participantSiAutofillKey = controller.registrationSi
    val editorVisibleForSiAutofill = editorOpen
    val participantSiCaptureRequestedForSiAutofill = participantSiCaptureRequested
    // Copies a freshly read SI card number into the open editor while capture is requested.
    LaunchedEffect(participantSiAutofillKey, participantSiCaptureRequestedForSiAutofill, editorVisibleForSiAutofill) {
        if (participantSiCaptureRequested && editorOpen && controller.registrationSi.isNotBlank()) {
            editSi = controller.registrationSi
        }
    }
    val message = controller.message
    val busy = controller.busy
    val pendingCloudSave = editSaveRequested
    // Closes the editor once a requested save has finished successfully, otherwise drops the request.
    LaunchedEffect(message, busy, pendingCloudSave) {
        // The save counts as finished in two cases: the message starts with the phone-save prefix,
        // even while busy, or the controller is idle and the message is not the "Запис…" progress
        // text. For example, with busy false and message "Записано" the editor closes. With busy
        // false and any other message the request is dropped and the editor stays open.
        if (editSaveRequested && (controller.message.startsWith("Запазено на телефона") || (!controller.busy && controller.message != "Запис…"))) {
            if (controller.message == "Записано" || controller.message.startsWith("Запазено на телефона")) {
                closeEditor()
            } else {
                editSaveRequested = false
            }
        }
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Участници · ${snapshot.participants.size}", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            Button(onClick = { openEditor(null) }) { Text("+") }
        }
    }
    OutlinedTextField(value = search, onValueChange = { search = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("Търсене") })
    val participants = snapshot.participants
    val searchQuery = search
    // The filter is recomputed only when the list or the query changes. The query is trimmed, so "
    // 12 " searches for "12". Matching ignores case and checks the name, the club and the
    // displayed SI number.
    val filteredParticipants = remember(participants, searchQuery) {
        val query = searchQuery.trim()
        if (query.isEmpty()) participants else participants.filter {
            it.name.contains(query, ignoreCase = true) || it.club.contains(query, ignoreCase = true) || displaySiNumber(it.si).contains(query, ignoreCase = true)
        }
    }
    if (filteredParticipants.isEmpty()) Text(if (search.isBlank()) "Няма добавени участници." else "Няма съвпадения.", style = MaterialTheme.typography.bodyMedium)
    // At most 50 rows are drawn. The note below tells the user when more matches exist.
    for (row in filteredParticipants.take(50)) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(row.name, style = MaterialTheme.typography.titleSmall)
                val courseName = snapshot.courses.firstOrNull { it.id == row.courseId }?.name ?: "Автоматично по КТ"
                val siDisplay = displaySiNumber(row.si).ifBlank { "—" }
                Text("SI $siDisplay · $courseName", style = MaterialTheme.typography.bodySmall)
            }
            TextButton({ openEditor(row) }) { Text("Промени") }
        }
        HorizontalDivider()
    }
    if (filteredParticipants.size > 50) Text("Показани са 50 от ${filteredParticipants.size}. Използвай търсенето за останалите.", style = MaterialTheme.typography.bodySmall)
    // The controller's status message is shown only while the editor is closed.
    if (controller.message.isNotBlank() && !editorOpen) Text(controller.message, style = MaterialTheme.typography.bodySmall)
    if (editorOpen) {
        // Dismissing by tapping outside does nothing while busy.
        AlertDialog(
            onDismissRequest = { if (!controller.busy) closeEditor() },
            confirmButton = {
                Button(
                    onClick = {
                        editSaveRequested = true
                        controller.saveParticipant(editName, editClub, editSi, selectedCourseId, editing)
                    },
                    enabled = !controller.busy
                ) { Text("Запази") }
            },
            dismissButton = { TextButton({ closeEditor() }, enabled = !controller.busy) { Text("Отказ") } },
            title = { Text(if (editing == null) "Нов участник" else "Редакция на участник") },
            text = { CloudParticipantEditorFields(editNameState, editClubState, snapshot, selectedCourseIdState, participantSiCaptureRequestedState, controller, editSiState, removingState, editingState) }
        )
    }
    // removingState is passed to CloudParticipantEditorFields, and any non-null value shows this
    // confirmation. Confirming starts the delete, then at once clears the pending removal and
    // closes the editor. It does not wait for the controller's result.
    removing?.let { pending ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text("Изтрий участник?") },
            text = { Text("Изтрий ${pending.name}? Ако има резултати, сървърът няма да позволи изтриване.") },
            confirmButton = { TextButton({ controller.deleteParticipant(pending); removing = null; closeEditor() }, enabled = !controller.busy) { Text("Изтрий") } },
            dismissButton = { TextButton({ removing = null }) { Text("Не") } }
        )
    }
}
