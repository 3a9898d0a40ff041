/*
 * Shows the save button's text, with a separate label while the controller is busy.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CloudParticipantSaveButtonLabel(cloud: CloudController) {
    Text(if (cloud.busy) "Запис…" else "Запази")
}
