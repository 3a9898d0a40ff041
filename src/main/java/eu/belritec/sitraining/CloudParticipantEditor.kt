/*
 * Keeps a participant editor's Compose state in separate holders that the caller owns and passes
 * in, so each function changes only what it is handed. openEditor loads one participant, or blank
 * values when it is null, through small setters, then resets the save and SI-capture flags and
 * shows the editor. closeEditor hides the editor, clears the same flags, clears the controller's
 * registration capture and drops focus. onParticipantEdit forwards its arguments to openEditor.
 */
package eu.belritec.sitraining

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

// Reading and writing the participant editor's state, and opening and closing that editor.

private fun readText(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

internal fun readParticipant(state: MutableState<CloudParticipant?>): CloudParticipant? = state.value

/**
 * Reads the primitive longValue of a MutableLongState, so the course id is not boxed.
 */
internal fun readCourseId(state: MutableLongState): Long = state.longValue

private fun setParticipant(state: MutableState<CloudParticipant?>, value: CloudParticipant?) { state.value = value }

private fun setName(state: MutableState<String>, value: String) { state.value = value }

private fun setClub(state: MutableState<String>, value: String) { state.value = value }

private fun setSiText(state: MutableState<String>, value: String) { state.value = value }

private fun setCourseId(state: MutableLongState, value: Long) { state.longValue = value }

// Fills the editor fields from the given participant (or empty values when null) and shows the editor.
internal fun openEditor(
    controller: CloudController,
    saveRequested: MutableState<Boolean>,
    participantState: MutableState<CloudParticipant?>,
    nameState: MutableState<String>,
    clubState: MutableState<String>,
    siState: MutableState<String>,
    courseIdState: MutableLongState,
    siCaptureRequested: MutableState<Boolean>,
    editorVisible: MutableState<Boolean>,
    participant: CloudParticipant?
) {
    // Both openEditor and closeEditor call this, so every open and close starts from the same
    // controller capture state.
    controller.clearRegistrationCapture()
    // The save and capture flags are reset on every open, so neither carries over from the last
    // edit.
    setFlag(saveRequested, enabled = false)
    setParticipant(participantState, participant)
    setName(nameState, participant?.name.orEmpty())
    setClub(clubState, participant?.club.orEmpty())
    // For a new entry, displaySiNumber receives null, and its result becomes the initial SI text.
    setSiText(siState, displaySiNumber(participant?.si))
    // Zero means no course: a null participant or a null courseId both give 0L.
    setCourseId(courseIdState, participant?.courseId ?: 0L)
    setFlag(siCaptureRequested, enabled = false)
    // Visibility is set last, so every field already holds the participant's values when the
    // editor appears.
    setFlag(editorVisible, enabled = true)
}

internal fun closeEditor(
    controller: CloudController,
    focusManager: FocusManager,
    editorVisible: MutableState<Boolean>,
    siCaptureRequested: MutableState<Boolean>,
    saveRequested: MutableState<Boolean>
) {
    setFlag(editorVisible, enabled = false)
    setFlag(siCaptureRequested, enabled = false)
    setFlag(saveRequested, enabled = false)
    controller.clearRegistrationCapture()
    // Focus leaves the editor's text fields, so no field keeps the cursor once the editor is
    // hidden.
    focusManager.clearFocus()
}

/**
 * The participant comes first here but last in openEditor, and all other arguments keep their
 * order.
 */
private fun onParticipantEdit(
    participant: CloudParticipant?,
    controller: CloudController,
    saveRequested: MutableState<Boolean>,
    participantState: MutableState<CloudParticipant?>,
    nameState: MutableState<String>,
    clubState: MutableState<String>,
    siState: MutableState<String>,
    courseIdState: MutableLongState,
    siCaptureRequested: MutableState<Boolean>,
    editorVisible: MutableState<Boolean>
) {
    openEditor(
        controller, saveRequested, participantState, nameState, clubState, siState, courseIdState,
        siCaptureRequested, editorVisible, participant
    )
}
