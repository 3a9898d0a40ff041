/*
 * Renders the participant editor form: name, club, course picker and SportIdent number, in a
 * column capped at 440 dp that scrolls when taller. Every field reads from and writes straight
 * back to state holders owned by the caller. Focus on the SportIdent field is mirrored into
 * capturingSi and into the controller through setRegistering. The delete button appears only while
 * an existing participant is being edited, and it only places that participant into confirmDelete.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

@Composable
internal fun CloudParticipantEditorFields(
    name: MutableState<String>,
    club: MutableState<String>,
    snapshot: CloudSnapshot,
    courseId: MutableLongState,
    capturingSi: MutableState<Boolean>,
    cloud: CloudController,
    si: MutableState<String>,
    confirmDelete: MutableState<CloudParticipant?>,
    editing: MutableState<CloudParticipant?>,
) {
    // The height cap and the vertical scroll work together: without the cap the column would grow
    // and the scroll would never engage.
    Column(
        Modifier.fillMaxWidth().heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Meno účastníka") }, singleLine = true)
        OutlinedTextField(club.value, { club.value = it }, Modifier.fillMaxWidth(), label = { Text("Klub (voliteľné)") }, singleLine = true)
        // The picker shows courseId.longValue, and a new selection is written back into the same
        // holder.
        CloudCoursePicker(snapshot.courses, courseId.longValue, { courseId.longValue = it }, true)
        OutlinedTextField(
            value = si.value,
            onValueChange = { si.value = it },
            modifier =
                Modifier.fillMaxWidth().onFocusChanged {
                    // Both flags follow every focus change, including losing focus, so registering
                    // mode ends as soon as the field blurs.
                    capturingSi.value = it.isFocused
                    cloud.setRegistering(it.isFocused)
                },
            label = { Text("Číslo SportiDent") },
            placeholder = { Text("Naskenuj alebo zadaj manuálne") },
            singleLine = true,
        )
        // Controller messages are shown unless they are blank or equal one of two fixed status
        // strings.
        if (cloud.message.isNotBlank() && cloud.message != "Записано" && cloud.message != "Синхронизирано") {
            Text(cloud.message, style = MaterialTheme.typography.bodySmall)
        }
        if (editing.value != null) {
            // The click stores the edited participant for confirmation and deletes nothing here.
            // The button is disabled while the controller is busy.
            TextButton(onClick = { confirmDelete.value = editing.value }, enabled = !cloud.busy) {
                Text("Vymazať")
            }
        }
    }
}
