/*
 * Renders a delete button for one training that stays disabled until the confirmation word is
 * entered and no LAN session is listening. A click marks the training as requested, clears any
 * pending deletion and starts the backup launcher with a suggested file name.
 */
package eu.belritec.sitraining

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Holds the shared state holders rather than their values, so each recomposition and each click
 * reads their current contents.
 */
internal class LegacyBackupDeleteButton(
    private val target: Training,
    private val backupBeforeLegacyDelete: ManagedActivityResultLauncher<String, Uri?>,
    private val legacyDeleteWord: MutableState<String>,
    private val diagnostics: MutableState<TeamLanProbe.TeamDiagnostics?>,
    private val requestedLegacyDeletion: MutableState<Training?>,
    private val pendingLegacyDeletion: MutableState<Training?>,
) {
    @Composable
    operator fun invoke() {
        // Enabled only after the confirmation word is typed and while the LAN session is not listening.
        val enabled = legacyDeleteWord.value
            .trim() == "ИЗТРИЙ" && !(diagnostics.value?.listening == true)
        // Keyed on the training and launcher, so a different training gets a new lambda instead of
        // one bound to the old target.
        val onClick = remember(target, backupBeforeLegacyDelete) {
            {
                onLegacyDeleteClick(
                    target,
                    backupBeforeLegacyDelete,
                    requestedLegacyDeletion,
                    pendingLegacyDeletion
                )
            }
        }
        TextButton(
            onClick = onClick,
            enabled = enabled,
            content = { Text("Изтрий") }
        )
    }

    companion object {
        private fun onLegacyDeleteClick(
            target: Training,
            backupBeforeLegacyDelete: ManagedActivityResultLauncher<String, Uri?>,
            requestedLegacyDeletion: MutableState<Training?>,
            pendingLegacyDeletion: MutableState<Training?>,
        ) {
            // State is set before the launch; for id 42 the suggested name is
            // si-training-before-delete-42.json.
            requestedLegacyDeletion.value = target
            pendingLegacyDeletion.value = null
            backupBeforeLegacyDelete.launch("si-training-before-delete-${target.id}.json")
        }
    }
}
