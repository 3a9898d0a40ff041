package eu.belritec.sitraining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the state delegates by reference so each click handler reads and writes the current
 * values, not ones copied when the row was built.
 */
internal class LegacyTrainingRow(private val training: Training, private val probe: TeamLanProbe, private val selectedTrainingDelegate: MutableLongState, private val diagnosticsDelegate: MutableState<TeamLanProbe.TeamDiagnostics?>, private val messageDelegate: MutableState<String?>, private val trainingDb: TrainingDb, private val bridgePreviewDelegate: MutableState<TeamCloudBridge.Preview?>, private val legacyTrainingsDelegate: MutableState<List<Training>>, private val legacyDeleteWordDelegate: MutableState<String>, private val pendingLegacyDeletionDelegate: MutableState<Training?>) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(10.dp), Arrangement.spacedBy(4.dp)) {
            Text(text = "${training.title} · ${training.date} · ${if (training.finished) "Приключена" else "Активна"}")
            // Only unfinished trainings can be picked as the shared target for receiving.
            if (!training.finished) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = selectedTrainingDelegate.longValue == training.id,
                        onClick = remember(training, probe) {
                            {
                                // The shared training cannot change while receiving is on; a null
                                // diagnostics value counts as not listening.
                                val diagnostics = diagnosticsDelegate.value
                                if (diagnostics == null || !diagnostics.listening) {
                                    selectedTrainingDelegate.longValue = training.id
                                    probe.sharedTrainingId = training.id
                                } else {
                                    messageDelegate.value = "⚠️ Спри приемането, преди да смениш общата тренировка."
                                }
                            }
                        },
                    )
                    Text(text = "Избери за получаване")
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = remember(trainingDb, training, probe) {
                        {
                            // Status changes are refused while listening, for the same reason as
                            // the selection guard.
                            val diagnostics = diagnosticsDelegate.value
                            if (diagnostics != null && diagnostics.listening) {
                                messageDelegate.value = "⚠️ Първо спри Wi-Fi приемането."
                            } else if (trainingDb.setTrainingFinished(training.id, !training.finished)) {
                                // If the toggled training was the selected one, the local
                                // selection, the probe's shared id and the bridge preview are all
                                // reset together so they stay in step.
                                if (selectedTrainingDelegate.longValue == training.id) {
                                    selectedTrainingDelegate.longValue = 0L
                                    probe.sharedTrainingId = 0L
                                    bridgePreviewDelegate.value = null
                                }
                                legacyTrainingsDelegate.value = trainingDb.trainings()
                                // training.finished still holds the status from before the toggle,
                                // so true here means it was just resumed.
                                messageDelegate.value =
                                    if (training.finished) "✅ Възобновена: ${training.title}"
                                    else "✅ Приключена: ${training.title}. Не приема нови прочити."
                            } else {
                                messageDelegate.value = "⛔ Неуспешно обновяване на статуса."
                            }
                        }
                    },
                ) { Text(if (training.finished) "Възобнови" else "Приключи") }
                TextButton(
                    onClick = remember(training) {
                        {
                            // This only stages the deletion and deletes nothing. The confirmation
                            // word is cleared first so earlier input doesn't carry over.
                            legacyDeleteWordDelegate.value = ""
                            pendingLegacyDeletionDelegate.value = training
                        }
                    },
                ) { Text("Изтрий") }
            }
        }
    }
}
