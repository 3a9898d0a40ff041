package eu.belritec.sitraining

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private fun readFlag405(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag406(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag411(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag412(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Keeps the switch state and the printer's automatic mode in step.
private fun onAutomaticChanged413(printer: SportidentPrinter, state: MutableState<Boolean>, z: Boolean) {
    writeFlag412(state, z)
    printer.automatic = z
}

private fun readFlag418(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag419(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readResultUrl(state: MutableState<String>): String {
    return state.value
}

private fun createResultUrlState422(printer: SportidentPrinter, snapshot: CloudSnapshot): MutableState<String> {
    // The field starts from the URL the printer already holds for this event.
    return mutableStateOf(printer.resultUrl(snapshot.event))
}

private fun readText427(state: MutableState<String>): String {
    return state.value
}

private fun setLinkStatus(state: MutableState<String>, text: String) {
    state.value = text
}

// Saves the result URL for the event; a blank URL turns the QR off.
internal fun saveResultUrl(printer: SportidentPrinter, snapshot: CloudSnapshot, urlState: MutableState<String>, linkStatusState: MutableState<String>) {
    // The message shown depends on whether setResultUrl accepted the text, so a rejected link
    // leaves the message in linkStatusState as an error and never reports it as saved. The blank check
    // reads the same text that was passed to the printer.
    if (printer.setResultUrl(snapshot.event, readResultUrl(urlState))) setLinkStatus(linkStatusState, if (readResultUrl(urlState).isBlank()) "QR е изключен за тази тренировка." else "Адресът е записан. QR ще се печата за тази тренировка.") else setLinkStatus(linkStatusState, "Невалиден линк. Трябва да е HTTPS адрес от event.sample-results.example или sample-results.example.")
}

internal fun printTestQr(printer: SportidentPrinter, snapshot: CloudSnapshot) {
    printer.testEventQr(snapshot.event)
}

internal fun readText446(state: MutableState<String>): String {
    return state.value
}

internal fun readText449(state: MutableState<String>): String {
    return state.value
}

/**
 * MutableLongState keeps the value as a primitive long, read through longValue rather than value.
 */
internal fun readLong454(state: MutableLongState): Long {
    return state.longValue
}

internal fun readText458(state: MutableState<String>): String {
    return state.value
}

internal fun readFlag461(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag462(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}
