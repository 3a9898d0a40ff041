/*
 * Renders the readout part of the cloud screen from state held by CloudController,
 * SportidentPrinter and ReadoutSafetyStore, reading that state again on every recomposition. The
 * only state kept here is small local UI state: panel toggles, the edited result URL, and the
 * fields of the registration dialog. Every button passes the user's choice to a controller or
 * printer method and does not change shared data itself. Which blocks appear depends on the
 * current snapshot, on whether the last receipt belongs to this event, and on the unknown-read,
 * review-list and pending counters. Dialog state is keyed on the read id, so each new unknown read
 * starts from fresh defaults.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Readout panel of the cloud screen: the automatic readout and printing switches, the
// result-link settings, the last read card and the unknown-card registration dialog.
@Composable
internal fun CloudReadout(
    cloud: CloudController,
    printer: SportidentPrinter,
    printerStatus: String,
    store: ReadoutSafetyStore,
) {
    // The snapshot is copied into a local val so the compiler can treat it as non-null after the
    // early return; with no training selected, only the prompt is shown.
    val snapshot = cloud.snapshot
    if (snapshot == null) {
        Text("Избери тренировка.")
        return
    }
    Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Автоматичен запис", style = MaterialTheme.typography.titleMedium)
        // The switch shows cloud.armed directly and only asks the controller to change it, so the
        // position moves only when the controller updates armed.
        Switch(cloud.armed, { cloud.changeAutoReadout(it) })
    }
    HorizontalDivider()
    // Plain remember, not rememberSaveable, so the diagnostics list closes again after a
    // configuration change.
    var showConnections by remember { mutableStateOf(false) }
    TextButton({ showConnections = !showConnections }) {
        Text(if (showConnections) "Скрий Bluetooth диагностиката" else "Покажи последните прекъсвания и връзки")
    }
    if (showConnections) {
        // The list is fetched again on each recomposition while open; each entry's time is
        // formatted as HH:mm:ss in the device's default time zone, with a new formatter per row.
        store.latestConnections().forEach {
            Text(
                "${SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(it.time))} · ${it.device}: ${it.message}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // Seeded once from printer.automatic; the callback writes both this local copy and the printer
    // so the switch and the printer agree.
    var printAutomatically by remember { mutableStateOf(printer.automatic) }
    Row(
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Автоматичен печат", style = MaterialTheme.typography.titleMedium)
        Switch(printAutomatically, {
            printAutomatically = it
            printer.automatic = it
        })
    }
    // Keyed on the event id, so choosing another training collapses the settings; being saveable,
    // it survives configuration changes.
    var linkSettingsOpen by rememberSaveable(snapshot.event.id) { mutableStateOf(false) }
    TextButton({ linkSettingsOpen = !linkSettingsOpen }) {
        Text(
            if (linkSettingsOpen) "Скрий QR настройката" else "QR на бележката · публични резултати"
        )
    }
    if (linkSettingsOpen) {
        // Re-seeded from printer.resultUrl whenever the event's id, date or name changes;
        // otherwise typed edits are kept, including across configuration changes.
        val raceUrlState = rememberSaveable(snapshot.event.id, snapshot.event.date, snapshot.event.name) {
            mutableStateOf(printer.resultUrl(snapshot.event))
        }
        var raceUrl by raceUrlState
        // The status text is cleared when the event changes but is not saved across configuration
        // changes.
        val linkStatusState = remember(snapshot.event.id) { mutableStateOf("") }
        val linkStatus by linkStatusState
        OutlinedTextField(
            raceUrl,
            { raceUrl = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Публична страница") },
            supportingText = { Text("Очакван адрес: https://results.example/race/<идентификатор>") },
            singleLine = true,
        )
        // saveResultUrl receives the state holders rather than their values, so it has both the
        // edited URL and the status field in hand.
        Button({ saveResultUrl(printer, snapshot, raceUrlState, linkStatusState) }) { Text("Запиши QR адреса") }
        if (linkStatus.isNotBlank()) Text(linkStatus, style = MaterialTheme.typography.bodySmall)
        // The check depends on the URL the printer returns, not on the text field, so an unsaved
        // edit neither shows nor hides the test-print button; printing needs a connected printer.
        if (printer.resultUrl(snapshot.event).isNotEmpty()) {
            OutlinedButton({ printTestQr(printer, snapshot) }, enabled = printer.connected) { Text("Провери QR на бележката") }
        }
    }

    Text(cloud.cardMessage, style = MaterialTheme.typography.titleMedium)
    // The receipt is shown only when its event field equals the current event's name; a receipt
    // from another training falls through to the raw-card branch below.
    val publishedReceipt = cloud.lastReceipt?.takeIf { cloud.snapshot?.event?.name == it.event }
    if (publishedReceipt != null) {
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(publishedReceipt.event, fontWeight = FontWeight.Bold)
                Text("Участник: ${publishedReceipt.athlete}")
                Text("Маршрут: ${publishedReceipt.course}")
                Text("SI ${publishedReceipt.siNumber} · ${publishedReceipt.status}")
                // Points take priority: with points 12 this reads "12 т."; with null points it
                // shows the formatted elapsed time, which the next line shows either way.
                Text("Резултат: ${publishedReceipt.points?.let { "$it т." } ?: CloudController.time(publishedReceipt.elapsedMs)}")
                Text("Чисто време в SportsExpress: ${CloudController.time(publishedReceipt.elapsedMs)}")
                // Splits coded FINISH are left out of the count, so splits 31, 32, FINISH give 2.
                Text("Завършил: ${publishedReceipt.splits.count { it.code != "FINISH" }} КТ")
                Text("КП: ${publishedReceipt.splits.joinToString(" - ") { it.code }}", style = MaterialTheme.typography.bodySmall)
                Text("Контролна сума: ${publishedReceipt.key}", style = MaterialTheme.typography.bodySmall)
                Button(onClick = { printer.printForEvent(publishedReceipt, snapshot.event) }) { Text("Печат на успешно резултат") }
            }
        }
    } else cloud.lastCard?.let { card ->
        Text("SI ${card.number}")
        // A card without an elapsed time shows no large time line.
        card.elapsedMs?.let { Text(CloudController.time(it), style = MaterialTheme.typography.headlineMedium) }
        Text(card.controls.joinToString(" – ") { it.code.toString() }, style = MaterialTheme.typography.bodyMedium)
        // Reuse the last unassigned slip only when it belongs to this card.
        val slip = cloud.lastUnassignedReceipt?.takeIf {
            it.siNumber == card.number.toString()
        } ?: UnassignedSlip.from(card, snapshot.event.name, "manual-${card.number}")
        Text("Без записан резултат — времената са от SI-картата", style = MaterialTheme.typography.bodySmall)
        // Printing from the card branch, like every print button here, is disabled until a printer
        // is connected.
        OutlinedButton({ printer.print(slip) }, enabled = printer.connected) { Text("Печат") }
    }

    Text("Принтер: ${if (printer.connected) "свързан" else "не е свързан"}", style = MaterialTheme.typography.bodySmall)
    if (!printer.connected) Text("Свържи принтера от 'Четци'.", style = MaterialTheme.typography.bodySmall)
    // printerStatus comes from the caller and is shown only when it has text.
    if (printerStatus.isNotBlank()) Text(printerStatus, style = MaterialTheme.typography.bodySmall)

    // The button appears only while there are unknown reads, and its label repeats their count.
    if (cloud.unknownCount > 0) {
        OutlinedButton({ cloud.reopenUnknownRegistration() }) {
            Text("Прочети за проверка (${cloud.unknownCount})")
        }
    }
    // OK and dismiss both call closeReviewList, so the dialog stays open until the controller
    // clears reviewListOpen.
    if (cloud.reviewListOpen) {
        AlertDialog(
            onDismissRequest = { cloud.closeReviewList() },
            confirmButton = { TextButton({ cloud.closeReviewList() }) { Text("OK") } },
            title = { Text("Прочети за проверка (${cloud.unknownCount})") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Избери наново прочит и отвори същия неразпределен прозорец.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The list position is shown from 1. readId, not the index, selects which
                    // read is reopened.
                    cloud.reviewRows.forEachIndexed { index, item ->
                        TextButton({ cloud.openReview(item.readId) }, Modifier.fillMaxWidth()) {
                            // A missing start or finish punch shows a placeholder; otherwise the
                            // punch's ms value is formatted with CloudController.clock.
                            val start = item.card.start?.let { CloudController.clock(it.ms) } ?: "без старт"
                            val finish = item.card.finish?.let { CloudController.clock(it.ms) } ?: "без финал"
                            Text("${index + 1}. SI ${item.card.number} · $start · $finish")
                        }
                    }
                }
            },
        )
    }

    val unknown = cloud.pendingUnknown
    // The dialog needs both a pending unknown read and the controller's show flag, so postponing
    // can hide it while the read is still pending.
    if (unknown != null && cloud.showUnknownRegistration) {
        // Participants match when their si string equals the card number as text; zero, one or
        // several matches select registration, assignment or an error message.
        val matchingPeople = snapshot.participants.filter { it.si == unknown.card.number.toString() }
        val participant = matchingPeople.singleOrNull()
        val recognizedRoute = cloud.recognizedRoute(unknown.card, snapshot)
        // Name, club, course, status and confirmation are all keyed on readId, so they reset to
        // their defaults when a different read is shown.
        var newName by remember(unknown.readId) { mutableStateOf("") }
        var newClub by remember(unknown.readId) { mutableStateOf("") }
        // Prefer the recognized course, then the participant's own course; 0 means none.
        var routeCourseId by remember(unknown.readId) {
            // For example, recognized course 0 and a participant course of 7 give 7; if both are 0
            // or there is no participant, the result is 0.
            mutableLongStateOf(
                recognizedRoute.courseId.takeIf { it > 0 } ?: participant?.courseId?.takeIf { it > 0 } ?: 0L
            )
        }
        val suggestion = cloud.reviewSuggestion(unknown)
        // A read counts as complete only when both start and finish punches are present.
        val completeRead = unknown.card.start != null && unknown.card.finish != null
        // Only statuses that ReviewReadoutLogic.allowedManual accepts for this card are offered,
        // in the order DNF then DNS.
        val allowedStatuses = listOf("DNF", "DNS").filter {
            ReviewReadoutLogic.allowedManual(unknown.card, it)
        }
        var selectedStatus by remember(unknown.readId) {
            // The suggestion is preselected only if it is one of the allowed statuses; otherwise
            // no chip starts selected.
            mutableStateOf(suggestion.suggestion.takeIf(allowedStatuses::contains).orEmpty())
        }
        // Choosing another chip clears this flag, so each status choice has to be confirmed again.
        var statusConfirmed by remember(unknown.readId) { mutableStateOf(false) }
        // Outside taps and back presses postpone only when not busy, matching the disabled
        // postpone button.
        AlertDialog(
            onDismissRequest = { if (!cloud.busy) cloud.postponeUnknownRegistration() },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both assignment buttons need a course above 0 and an idle controller; they
                    // differ only in the actualEntry flag.
                    if (participant != null) {
                        OutlinedButton(
                            {
                                // Confirmation is passed only for incomplete reads; for a complete
                                // read it is always false, since the checkbox is not shown then.
                                cloud.assignUnknown(
                                    participant, routeCourseId, actualEntry = false, status = selectedStatus,
                                    statusConfirmed = !completeRead && statusConfirmed,
                                )
                            },
                            enabled = !cloud.busy && routeCourseId > 0,
                        ) { Text("Запиши само времето") }
                        Button(
                            {
                                cloud.assignUnknown(
                                    participant, routeCourseId, actualEntry = true, status = selectedStatus,
                                    statusConfirmed = !completeRead && statusConfirmed,
                                )
                            },
                            enabled = !cloud.busy && routeCourseId > 0,
                        ) { Text("Допъни и участвай") }
                    } else if (matchingPeople.isEmpty()) {
                        // With no matching participant, registering needs only a non-blank name
                        // and an idle controller.
                        Button(
                            { cloud.registerUnknownAndRecord(newName, newClub, routeCourseId, selectedStatus, !completeRead && statusConfirmed) },
                            enabled = !cloud.busy && newName.isNotBlank(),
                        ) { Text("Регистрирай и добави в локалния запис") }
                    }
                }
            },
            dismissButton = {
                TextButton({ cloud.postponeUnknownRegistration() }, enabled = !cloud.busy) { Text("Отложи") }
            },
            title = {
                Text(
                    if (participant != null) "Проверка на маршрут" else "SI ${unknown.card.number} · регистрация",
                )
            },
            text = {
                Column(
                    Modifier.heightIn(max = 410.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    unknown.card.elapsedMs?.let { Text("Прочетено време: ${CloudController.time(it)}") }
                    // A missing punch is shown as a dash rather than omitted.
                    Text("START: ${unknown.card.start?.let { CloudController.clock(it.ms) } ?: "—"} · FINISH: ${unknown.card.finish?.let { CloudController.clock(it.ms) } ?: "—"}")
                    // An empty control list produces a blank string, so the fallback text is shown
                    // instead.
                    Text(
                        "КТ: ${unknown.card.controls.joinToString(" – ") { it.code.toString() }.ifBlank { "няма" }}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // This slip carries the read's own id, unlike the "manual-" id used for the
                    // last card outside the dialog.
                    OutlinedButton(
                        { printer.print(UnassignedSlip.from(unknown.card, snapshot.event.name, unknown.readId)) },
                        enabled = printer.connected,
                    ) { Text("Печат") }
                    if (participant != null) Text(participant.name, style = MaterialTheme.typography.titleMedium)
                    else if (matchingPeople.isEmpty()) {
                        CloudField(newName, { newName = it }, "Име и фамилия")
                        CloudField(newClub, { newClub = it }, "Клуб (незадължително)")
                    } else Text(
                        "SI номерът принадлежи на няколко участници. Коригирай ги в Подготовка.",
                        color = MaterialTheme.colorScheme.error,
                    )
                    // When the route is not unique, the recognizer's reason is shown instead.
                    Text(if (recognizedRoute.unique) "Разпознат маршрут" else recognizedRoute.reason, style = MaterialTheme.typography.bodySmall)
                    Text("Предложение: ${suggestion.suggestion} · ${suggestion.explanation}", style = MaterialTheme.typography.bodySmall)
                    // Missing required controls are listed in the error colour.
                    if (suggestion.missingControls.isNotEmpty()) Text(
                        "Липсващи задължителни КТ: ${suggestion.missingControls.joinToString(", ")}",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The status chips and the confirmation checkbox exist only for reads missing
                    // a start or finish.
                    if (!completeRead) {
                        Text("Решение на организатора (не се поставя автоматично):")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            allowedStatuses.forEach { status ->
                                FilterChip(
                                    selected = selectedStatus == status,
                                    onClick = { selectedStatus = status; statusConfirmed = false },
                                    label = { Text(status) },
                                )
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(statusConfirmed, { statusConfirmed = it })
                            Text("Потвърждавам избрания статус")
                        }
                        Text(
                            "DNS = нестартирал; DNF = стартирал, но незавършил. Липсващ START сам по себе си не означава DNS.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The picker writes straight into routeCourseId, so a manual choice replaces
                    // the recognized default.
                    CloudCoursePicker(snapshot.courses, routeCourseId, { routeCourseId = it }, false)
                    if (snapshot.courses.isEmpty()) Text("Няма въведени маршрути за тренировката.")
                    // unknownError is read from the controller on each recomposition and shown
                    // only when it has text.
                    if (cloud.unknownError.isNotBlank()) {
                        Text(cloud.unknownError, color = MaterialTheme.colorScheme.error)
                    }
                    Text(
                        "Оригиналният прочит се пази, докато резултатът бъде записан локално.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }

    // Pending uploads are only reported here; sending them is done from the settings screen.
    if (cloud.pendingCount > 0) {
        Text("Чакащи за изпращане: ${cloud.pendingCount}")
        Text("За ръчна синхронизация използвай Настройки.")
    }
}
