/*
 * Renders a cloud event's results grouped by course, with an optional course filter, a per-result
 * control-order analysis dialog and, in the attempts view, receipt printing. CloudResults reads
 * everything from cloud.snapshot and draws nothing when it is null; the picker, the list's
 * Analysis buttons and the dialog share the selected course and the inspected result as Compose
 * state. Mode 0 shows each participant's best attempt with places, and any other mode lists every
 * attempt with a print button. cloudResultLabel formats the status or time column for both views,
 * and printResult turns one attempt into a PrintReceipt, adding the gap to the course's fastest OK
 * time on classic courses.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
internal fun CloudResults(cloud: CloudController, printer: SportidentPrinter, mode: Int) {
    val snapshot = cloud.snapshot ?: return
    val eventId = snapshot.event.id
    // Keyed on the event id, so an open analysis dialog closes when a snapshot for a different
    // event arrives.
    var inspected by remember(eventId) { mutableStateOf<CloudResult?>(null) }
    // 0 stands for all courses; rememberSaveable keeps the choice when the screen is recreated,
    // and the event-id key resets it to all courses for a new event.
    var selectedCourseId by rememberSaveable(snapshot.event.id) { mutableLongStateOf(0L) }
    val courses = snapshot.courses
    val allResults = snapshot.results
    // Only courses with at least one result reach the picker, so courses without results never
    // become options.
    val resultCourses = remember(courses, allResults) {
        val ids = snapshot.results.map { it.courseId }.toSet()
        snapshot.courses.filter { it.id in ids }
    }
    // With zero or one course holding results the picker adds nothing, so it is hidden and
    // selectedCourseId stays at its 0 default.
    if (resultCourses.size > 1) {
        var pickerOpen by remember { mutableStateOf(false) }
        val selectedCourse = resultCourses.firstOrNull { it.id == selectedCourseId }
        val selectedLabel = selectedCourse?.name ?: "Всички маршрути"
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Маршрут: ", style = MaterialTheme.typography.bodyMedium)
            Box(contentAlignment = Alignment.TopStart) {
                OutlinedButton(onClick = { pickerOpen = true }) {
                    Text(selectedLabel)
                }
                DropdownMenu(
                    expanded = pickerOpen,
                    onDismissRequest = { pickerOpen = false }
                ) {
                    // Fixed first entry that clears the filter by writing the 0 sentinel back.
                    DropdownMenuItem(
                        text = { Text("Всички маршрути") },
                        onClick = {
                            selectedCourseId = 0L
                            pickerOpen = false
                        }
                    )
                    resultCourses.forEach { course ->
                        DropdownMenuItem(
                            text = { Text(course.name) },
                            onClick = {
                                selectedCourseId = course.id
                                pickerOpen = false
                            }
                        )
                    }
                }
            }
        }
        // The hint shows only while every course is listed.
        if (selectedCourseId == 0L) {
            Text(
                "За по-бързо разглеждане избери маршрут.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    val inspectedResult = inspected
    if (inspectedResult != null) {
        val inspectedCourse = snapshot.courses.firstOrNull { it.id == inspectedResult.courseId }
        // Split codes are parsed as integers and any code that does not parse is dropped, so the
        // codes "31", "45" and one non-numeric code yield [31, 45].
        val inspectionObserved = inspectedResult.splits.mapNotNull { it.code.toIntOrNull() }
        AlertDialog(
            onDismissRequest = { inspected = null },
            confirmButton = {
                TextButton(onClick = { inspected = null }) {
                    Text("Затвори")
                }
            },
            title = { Text("Анализ на КТ · " + inspectedResult.name) },
            text = {
                Column(Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text(inspectedResult.course + " · " + inspectedResult.status)
                    // Order analysis applies only to courses whose format is exactly "classic";
                    // score courses and any other format get the note in the else branch.
                    if (inspectedCourse != null && inspectedCourse.format == "classic") {
                        // These are the course's expected control codes; IofPunchAnalysis.review
                        // compares them with the observed codes, and its missing and extras lists
                        // drive the texts below.
                        val expected = ResultLogic.codes(inspectedCourse.controls)
                        val review = IofPunchAnalysis.review(expected, inspectionObserved)
                        IofCourseSketch(
                            cloud.iofGeometry(inspectedCourse.id),
                            expected,
                            inspectionObserved
                        )
                        Text("Задължителни КТ: " + expected.joinToString("–"))
                        Text("Прочетени КТ: " + (if (inspectionObserved.isEmpty()) "Няма сплитове в резултата" else inspectionObserved.joinToString("–")))
                        // With no numeric splits there is nothing to compare, so the dialog states
                        // that it draws no conclusion instead of listing missing controls.
                        if (inspectionObserved.isEmpty()) {
                            Text("Няма достъпни сплитове за анализа; не се прави извод кои КТ липсват.")
                        } else {
                            if (review.missing.isNotEmpty()) {
                                Text("Липсват или са извън ред: " + review.missing.joinToString(", "), color = MaterialTheme.colorScheme.error)
                            }
                            if (review.extras.isNotEmpty()) {
                                Text("Допълнителни / извън ред: " + review.extras.joinToString(", "))
                            }
                            // The success line depends only on missing being empty, so extras may
                            // still be listed above it.
                            if (review.missing.isEmpty()) {
                                Text("Всички задължителни КТ са в правилен ред.")
                            }
                        }
                        Text("Схемата показва контролите, не GPS следата на състезателя.", style = MaterialTheme.typography.bodySmall)
                    } else {
                        Text("Анализът по ред на КТ се отнася само за нормални маршрути.")
                    }
                }
            }
        )
    }
    // Maps the 0 sentinel to null, meaning no course filter.
    val courseFilter = if (selectedCourseId == 0L) null else selectedCourseId
    courses.filter { courseFilter == null || it.id == courseFilter }.forEach { course ->
        val score = course.format == "score"
        // Ranks status first (OK 0, MP 1, DNF 2, DNS 3, anything else 4). On score courses a
        // higher scoreTotal comes next, by negating it with null counted as 0, and then the
        // shorter durationMs wins. Example: OK with 120 points in 50 min sorts before OK with 100
        // points in 40 min, and both sort before any MP.
        val order = compareBy<CloudResult> {
            when (it.status) { "OK" -> 0; "MP" -> 1; "DNF" -> 2; "DNS" -> 3; else -> 4 }
        }.thenBy { if (score) -(it.scoreTotal ?: 0) else 0 }.thenBy { it.durationMs }
        val courseResults = allResults.filter { it.courseId == course.id }
        // A course without results gets no heading or divider, even when it is the selected
        // filter.
        if (courseResults.isNotEmpty()) {
            Text(course.name + if (score) " · Scorelauf" else "", style = MaterialTheme.typography.titleSmall)
            if (mode == 0) {
                // Best attempt per participant, ranked by status, score and time.
                val displayed = courseResults.groupBy { it.participantId }.mapNotNull { group -> group.value.minWithOrNull(order) }.sortedWith(order)
                // Places count only OK rows, and the order puts OK rows first, so they are
                // numbered 1..n without gaps while later rows show a dash. Equal times still get
                // different places. Example: OK, OK, MP gives "1.", "2.", "—".
                var place = 0
                displayed.forEach { result ->
                    if (result.status == "OK") place += 1
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text((if (result.status == "OK") "$place." else "—") + " " + result.name, Modifier.weight(1f))
                        Text(cloudResultLabel(result, score))
                        TextButton(onClick = { inspected = result }) { Text("Анализ") }
                    }
                }
            } else {
                // Every attempt, numbered per participant.
                val finishAttempts = mutableMapOf<Long?, Int>()
                // Names are compared in lowercase with Locale.ROOT, so the order does not depend
                // on the device locale. The id is the tie-breaker, so attempts under the same name
                // are counted in id order.
                courseResults.sortedWith(compareBy<CloudResult> { it.name.lowercase(Locale.ROOT) }.thenBy { it.id }).forEach { result ->
                    val attempt = (finishAttempts[result.participantId] ?: 0) + 1
                    finishAttempts[result.participantId] = attempt
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f)) {
                            Text("${result.name} · опит $attempt")
                            Text(cloudResultLabel(result, score), style = MaterialTheme.typography.bodySmall)
                        }
                        TextButton(onClick = { inspected = result }) { Text("Анализ") }
                        // Printing is disabled while the printer is not connected; courseResults
                        // is passed along so the receipt can compute the gap to the fastest OK
                        // attempt.
                        TextButton(
                            onClick = { printer.printResult(result, snapshot, score, courseResults) },
                            enabled = printer.connected
                        ) { Text("Печат") }
                    }
                }
            }
            HorizontalDivider()
        }
    }
    // When the snapshot has no results, no course heading or picker is drawn above, so this line
    // is the only output.
    if (snapshot.results.isEmpty()) Text("Все още няма резултати.")
}

// The same label CloudMainLive shows inline: the status when not OK, points and time on a score
// course, otherwise the time.
private fun cloudResultLabel(result: CloudResult, score: Boolean): String =
    if (result.status != "OK") result.status
    else if (score) (result.scoreTotal ?: 0).toString() + " т. · " + CloudController.time(result.durationMs)
    else CloudController.time(result.durationMs)

// Prints one attempt as a receipt: points on a score course, otherwise the gap to the fastest OK
// time among the course's attempts in courseResults (for an OK result).
private fun SportidentPrinter.printResult(result: CloudResult, snapshot: CloudSnapshot, score: Boolean, courseResults: List<CloudResult>) {
    // Fastest OK time across every attempt on the course, the printed one included, so the
    // leader's own gap is 0; it is null when no attempt is OK.
    val leadMs = courseResults.filter { it.status == "OK" }.minOfOrNull { it.durationMs }
    // Example gap: OK times of 600000 and 650000 ms print 50000 ms on the slower receipt. Score
    // courses print points and no gap, and non-OK results on other courses print no gap.
    printForEvent(
        PrintReceipt(
            key = "result-${result.id}",
            event = snapshot.event.name,
            athlete = result.name,
            course = result.course,
            siNumber = displaySiNumber(result.siRaw),
            status = result.status,
            elapsedMs = result.durationMs,
            start = result.startIso,
            finish = result.finishIso,
            splits = result.splits,
            points = if (score) result.scoreTotal else null,
            gapToLeaderMs = if (!score && result.status == "OK" && leadMs != null) result.durationMs - leadMs else null,
        ),
        snapshot.event,
    )
}
