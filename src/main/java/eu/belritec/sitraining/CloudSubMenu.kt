/*
 * Three stateless Compose pieces for the cloud training screens: a scrollable tab row that reports
 * taps by tab index, a prompt with a button for picking a training, and a header that shows the
 * controller snapshot's event name and date beside a choose-or-change button. The caller owns the
 * selection state; these functions only read it and report clicks through their callbacks.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CloudSubMenu(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    // The row places its indicator by selected, so selected should be an index into labels; zero
    // edge padding keeps the first tab flush with the start.
    ScrollableTabRow(selectedTabIndex = selected, edgePadding = 0.dp) {
        labels.forEachIndexed { index, label ->
            Tab(selected = selected == index, onClick = { onSelect(index) }, text = { Text(label) })
        }
    }
}

@Composable
internal fun CloudChooseTraining(onClick: () -> Unit) {
    Text(
        "Първо избери тренировка.",
        style = MaterialTheme.typography.bodyMedium,
    )
    Button(onClick = onClick) {
        Text("Избери тренировка")
    }
}

@Composable
internal fun CloudActiveTraining(controller: CloudController, onChange: () -> Unit) {
    // Null when there is no snapshot or the snapshot has no event; either way the fallback title
    // shows and the date is hidden.
    val event = controller.snapshot?.event
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // Weight lets the title column take the leftover width, keeping the button at the row's
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                event?.name ?: "Няма избрана тренировка",
                style = MaterialTheme.typography.titleMedium,
            )
            if (event != null) {
                Text(
                    event.date,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        TextButton(onClick = onChange) {
            // The button label reads as choose when no event exists and as change once one is set.
            Text(if (event == null) "Избери" else "Смени")
        }
    }
}
