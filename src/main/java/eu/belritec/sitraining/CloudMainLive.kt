/*
 * Shows live results for the controller's active training in Compose. Each recomposition it reads
 * the controller's snapshot and active id, and shows a placeholder unless they match and the event
 * is not finished. Otherwise a row of filter chips sets a saved course id, which picks the courses
 * to list. For each listed course the results are sorted, reduced to one per participant, ranked
 * and shown with the gap to the leader.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Live view of the active training: header, course filter chips and per-course result lists.
@Composable
internal fun CloudMainLive(controller: CloudController, onMinimize: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Live · текуща тренировка",
                style = MaterialTheme.typography.titleLarge
            )
            // The button only calls the caller's onMinimize; this screen keeps no state of its own
            // for it.
            TextButton(onMinimize) { Text(stringResource(R.string.cloud_minimize)) }
        }
        Text(
            "Данни от избраната тренировка в основния екран. Обновяване на 3 секунди от телефона, без автоматично изпращане към сайта.",
            style = MaterialTheme.typography.bodySmall
        )
        // The snapshot is read once into a local so that the check and the lists below use the
        // same object.
        val snapshot = controller.snapshot
        // The snapshot may belong to another event, so it must match a positive active id, and
        // that event must not be finished.
        if (snapshot == null || controller.activeId <= 0L || snapshot.event.id != controller.activeId || controller.isEventFinished(controller.activeId)) {
            Text("Няма активна избрана тренировка. Отвори „Подготовка → Тренировки“ и избери активна тренировка.")
        } else {
            Text(snapshot.event.name + " · " + snapshot.event.date, style = MaterialTheme.typography.titleMedium)
            // The success count covers every result with status "OK", including repeat reads by
            // the same participant.
            Text("Резултати: " + snapshot.results.size + " · успешни: " + snapshot.results.count { it.status == "OK" })
            // 0 means all courses are shown
            var selectedCourseId by rememberSaveable(snapshot.event.id) { mutableLongStateOf(0L) }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This first chip uses id 0 and is selected only when no single course is chosen.
                FilterChip(
                    selected = selectedCourseId == 0L,
                    onClick = { selectedCourseId = 0L },
                    label = { Text("Всички маршрути") }
                )
                snapshot.courses.forEach { course ->
                    FilterChip(
                        selected = selectedCourseId == course.id,
                        onClick = { selectedCourseId = course.id },
                        label = { Text(course.name) }
                    )
                }
            }
            // A course id of 0 lets every course through; any other id keeps only the course with
            // that id.
            snapshot.courses.filter { selectedCourseId == 0L || it.id == selectedCourseId }.forEach { course ->
                Text(course.name, style = MaterialTheme.typography.titleMedium)
                val rows = snapshot.results.filter { it.courseId == course.id }
                if (rows.isEmpty()) {
                    Text("Няма прочити за този маршрут.")
                } else {
                    val score = course.format == "score"
                    // Results with status "OK" come first. Score courses then sort by negated
                    // score, so a higher score comes first; for example, 30 points ranks above 25.
                    // Ties fall to the shorter duration and then to the lower id, which keeps the
                    // order stable.
                    val sortedRows = rows.sortedWith(compareBy<CloudResult>({ if (it.status == "OK") 0 else 1 }, { if (score) -(it.scoreTotal ?: 0) else 0 }, { it.durationMs }, { it.id }))
                    // keep only the best result per participant (or per result when no participant is set)
                    val shown = sortedRows.groupBy { row -> if (row.participantId > 0L) "p" + row.participantId else "r" + row.id }
                        .values
                        .map { it.first() }
                        .sortedWith(compareBy({ if (it.status == "OK") 0 else 1 }, { if (score) -(it.scoreTotal ?: 0) else 0 }, { it.durationMs }, { it.id }))
                    // On time courses the first "OK" row is the fastest and becomes the leader. If
                    // there is no "OK" row, the value stays 0 and no gaps are shown.
                    val leadMs = shown.firstOrNull { it.status == "OK" }?.durationMs ?: 0L
                    // At most 60 rows are shown per course.
                    shown.take(60).forEachIndexed { index, row ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            // "OK" rows are sorted first, so they get places 1, 2, 3 in order; any
                            // other status shows a dash.
                            val place = if (row.status == "OK") (index + 1).toString() + "." else "—"
                            Text(place + " " + row.name, Modifier.weight(1f))
                            // A row that is not "OK" shows its raw status instead of a time.
                            val resultText = if (row.status != "OK") row.status else {
                                val time = CloudController.time(row.durationMs)
                                // Score courses show points and time with no gap. Time courses add
                                // the gap to the leader when the row is slower; for example, a
                                // leader at 600000 ms and a row at 645000 ms gives "+" followed by
                                // the formatted 45000 ms.
                                if (score) ((row.scoreTotal ?: 0).toString() + " т. · " + time)
                                else time + if (leadMs > 0L && row.durationMs > leadMs) " · +" + CloudController.time(row.durationMs - leadMs) else ""
                            }
                            Text(resultText)
                        }
                    }
                }
            }
        }
    }
}
