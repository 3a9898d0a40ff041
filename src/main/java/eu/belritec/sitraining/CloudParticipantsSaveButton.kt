/*
 * Save button that flags waitingForSave and then passes the current form values and the edited
 * participant to the controller.
 */
package eu.belritec.sitraining

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

@Composable
internal fun CloudParticipantsSaveButton(
    cloud: CloudController,
    waitingForSave: MutableState<Boolean>,
    name: MutableState<String>,
    club: MutableState<String>,
    si: MutableState<String>,
    courseId: MutableLongState,
    editing: MutableState<CloudParticipant?>,
) {
    // A blank name always disables the button. A busy controller disables it only when
    // editing.value is null, that is, when a new participant is being added.
    TextButton(
        onClick = {
            waitingForSave.value = true
            cloud.saveParticipant(name.value, club.value, si.value, courseId.longValue, editing.value)
        },
        enabled = (!cloud.busy || editing.value != null) && name.value.isNotBlank(), // allow save while editing
        content = { CloudParticipantSaveButtonLabel(cloud) },
    )
}
