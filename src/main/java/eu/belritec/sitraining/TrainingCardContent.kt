/*
 * Draws one training as a card row: a weighted text column with title, date and a finished or
 * active status line, beside a column of three text buttons. The card holds no state of its own;
 * every button writes into state holders passed in by the caller. Toggling calls the database,
 * shows a message, and on success bumps a shared refresh counter. Edit copies the training into
 * shared edit fields, and delete only records the training as pending.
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds one training as a fixed snapshot, so the click handlers read the finished flag as it was
 * when the card was built, not after the toggle.
 */
internal class TrainingCardContent(
    private val training: Training,
    private val db: TrainingDb,
    private val setAutomaticTraining: (Long) -> Unit,
    private val message: MutableState<String>,
    private val refresh: MutableIntState,
    private val editingTrainingId: MutableLongState,
    private val name: MutableState<String>,
    private val date: MutableState<String>,
    private val deletingTraining: MutableState<Training?>
) {

    /**
     * Declared on ColumnScope, so it can only be called from inside a Column scope.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Weight 1 gives the text column all width the buttons leave free, so long titles wrap
            // instead of pushing the buttons off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(training.title, style = MaterialTheme.typography.titleMedium)
                Text(training.date)
                Text(
                    if (training.finished) {
                        "✅ Приключена · резултатите са запазени"
                    } else {
                        "🟢 Активна"
                    }
                )
            }

            Column {
                // Asks the database for the opposite of the snapshot's flag and uses the returned
                // boolean as the success signal.
                TextButton(
                    onClick = {
                        val changed = db.setTrainingFinished(
                            training.id,
                            !training.finished
                        )

                        message.value =
                            if (changed) {
                                // The snapshot still has the old flag, so finished being true here
                                // means the training was just resumed.
                                if (training.finished) {
                                    "✅ Тренировката е възобновена."
                                } else {
                                    "✅ Тренировката е приключена и скрита от Live."
                                }
                            } else {
                                "Неуспешна промяна."
                            }

                        if (changed) {
                            // Finishing a training clears the automatic training selection
                            if (!training.finished) {
                                setAutomaticTraining(0L)
                            }
                            // Runs only after a successful change, so a failed toggle leaves the
                            // shared counter, and whatever observes it, untouched.
                            refresh.intValue = refresh.intValue + 1
                        }
                    }
                ) {
                    // The label follows the snapshot: it offers resume for a finished training and
                    // finish for an active one.
                    Text(
                        if (training.finished) {
                            "Възобнови"
                        } else {
                            "Приключи"
                        }
                    )
                }

                // Marks this training's id as being edited, preloads its title and date into the
                // shared fields, and clears any old message.
                TextButton(
                    onClick = {
                        editingTrainingId.longValue = training.id
                        name.value = training.title
                        date.value = training.date
                        message.value = ""
                    }
                ) {
                    Text("Редактирай")
                }

                // Only records the training as pending deletion; this button makes no database
                // call itself.
                TextButton(
                    onClick = {
                        deletingTraining.value = training
                    }
                ) {
                    Text("Изтрий")
                }
            }
        }
    }
}
