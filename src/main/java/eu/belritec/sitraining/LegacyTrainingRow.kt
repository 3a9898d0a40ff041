/*
 * Renders one training as a row: a label with its title, date and status, a radio button that
 * picks an unfinished training as the shared one, a button that toggles its finished flag in the
 * database, and a delete button. The row owns no state of its own. It reads and writes hoisted
 * state holders passed in by the caller. Selecting and toggling are both refused while diagnostics
 * report listening. Deleting only stages the training and does not remove it here.
 */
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
 * Every constructor argument except training, probe and trainingDb is a caller-owned state holder,
 * so changes made here show up wherever else those holders are read.
 */
internal class LegacyTrainingRow(private val training: Training, private val probe: TeamLanProbe, private val selectedTrainingIdState: MutableLongState, private val diagnosticsState: MutableState<TeamLanProbe.TeamDiagnostics?>, private val messageState: MutableState<String?>, private val trainingDb: TrainingDb, private val cloudPreviewState: MutableState<TeamCloudBridge.Preview?>, private val trainingsState: MutableState<List<Training>>, private val legacyDeleteWordState: MutableState<String>, private val pendingLegacyDeletionState: MutableState<Training?>) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(10.dp), Arrangement.spacedBy(4.dp)) {
            Text(text = "${training.title} · ${training.date} · ${if (training.finished) "Приключена" else "Активна"}")
            if (!training.finished) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = selectedTrainingIdState.longValue == training.id,
                        onClick = remember(training, probe) {
                            {
                                // Diagnostics are read when the click happens, not when the lambda
                                // is built, so the remember keys do not need to include them.
                                val diagnostics = diagnosticsState.value
                                // A null diagnostics value counts as not listening, so a training
                                // can be selected before any diagnostics exist.
                                if (diagnostics == null || !diagnostics.listening) {
                                    selectedTrainingIdState.longValue = training.id
                                    // The UI selection and the probe's sharedTrainingId are set
                                    // together so they stay in step.
                                    probe.sharedTrainingId = training.id
                                } else {
                                    messageState.value = "⚠️ Спри приемането, преди да смениш общата тренировка."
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
                            val diagnostics = diagnosticsState.value
                            if (diagnostics != null && diagnostics.listening) {
                                messageState.value = "⚠️ Първо спри Wi-Fi приемането."
                            } else if (trainingDb.setTrainingFinished(training.id, !training.finished)) {
                                // Clearing the selection resets both the UI and the probe to 0L
                                // and drops the cloud preview that belonged to this training.
                                if (selectedTrainingIdState.longValue == training.id) {
                                    selectedTrainingIdState.longValue = 0L
                                    probe.sharedTrainingId = 0L
                                    cloudPreviewState.value = null
                                }
                                // The list is reloaded from the database because the captured
                                // training object keeps its old flag. That is also why the message
                                // below checks the old value to choose between resumed and
                                // finished.
                                trainingsState.value = trainingDb.trainings()
                                messageState.value =
                                    if (training.finished) "✅ Възобновена: ${training.title}"
                                    else "✅ Приключена: ${training.title}. Не приема нови прочити."
                            } else {
                                // This branch runs when setTrainingFinished returns false. No
                                // state is touched in that case.
                                messageState.value = "⛔ Неуспешно обновяване на статуса."
                            }
                        }
                    },
                ) { Text(if (training.finished) "Възобнови" else "Приключи") }
                TextButton(
                    onClick = remember(training) {
                        {
                            // The delete word is cleared first so that text typed for an earlier
                            // deletion does not carry over to this one.
                            legacyDeleteWordState.value = ""
                            pendingLegacyDeletionState.value = training
                        }
                    },
                ) { Text("Изтрий") }
            }
        }
    }
}
