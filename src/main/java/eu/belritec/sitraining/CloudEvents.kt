/*
 * Renders the event list, the add/edit form and the finish confirmation from a few saveable
 * values. Events are split into active and finished by the controller's isEventFinished, and each
 * is drawn by CloudEventDetails. Its callbacks only set editingId or confirmingId and copy fields
 * into the form. Saving and finishing go to the controller, and the form closes only after the
 * event list changes with a success message.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Lists the training events with the add and edit form and the finish confirmation.
@Composable
internal fun CloudEvents(cloud: CloudController) {
    // Only ids and field texts survive recreation; the events are looked up again on every
    // composition, so an id that matches no current event gives null.
    var formVisible by rememberSaveable { mutableStateOf(false) }
    // The new button resets this to 0. Saving passes editingEvent, so an id that matches no event
    // makes the save a create rather than an update.
    var editingId by rememberSaveable { mutableLongStateOf(0L) }
    val editingEvent = cloud.events.firstOrNull { it.id == editingId }
    var finishedVisible by rememberSaveable { mutableStateOf(false) }
    // The dialog below shows only while this id matches an event, so if that event disappears from
    // the list, the dialog closes by itself.
    var confirmingId by rememberSaveable { mutableLongStateOf(0L) }
    val confirmingEvent = cloud.events.firstOrNull { it.id == confirmingId }
    var name by rememberSaveable { mutableStateOf("") }
    var place by rememberSaveable { mutableStateOf("") }
    // Defaults to today as yyyy-MM-dd; Locale.ROOT keeps the digits and format independent of the
    // device language.
    var date by rememberSaveable {
        // This is computed only on first composition, so an open form keeps the day it started
        // with. The new button recomputes it.
        mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date()))
    }

    // Close the form once the events change after a successful save.
    LaunchedEffect(cloud.events) {
        // The texts must match the controller's messages exactly. This list checks
        // "Синхронизирано", while the course screen checks "Записано". The effect also runs on
        // first composition, so a form restored open after recreation closes if the last message
        // was a success.
        if (cloud.message == "Синхронизирано" ||
            cloud.message.startsWith("Запазено на телефона")
        ) {
            formVisible = false
        }
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This clears editingId as well as the fields, so a form left open on an edit switches to
        // creating a new event.
        Button(
            onClick = {
                editingId = 0L
                name = ""
                place = ""
                date = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
                formVisible = true
            },
        ) {
            Text("Нова")
        }
    }

    // The two filters split the events into disjoint lists that together cover all of them,
    // calling isEventFinished twice per event.
    val activeEvents = cloud.events.filterNot { cloud.isEventFinished(it.id) }
    val finishedEvents = cloud.events.filter { cloud.isEventFinished(it.id) }
    Text(
        "Активни: ${activeEvents.size} · Приключени: ${finishedEvents.size}",
        style = MaterialTheme.typography.bodySmall,
    )
    if (finishedEvents.isNotEmpty()) {
        TextButton(onClick = { finishedVisible = !finishedVisible }) {
            Text(
                if (finishedVisible) {
                    "Скрий приключените"
                } else {
                    "Покажи приключените (${finishedEvents.size})"
                },
            )
        }
    }
    // Active events always come first; finished ones are appended only when toggled on.
    val visibleEvents = if (finishedVisible) activeEvents + finishedEvents else activeEvents
    visibleEvents.forEach { event ->
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            // onEdit sets editingId before onFill copies the fields, so the reopened form is
            // already bound to this event when it shows.
            CloudEventDetails(
                event = event,
                controller = cloud,
                onFinish = { confirmingId = event.id },
                onEdit = { editingId = event.id },
                onFill = {
                    name = event.name
                    place = event.location
                    date = event.date
                    formVisible = true
                },
            )
        }
    }

    // The dialog stays open while confirmingId matches an event; every exit resets it so the
    // dialog closes.
    confirmingEvent?.let { event ->
        AlertDialog(
            onDismissRequest = { confirmingId = 0L },
            confirmButton = {
                TextButton(
                    onClick = {
                        cloud.finishEvent(event.id)
                        confirmingId = 0L
                    },
                ) {
                    Text("Приключи")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingId = 0L }) {
                    Text("Върни се")
                }
            },
            title = { Text("Приключи тренировката?") },
            text = {
                Text(
                    "„${event.name}“ ще бъде скрита от активните тренировки и Live. " +
                        "Маршрутите, участниците и резултатите остават запазени. " +
                        "Статусът е само за този телефон, не се изпраща към сайта.",
                )
            },
        )
    }

    // The heading and the save both go by editingEvent. If the edited event vanishes, the form
    // shows as new and saving creates one.
    if (formVisible) {
        HorizontalDivider()
        Text(
            text = if (editingEvent == null) "Нова тренировка" else "Редакция",
            style = MaterialTheme.typography.titleMedium,
        )
        CloudField(name, { name = it }, "Име")
        CloudField(date, { date = it }, "Дата · ГГГГ-ММ-ДД")
        CloudField(place, { place = it }, "Място")
        // Saving does not hide the form here. It stays open until the effect above sees the events
        // change together with a success message.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Passing null creates an event. Disabled while busy so one tap cannot start a second
            // save.
            Button(
                onClick = {
                    cloud.saveEvent(name, date, place, editingEvent)
                },
                enabled = !cloud.busy,
            ) {
                Text("Запази")
            }
            // Cancelling only hides the form, and editingId and the typed fields stay as they
            // were.
            TextButton(onClick = { formVisible = false }) {
                Text("Откажи")
            }
        }
    }

    // When there are no active events and the finished ones are shown, neither message appears.
    if (cloud.events.isEmpty()) {
        Text("Все още няма тренировки.")
    } else if (activeEvents.isEmpty() && !finishedVisible) {
        Text("Няма активни тренировки. Натисни „Покажи приключените“, за да възобновиш стара.")
    }
}
