/*
 * Renders one runner's card: a left column shows the runner's name, club, assigned course and SI
 * value, and a right column holds two text buttons. The caller owns all state and passes it in as
 * MutableState holders and callbacks. The buttons act only by writing to those holders: one copies
 * the runner into the registration form state, the other stores the runner in deletingRunner.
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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

/**
 * assignedRoutes maps a runner id to a course id, and that id is looked up in courses.
 */
internal class RunnerCardContent(
    private val runner: Runner,
    private val courses: List<Course>,
    private val assignedRoutes: Map<Long, Long>,
    private val focusManager: FocusManager,
    private val setRegistrationFieldFocus: (Boolean) -> Unit,
    private val clearRegistrationRead: () -> Unit,
    private val runnerName: MutableState<String>,
    private val runnerClub: MutableState<String>,
    private val runnerCourseId: MutableState<Long>,
    private val runnerSi: MutableState<String>,
    private val editingRunnerId: MutableLongState,
    private val registrationMessage: MutableState<String>,
    private val deletingRunner: MutableState<Runner?>,
) {
    /**
     * Declared on ColumnScope, so it must be called inside the caller's Column. It emits one
     * full-width Row.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives this column all the width the button column leaves free.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This is null when the runner has no entry in assignedRoutes or its course id
                // matches no course. Both cases show the not-chosen text.
                val assignedCourse = assignedRoutes[runner.id]
                    ?.let { courseId -> courses.firstOrNull { course -> course.id == courseId } }
                Text(
                    text = runner.name,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A blank or whitespace-only club shows a fixed placeholder.
                Text(
                    text = if (runner.club.isBlank()) "Без клуб" else runner.club,
                )
                Text(
                    text = "Маршрут: ${assignedCourse?.title ?: "не е избран за тази тренировка"}",
                )
                Text(
                    text = "SI ${runner.si.ifBlank { "—" }}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TextButton(
                    onClick = {
                        // Load the runner into the registration form for editing
                        focusManager.clearFocus()
                        setRegistrationFieldFocus(false)
                        clearRegistrationRead()
                        editingRunnerId.longValue = runner.id
                        runnerName.value = runner.name
                        runnerClub.value = runner.club
                        runnerCourseId.value = assignedRoutes[runner.id] ?: courses.singleOrNull()?.id ?: 0L
                        runnerSi.value = runner.si
                        registrationMessage.value = ""
                    },
                ) {
                    Text(
                        text = "Промяна",
                    )
                }
                // This only records the runner. Whoever reads deletingRunner is left to do
                // anything further.
                TextButton(
                    onClick = {
                        deletingRunner.value = runner
                    },
                ) {
                    Text(
                        text = "Изтриване",
                    )
                }
            }
        }
    }
}
