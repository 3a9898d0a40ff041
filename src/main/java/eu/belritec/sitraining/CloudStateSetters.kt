/*
 * Each function either reads one Compose state holder or overwrites its value with the argument,
 * so UI code can receive a one-value updater without holding the state itself. Writing a holder
 * notifies Compose, which recomposes the composables that read it. The caller owns every holder,
 * and no function here checks or converts its input, so the last write wins.
 */
package eu.belritec.sitraining

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlin.Pair

// Getters and setters for the state remembered by the cloud screens.

private fun CloudMainLiveLambda571Lambda539(selected: MutableLongState): Long = selected.longValue

/**
 * The text is stored exactly as given, and an empty string is stored like any other.
 */
private fun CloudScreenLambda3(status: MutableState<String>, value: String) {
  status.value = value
}

private fun CloudScreenLambda6(status: MutableState<String>, value: String) {
  status.value = value
}

/**
 * The int-specialized holder stores the primitive directly through intValue, so it avoids boxing
 * the way a MutableState<Int> would.
 */
private fun CloudScreenLambda10(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun CloudScreenLambda14(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun CloudScreenLambda18(state: MutableIntState, value: Int) {
  state.intValue = value
}

/**
 * The page number is not range-checked, so a negative or too-large page reaches every reader
 * unchanged.
 */
private fun CloudScreenLambda22(mergeDevicesPage: MutableIntState, value: Int) {
  mergeDevicesPage.intValue = value
}

private fun CloudDeviceSettingsLambda122(status: MutableState<String>, value: String) {
  status.value = value
}

private fun CloudDeviceSettingsLambda125(status: MutableState<String>, value: String) {
  status.value = value
}

/**
 * This setter takes only a non-null list, so it can store an empty list but can never reset the
 * result back to null.
 */
private fun CloudReadersLambda175(
    readerResult: MutableState<List<Pair<String, String>>?>,
    it: List<Pair<String, String>>,
) {
  readerResult.value = it
}

internal fun CloudEventsLambda208(loadedId: MutableLongState, candidate: Long) {
  loadedId.longValue = candidate
}

internal fun CloudEventsLambda217(selectedId: MutableLongState, value: Long) {
  selectedId.longValue = value
}

/**
 * The name, note and place are written by separate functions, so copying an event takes three
 * separate state writes.
 */
internal fun CloudEventsLambda222(name: MutableState<String>, eventName: String) {
  name.value = eventName
}

internal fun CloudEventsLambda226(note: MutableState<String>, eventNote: String) {
  note.value = eventNote
}

internal fun CloudEventsLambda230(place: MutableState<String>, eventPlace: String) {
  place.value = eventPlace
}

/**
 * A null result is accepted and clears the preview.
 */
private fun CloudCoursesLambda258(iofPreview: MutableState<IofImportResult?>, result: IofImportResult?) {
  iofPreview.value = result
}

private fun CloudCoursesLambda261(iofName: MutableState<String>, value: String) {
  iofName.value = value
}

/**
 * This setter takes only a non-null course; the nullable variant further down is the one that can
 * clear the selection.
 */
private fun CloudCoursesLambda271(editingCourse: MutableState<CloudCourse?>, course: CloudCourse) {
  editingCourse.value = course
}

private fun CloudCoursesLambda274(name: MutableState<String>, it: String) {
  name.value = it
}

/**
 * Distance and climb stay as raw text, so non-numeric input is stored here unchanged.
 */
private fun CloudCoursesLambda277(distance: MutableState<String>, it: String) {
  distance.value = it
}

private fun CloudCoursesLambda280(climb: MutableState<String>, it: String) {
  climb.value = it
}

private fun CloudCoursesLambda283(format: MutableState<String>, it: String) {
  format.value = it
}

private fun CloudCoursesLambda286(place: MutableState<String>, it: String) {
  place.value = it
}

private fun CloudCoursesLambda289(code: MutableState<String>, it: String) {
  code.value = it
}

/**
 * Passing null empties the editing slot.
 */
private fun CloudCoursesLambda292(editingCourse: MutableState<CloudCourse?>, course: CloudCourse?) {
  editingCourse.value = course
}

private fun CloudParticipantsLambda346(bibInput: MutableState<String>, it: String) {
  bibInput.value = it
}

private fun CloudParticipantsLambda353(
    editing: MutableState<CloudParticipant?>,
    participant: CloudParticipant,
) {
  editing.value = participant
}

internal fun CloudParticipantsLambda357(bibInput: MutableState<String>, it: String) {
  bibInput.value = it
}

internal fun CloudParticipantsLambda361(splitInput: MutableState<String>, it: String) {
  splitInput.value = it
}

internal fun CloudParticipantsLambda365(rawSplitInput: MutableState<String>, it: String) {
  rawSplitInput.value = it
}

internal fun CloudParticipantsLambda369(resultId: MutableLongState, it: Long) {
  resultId.longValue = it
}

/**
 * Unlike the setter above that takes a non-null participant, this one accepts null and so can
 * clear the edit target.
 */
internal fun CloudParticipantsLambda378(
    editing: MutableState<CloudParticipant?>,
    participant: CloudParticipant?,
) {
  editing.value = participant
}

private fun CloudReadoutLambda425(bibInput: MutableState<String>, it: String) {
  bibInput.value = it
}

private fun CloudReadoutLambda428(cardInput: MutableState<String>, it: String) {
  cardInput.value = it
}

/**
 * This has the same body as the earlier bibInput setter, so either one gives the same result.
 */
private fun CloudReadoutLambda447(bibInput: MutableState<String>, it: String) {
  bibInput.value = it
}

private fun CloudReadoutLambda450(cardInput: MutableState<String>, it: String) {
  cardInput.value = it
}

private fun CloudReadoutLambda455(resultId: MutableLongState, it: Long) {
  resultId.longValue = it
}

private fun CloudReadoutLambda459(rawSplitInput: MutableState<String>, it: String) {
  rawSplitInput.value = it
}

/**
 * Only a loaded, non-null result can be stored here.
 */
private fun CloudResultsLambda469(editingResult: MutableState<CloudResult?>, loaded: CloudResult) {
  editingResult.value = loaded
}

private fun CloudResultsLambda473(resultId: MutableLongState, it: Long) {
  resultId.longValue = it
}

/**
 * This writes the same selected holder that the getter above reads, so the getter returns this
 * value until the next write.
 */
private fun CloudMainLiveLambda571Lambda540(selected: MutableLongState, it: Long) {
  selected.longValue = it
}
