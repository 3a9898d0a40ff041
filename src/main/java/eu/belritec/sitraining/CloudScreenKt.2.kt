@file:JvmName("CloudScreenKt")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package eu.belritec.sitraining

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import kotlin.Pair

// Getters and setters for the state remembered by the cloud screens.

private fun CloudMainLiveLambda571Lambda539(selected: MutableLongState): Long = selected.longValue

/**
 * Writing through the state holder notifies its readers, so any composable that read status
 * recomposes with the new text.
 */
private fun CloudScreenLambda3(status: MutableState<String>, value: String) {
  status.value = value
}

private fun CloudScreenLambda6(status: MutableState<String>, value: String) {
  status.value = value
}

private fun CloudScreenLambda10(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun CloudScreenLambda14(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun CloudScreenLambda18(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun CloudScreenLambda22(mergeDevicesPage: MutableIntState, value: Int) {
  mergeDevicesPage.intValue = value
}

private fun CloudDeviceSettingsLambda122(status: MutableState<String>, value: String) {
  status.value = value
}

private fun CloudDeviceSettingsLambda125(status: MutableState<String>, value: String) {
  status.value = value
}

private fun CloudReadersLambda175(
    readerResult: MutableState<List<Pair<String, String>>?>,
    it: List<Pair<String, String>>,
) {
  // The stored list is nullable, but this setter only writes a non-null list, so it cannot reset
  // readerResult back to null.
  readerResult.value = it
}

internal fun CloudEventsLambda208(loadedId: MutableLongState, candidate: Long) {
  // This only records the candidate as loaded. The selection is a separate state, written by
  // CloudEventsLambda217.
  loadedId.longValue = candidate
}

internal fun CloudEventsLambda217(selectedId: MutableLongState, value: Long) {
  selectedId.longValue = value
}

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
 * A null result clears the IOF preview.
 */
private fun CloudCoursesLambda258(iofPreview: MutableState<IofImportResult?>, result: IofImportResult?) {
  iofPreview.value = result
}

private fun CloudCoursesLambda261(iofName: MutableState<String>, value: String) {
  iofName.value = value
}

private fun CloudCoursesLambda271(editingCourse: MutableState<CloudCourse?>, course: CloudCourse) {
  editingCourse.value = course
}

private fun CloudCoursesLambda274(name: MutableState<String>, it: String) {
  name.value = it
}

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
 * This setter takes a nullable course, so passing null clears the edit. CloudCoursesLambda271 only
 * ever stores a non-null course.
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
  // The result id is kept in a MutableLongState, so the Long is stored unboxed.
  resultId.longValue = it
}

internal fun CloudParticipantsLambda378(
    editing: MutableState<CloudParticipant?>,
    participant: CloudParticipant?,
) {
  // This setter takes a nullable participant, so passing null ends the edit.
  // CloudParticipantsLambda353 only ever stores a non-null participant.
  editing.value = participant
}

private fun CloudReadoutLambda425(bibInput: MutableState<String>, it: String) {
  bibInput.value = it
}

private fun CloudReadoutLambda428(cardInput: MutableState<String>, it: String) {
  cardInput.value = it
}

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

private fun CloudResultsLambda469(editingResult: MutableState<CloudResult?>, loaded: CloudResult) {
  editingResult.value = loaded
}

private fun CloudResultsLambda473(resultId: MutableLongState, it: Long) {
  resultId.longValue = it
}

private fun CloudMainLiveLambda571Lambda540(selected: MutableLongState, it: Long) {
  selected.longValue = it
}

// Restart entries: each one recomposes its screen with the original arguments,
// marking the call as changed.

private fun CloudActiveTrainingLambda116(
    controller: CloudController,
    onBack: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
  // Bit 0 of a Compose changed word is the force bit, so setting it makes the restarted call run
  // its body even when every argument compares equal. updateChangedFlags then adjusts the
  // per-argument bits so they can be reused on this restart.
  CloudActiveTraining(controller, onBack, composer, updateChangedFlags(changed or 1))
}

private fun CloudChooseTrainingLambda113(onChoose: () -> Unit, changed: Int, composer: Composer, force: Int) {
  CloudChooseTraining(onChoose, composer, updateChangedFlags(changed or 1))
}

private fun CloudCoursePickerLambda342(
    courses: List<CloudCourse>,
    selected: Long,
    onSelect: (Long) -> Unit,
    enabled: Boolean,
    changed: Int,
    composer: Composer,
    force: Int,
) {
  // CloudCoursePicker is restarted with the selected id and the enabled flag from the first call.
  // It does not read them again from state.
  CloudCoursePicker(courses, selected, onSelect, enabled, composer, updateChangedFlags(changed or 1))
}

private fun CloudCoursesLambda255(controller: CloudController, changed: Int, composer: Composer, force: Int) {
  CloudCourses(controller, composer, updateChangedFlags(changed or 1))
}

private fun CloudCoursesLambda335(controller: CloudController, changed: Int, composer: Composer, force: Int) {
  CloudCourses(controller, composer, updateChangedFlags(changed or 1))
}

private fun CloudDeviceSettingsLambda158(
    controller: CloudController,
    action: () -> Unit,
    store: ReadoutSafetyStore,
    number: Int,
    text: String,
    action1: () -> Unit,
    action2: () -> Unit,
    action3: () -> Unit,
    action4: () -> Unit,
    text1: String,
    text2: String,
    flag: Boolean,
    text3: String,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
) {
  // CloudDeviceSettings has thirteen parameters, so it needs two changed words. The force bit goes
  // only into the first word, which is where Compose reads it.
  CloudDeviceSettings(
      controller, action, store, number, text, action1, action2, action3, action4, text1, text2, flag,
      text3, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1))
}

private fun CloudEventsLambda254(controller: CloudController, changed: Int, composer: Composer, force: Int) {
  CloudEvents(controller, composer, updateChangedFlags(changed or 1))
}

private fun CloudFieldLambda522(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    changed: Int,
    composer: Composer,
    force: Int,
) {
  CloudField(value, onValueChange, label, composer, updateChangedFlags(changed or 1))
}

private fun CloudFreeReadoutLambda111(
    printer: SportidentPrinter,
    text: String,
    card: BtCard?,
    receipt: PrintReceipt?,
    number: Int,
    text1: String,
    flag: Boolean,
    onChange: (String) -> Unit,
    action: () -> Unit,
    store: ReadoutSafetyStore,
    number1: Int,
    text2: String,
    action1: () -> Unit,
    action2: () -> Unit,
    action3: () -> Unit,
    action4: () -> Unit,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
) {
  // CloudFreeReadout has sixteen parameters, so it needs two changed words. Only the first word is
  // OR-ed with 1.
  CloudFreeReadout(
      printer, text, card, receipt, number, text1, flag, onChange, action, store, number1, text2, action1,
      action2, action3, action4, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1))
}

