/*
 * Renders one event's card. Its buttons either call the controller directly or call back to the
 * caller. The controller's finished check drives both the title suffix and which buttons appear.
 * Finish only calls onFinish, and edit calls onEdit and onFill, which copy the event's fields into
 * the caller's form state and open the form.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Card body for one cloud event: name, date/location and the action buttons. */
@Composable
internal fun CloudEventDetails(
    event: CloudEvent,
    controller: CloudController,
    onFinish: () -> Unit,
    onEdit: () -> Unit,
    onFill: () -> Unit
) {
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
                        content = { Text("Възобнови") }
                    )
                } else {
                    TextButton(
                        onClick = { controller.selectEvent(event.id) },
                        content = { Text("Отвори") }
                    )

                    // Nothing here calls the controller to finish the event; it only records which
                    // event awaits confirmation.
                    TextButton(
                        onClick = onFinish,
                        content = { Text("Приключи") }
                    )
                }
                // onEdit marks this event as edited and onFill prefills the form from it and opens
                // the form, so the form opens on this event's values.
                TextButton(onClick = {
                    onEdit()
                    onFill()
                }, content = { Text("Редакция") })
            }
        }
}
