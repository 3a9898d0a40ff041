/*
 * Renders one event's card as a composable lambda object. Its buttons either call the controller
 * directly or write into mutable state owned by the caller. The controller's finished check drives
 * both the title suffix and which buttons appear. Finish only stores the event id in
 * confirmingFinishId, and edit copies the event's fields into the caller's form state and opens
 * the form.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Card body for one cloud event: name, date/location and the action buttons. */
class CloudEventCardContent(
    private val event: CloudEvent,
    private val controller: CloudController,
    private val confirmingFinishId: MutableLongState,
    private val editingId: MutableLongState,
    private val title: MutableState<String>,
    private val location: MutableState<String>,
    private val date: MutableState<String>,
    private val showForm: MutableState<Boolean>
) : @Composable (ColumnScope.() -> Unit) {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The suffix is appended only when the controller reports this event as finished,
                // so the same check decides the button row below.
                Text(
                    "${event.name}${if (controller.isEventFinished(event.id)) " · Приключена" else ""}",
                    style = MaterialTheme.typography.titleMedium
                )
                // The check mark marks the controller's currently active event, and at most one
                // card matches since it compares against a single id.
                if (controller.activeId == event.id) {
                    Text("✓", color = MaterialTheme.colorScheme.primary)
                }
            }
            Text("${event.date} · ${event.location}", style = MaterialTheme.typography.bodySmall)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A finished event gets resume and edit. An unfinished one gets select, finish and
                // edit, so resume and select never appear together.
                if (controller.isEventFinished(event.id)) {
                    TextButton(
                        onClick = { controller.resumeEvent(event.id) },
                        content = CloudScreenSingletons.resumeButtonContent
                    )
                } else {
                    TextButton(
                        onClick = { controller.selectEvent(event.id) },
                        content = CloudScreenSingletons.selectButtonContent
                    )

                    // Nothing here calls the controller to finish the event; it only records which
                    // event awaits confirmation.
                    TextButton(
                        onClick = { confirmingFinishId.longValue = event.id },
                        content = CloudScreenSingletons.finishButtonContent
                    )
                }
                // The form fields are prefilled from this event and editingId is set before
                // showForm turns the form on, so the form opens on this event's values.
                TextButton(onClick = {
                    editingId.longValue = event.id
                    title.value = event.name
                    location.value = event.location
                    date.value = event.date
                    showForm.value = true
                }, content = CloudScreenSingletons.editButtonContent)
            }
        }

    }
}