private fun CloudMainLiveLambda572(
    controller: CloudController,
    onBack: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
  CloudMainLive(controller, onBack, composer, updateChangedFlags(changed or 1))
}

private fun CloudParticipantsLambda343(controller: CloudController, changed: Int, composer: Composer, force: Int) {
  CloudParticipants(controller, composer, updateChangedFlags(changed or 1))
}

private fun CloudParticipantsLambda400(controller: CloudController, changed: Int, composer: Composer, force: Int) {
  CloudParticipants(controller, composer, updateChangedFlags(changed or 1))
}

private fun CloudReadersLambda200(
    bt: ReaderBt,
    reader: UsbReader,
    text: String,
    text1: String,
    devices: List<Pair<String, String>>,
    onChange: (String) -> Unit,
    action: () -> Unit,
    action1: () -> Unit,
    printer: SportidentPrinter,
    text2: String,
    store: ReadoutSafetyStore,
    changed: Int,
    changed1: Int,
    composer: Composer,
    force: Int,
) {
  // CloudReaders has eleven parameters, one more than a single changed word can describe, so
  // changed1 carries the flags for the last one. It is passed on without the force bit.
  CloudReaders(
      bt, reader, text, text1, devices, onChange, action, action1, printer, text2, store, composer,
      updateChangedFlags(changed or 1), updateChangedFlags(changed1))
}

private fun CloudReadoutLambda401(
    controller: CloudController,
    printer: SportidentPrinter,
    text: String,
    store: ReadoutSafetyStore,
    changed: Int,
    composer: Composer,
    force: Int,
) {
  CloudReadout(controller, printer, text, store, composer, updateChangedFlags(changed or 1))
}

private fun CloudReadoutLambda465(
    controller: CloudController,
    printer: SportidentPrinter,
    text: String,
    store: ReadoutSafetyStore,
    changed: Int,
    composer: Composer,
    force: Int,
) {
  CloudReadout(controller, printer, text, store, composer, updateChangedFlags(changed or 1))
}

private fun CloudResultsLambda466(
    controller: CloudController,
    printer: SportidentPrinter,
    number: Int,
    changed: Int,
    composer: Composer,
    force: Int,
) {
  CloudResults(controller, printer, number, composer, updateChangedFlags(changed or 1))
}

private fun CloudResultsLambda521(
    controller: CloudController,
    printer: SportidentPrinter,
    number: Int,
    changed: Int,
    composer: Composer,
    force: Int,
) {
  CloudResults(controller, printer, number, composer, updateChangedFlags(changed or 1))
}

private fun CloudScreenLambda109(
    controller: CloudController,
    bt: ReaderBt,
    reader: UsbReader,
    text: String,
    text1: String,
    devices: List<Pair<String, String>>,
    onChange: (String) -> Unit,
    action: () -> Unit,
    action1: () -> Unit,
    action2: () -> Unit,
    printer: SportidentPrinter,
    text2: String,
    card: BtCard?,
    receipt: PrintReceipt?,
    number: Int,
    text3: String,
    flag: Boolean,
    onChange1: (String) -> Unit,
    onChange2: (String) -> Unit,
    store: ReadoutSafetyStore,
    number1: Int,
    text4: String,
    action3: () -> Unit,
    action4: () -> Unit,
    action5: () -> Unit,
    action6: () -> Unit,
    changed: Int,
    changed1: Int,
    changed2: Int,
    composer: Composer,
    force: Int,
) {
  // Each changed word holds the flags for up to ten parameters, so CloudScreen's twenty-six
  // parameters need three words. Only the first word gets the force bit, while the other two only
  // pass through updateChangedFlags.
  CloudScreen(
      controller, bt, reader, text, text1, devices, onChange, action, action1, action2, printer, text2, card,
      receipt, number, text3, flag, onChange1, onChange2, store, number1, text4, action3, action4, action5,
      action6, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1),
      updateChangedFlags(changed2))
}

private fun CloudSubMenuLambda112(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
  CloudSubMenu(labels, selected, onSelect, composer, updateChangedFlags(changed or 1))
}

private fun IofCourseSketchLambda527(
    geometry: IofGeometry,
    list: List<Int>,
    list1: List<Int>,
    changed: Int,
    composer: Composer,
    force: Int,
) {
  // The geometry and both index lists are passed through unchanged. A restart draws the same
  // sketch unless the caller's arguments change.
  IofCourseSketch(geometry, list, list1, composer, updateChangedFlags(changed or 1))
}

private fun IofCourseSketchLambda534(
    geometry: IofGeometry,
    list: List<Int>,
    list1: List<Int>,
    changed: Int,
    composer: Composer,
    force: Int,
) {
  IofCourseSketch(geometry, list, list1, composer, updateChangedFlags(changed or 1))
}
