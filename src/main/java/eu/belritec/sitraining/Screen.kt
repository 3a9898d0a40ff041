/*
 * Draws a tabbed Compose screen over a TrainingDb and keeps every editor field, selection,
 * expanded flag and pending-deletion target in state that is local to this composable. Lists of
 * trainings, courses, runners and results are queried again from the database only when the local
 * tick counter, the caller's databaseRevision or the selected training id changes, so write
 * handlers raise tick to refresh them. Reader scanning, USB, archive and automatic-recording
 * actions arrive as values and callbacks from the caller, and this code only shows them or calls
 * them. Deletions are two-step: a click stores the target in a pending state, and a dialog drawn
 * after the tab column reads that state and calls the matching database delete.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The offline ("legacy") module: trainings, courses, runners, readout, results, readers and the
 * archive, each on its own tab. Tab 2 is the runners tab; SI capture runs only while it is shown.
 */
@Composable
internal fun Screen(
    startTab: Int, db: TrainingDb, usb: UsbReader, bt: ReaderBt,
    btStatus: String, btDiagnostics: String, btHealth: String, btDevices: List<Pair<String, String>>,
    lastCard: BtCard?, readoutSource: String, usbStatus: String,
    scanBt: (Boolean) -> Unit, connectUsb: () -> Unit, disconnectUsb: () -> Unit,
    registrationFieldFocused: Boolean, registrationRead: RegistrationCardRead?,
    setRegistrationFieldFocus: (Boolean) -> Unit, clearRegistrationRead: () -> Unit,
    databaseRevision: Int, backupMessage: String, exportArchive: () -> Unit, importArchive: () -> Unit,
    automaticTrainingId: Long, setAutomaticTraining: (Long) -> Unit, automaticLog: List<String>,
    safety: ReadoutSafetyStore, safetyRevision: Int, safetyMessage: String,
    exportSafetyArchive: () -> Unit, exportFullPhoneArchive: () -> Unit,
    importSafetyRecovery: () -> Unit, importFullPhoneArchive: () -> Unit,
) {
    // rememberSaveable keeps the tab index across activity recreation, and keying it on startTab
    // resets the tab whenever the caller passes a different start tab.
    val selectedTab = rememberSaveable(startTab) { mutableIntStateOf(startTab) }; val tab = readSelectedTab(selectedTab)
    // tick is a plain refresh counter. savedReadCount is both shown on the readout tab and used as
    // an extra key for the results query, so a saved card read reloads results without reloading
    // the other lists.
    val tick = remember { mutableIntStateOf(0) }; val savedReadCount = remember { mutableIntStateOf(0) }
    // 0L is the "nothing selected" value for these ids. A trainingEditId of 0L also means the form
    // creates a new training, which switches the save button's label.
    val trainingId = remember { mutableLongStateOf(0L) }; val trainingEditId = remember { mutableLongStateOf(0L) }
    val trainingName = remember { mutableStateOf("") }; val message = remember { mutableStateOf("") }
    // Locale.ROOT keeps the digits ASCII whatever the device locale is. The date is formatted once
    // at first composition, so it does not change at midnight while the screen stays composed.
    val trainingDate = remember { mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())) }
    // A non-null value here opens the training deletion dialog at the end of this function.
    // pendingCourse, pendingRunner and pendingResult work the same way for their own dialogs.
    val pendingTraining = remember { mutableStateOf<Training?>(null) }
    val courseFilter = remember { mutableStateOf("") }; val courseEditId = remember { mutableLongStateOf(0L) }
    val courseName = remember { mutableStateOf("") }; val courseCodes = remember { mutableStateOf("") }
    val courseMessage = remember { mutableStateOf("") }; val coursesExpanded = remember { mutableStateOf(false) }
    // confirmRecompute only shows the dialog that asks before a course with results is saved.
    val pendingCourse = remember { mutableStateOf<Course?>(null) }; val confirmRecompute = remember { mutableStateOf(false) }
    val runnerName = remember { mutableStateOf("") }; val runnerClub = remember { mutableStateOf("") }
    val runnerCourseId = remember { mutableStateOf(0L) }; val runnerSi = remember { mutableStateOf("") }
    val runnerMessage = remember { mutableStateOf("") }; val runnerEditId = remember { mutableLongStateOf(0L) }
    val runnersExpanded = remember { mutableStateOf(false) }; val pendingRunner = remember { mutableStateOf<Runner?>(null) }
    val runnerIdForResult = remember { mutableLongStateOf(0L) }; val resultCourseId = remember { mutableLongStateOf(0L) }
    // resultSelection holds the id of the one result card whose details are open, and 0L means all
    // are closed.
    val resultSelection = remember { mutableLongStateOf(0L) }; val resultsExpanded = remember { mutableStateOf(false) }
    // The two comparison slots hold result ids, not results, so they are looked up again in the
    // current list on each composition.
    val resultsFirstId = remember { mutableLongStateOf(0L) }; val resultsSecondId = remember { mutableLongStateOf(0L) }
    val resultTime = remember { mutableStateOf("") }; val resultCodes = remember { mutableStateOf("") }
    val resultMessage = remember { mutableStateOf("") }; val pendingResult = remember { mutableStateOf<Result?>(null) }
    // The runner and course picked for a read belong to that card: a new card starts unpicked.
    val readoutRunnerId = remember(lastCard) { mutableLongStateOf(0L) }; val readoutCourseId = remember(lastCard) { mutableLongStateOf(0L) }
    val resultText = remember { mutableStateOf("") }; val usbReport = remember { mutableStateOf("") }
    val focusManager = LocalFocusManager.current
    // The selected id is read once here and used as a key below. The database is called inside
    // remember blocks, so it is queried only when a key changes and not on every recomposition.
    val selectedTrainingId = readTrainingId(trainingId); val tickValue = readTick(tick)
    // For example, when a delete handler writes tick from 3 to 4, tickValue changes and all five
    // remembered queries run again on the next composition.
    val trainings = remember(tickValue, databaseRevision) { db.trainings() }
    // Courses and runner-course links depend on the selected training, while trainings and runners
    // do not, so the runner list is the same for every training.
    val courses = remember(tickValue, databaseRevision, selectedTrainingId) { db.courses(selectedTrainingId) }
    val runners = remember(tickValue, databaseRevision) { db.runners() }
    val runnerCourses = remember(tickValue, databaseRevision, selectedTrainingId) { db.runnerCourses(selectedTrainingId) }
    // results is the only query also keyed on savedReadCount.
    val results = remember(tickValue, databaseRevision, selectedTrainingId, readTick(savedReadCount)) { db.results(selectedTrainingId) }
    // This lambda lets saveRunner and clearRunnerEditor set the dropdown's expanded flag without
    // being handed the state holder itself.
    val onRunnersExpanded: (Boolean) -> Unit = { writeRunnersExpanded(runnersExpanded, it) }

    // A card read while the SI field has focus fills it; the sequence re-applies a re-read card.
    LaunchedEffect(registrationRead?.sequence) { registrationRead?.let { runnerSi.value = it.siNumber.toString() } }
    // The effect runs again on every tab change. On tab 2 it does nothing, and focus is then
    // reported by the SI field's onFocusChanged.
    LaunchedEffect(tab) { if (tab != 2) setRegistrationFieldFocus(false) }
    // The flag is also cleared when the screen leaves composition, so the caller is not left with
    // it set to true.
    DisposableEffect(Unit) { onDispose { setRegistrationFieldFocus(false) } }

    // The tab titles are listed in index order, and the index is what the when branches below
    // switch on. Index 6, the archive, falls through to the else branch.
    Column {
        ScrollableTabRow(selectedTabIndex = tab) {
            listOf("Тренировки", "Маршрути", "Участници", "Прочит", "Резултати", "Четци", "Архив").forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = { selectedTab.intValue = index }, text = { Text(title) })
            }
        }
        // All tabs share one scroll state from a single call site, so the scroll position carries
        // over when the tab changes.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // training is null when nothing is selected or when the selected id is no longer among
            // the loaded trainings.
            val training = trainings.find { it.id == selectedTrainingId }
            // Courses, runners and results need a selected training and show only the prompt
            // without one. Trainings, readout, readers and archive render either way, since the
            // when is the else branch of this if.
            if (training == null && tab in setOf(1, 2, 4)) Text("Първо избери тренировка.") else when (tab) {
                0 -> {
                    Heading("Активна тренировка: ${training?.title ?: "няма"}")
                    Field(readTrainingName(trainingName), { writeTrainingName(trainingName, it) }, "Име на тренировката")
                    Field(readTrainingDate(trainingDate), { writeTrainingDate(trainingDate, it) }, "Дата (ГГГГ-ММ-ДД)")
                    // Save is enabled only for a non-blank name and a date that
                    // EditorValidation.validIsoDate accepts.
                    Button(
                        onClick = { saveTraining(db, trainingEditId, trainingName, trainingDate, trainingId, message, tick) },
                        enabled = readTrainingName(trainingName).isNotBlank() && EditorValidation.validIsoDate(readTrainingDate(trainingDate)),
                    ) { Text(if (readTrainingEditId(trainingEditId) == 0L) "Запази" else "Запази промените") }
                    Text(readMessage(message))
                    // Writing 6 to the saveable tab state jumps to the archive tab.
                    OutlinedButton(onClick = { selectedTab.intValue = 6 }) { with(ArchiveAndRestoreLabel) { Label() } }
                    // A card click passes setAutomaticTraining together with the trainingId holder
                    // to selectTraining.
                    trainings.forEach { item ->
                        Card(onClick = { selectTraining(item, setAutomaticTraining, trainingId) }, modifier = Modifier.fillMaxWidth()) {
                            if (item.id == selectedTrainingId) Text("✔ избрана", Modifier.padding(start = 12.dp, top = 8.dp))
                            // TrainingCardContent is given the same editor holders that the form
                            // above reads and the same pendingTraining that drives the deletion
                            // dialog.
                            with(TrainingCardContent(item, db, setAutomaticTraining, message, tick, trainingEditId, trainingName, trainingDate, pendingTraining)) { Content() }
                        }
                    }
                }
                1 -> {
                    // The heading follows courseEditId: 0L is a new course and any other id is an
                    // edit.
                    Heading(if (readCourseEditId(courseEditId) == 0L) "Нов маршрут" else "Редакция на маршрут")
                    Field(readCourseName(courseName), { writeCourseName(courseName, it) }, "Име на маршрута")
                    Field(readCourseCodes(courseCodes), { writeCourseCodes(courseCodes, it) }, "КТ, напр. 31-32-33")
                    Row {
                        // For example, editing course 7 that has 3 results only sets
                        // confirmRecompute, and the save happens from the dialog. A new course (id
                        // 0L), or one with no results, is saved at once.
                        Button(onClick = {
                            // Changing a course that has results recomputes their statuses: ask first.
                            if (readCourseEditId(courseEditId) != 0L && db.courseResultCount(readCourseEditId(courseEditId)) > 0) confirmRecompute.value = true
                            else saveCourse(db, courseCodes, courseMessage, courseEditId, trainingId, courseName, tick)
                        }) { Text("Запази маршрута") }
                        // "Нов" hands the three course editor holders to resetEditor.
                        TextButton(onClick = { resetEditor(courseEditId, courseName, courseCodes) }) { Text("Нов") }
                    }
                    Text(readCourseMessage(courseMessage))
                    // The filter text is written straight into state with no other checks.
                    Field(readCourseFilter(courseFilter), { courseFilter.value = it }, "Търси маршрут")
                    // The match is a case-insensitive substring test on the trimmed filter. A
                    // blank filter matches every course, because any title contains the empty
                    // string.
                    val shown = courses.filter { it.title.contains(readCourseFilter(courseFilter).trim(), ignoreCase = true) }
                    (if (readCoursesExpanded(coursesExpanded)) shown else shown.take(5)).forEach { course ->
                        Card(Modifier.fillMaxWidth()) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) { Text(course.title, style = MaterialTheme.typography.titleMedium); Text(course.codes) }
                                // Edit copies the course's id, title and codes into the editor and
                                // clears the old message.
                                TextButton(onClick = {
                                    writeCourseEditId(courseEditId, course.id); writeCourseName(courseName, course.title)
                                    writeCourseCodes(courseCodes, course.codes); writeCourseMessage(courseMessage, "")
                                }) { with(EditLabel) { Label() } }
                                // This only stages the course for deletion. The dialog below
                                // checks its results before anything is deleted.
                                TextButton(onClick = { pendingCourse.value = course }) { with(DeleteCourseLabel) { Label() } }
                            }
                        }
                    }
                    // The toggle appears only when more than five courses match. For example, with
                    // 8 matches the first 5 are shown and the button reads "Покажи всички 8".
                    if (shown.size > 5) TextButton(onClick = { writeCoursesExpanded(coursesExpanded, !readCoursesExpanded(coursesExpanded)) }) {
                        Text(if (readCoursesExpanded(coursesExpanded)) "Покажи по-малко" else "Покажи всички ${shown.size}")
                    }
                }
                2 -> {
                    Heading(if (readRunnerEditId(runnerEditId) == 0L) "Нов участник" else "Промяна на участник")
                    Field(readRunnerName(runnerName), { writeRunnerName(runnerName, it) }, "Име")
                    Field(readRunnerClub(runnerClub), { writeRunnerClub(runnerClub, it) }, "Клуб")
                    // The Box anchors the dropdown menu to the course button.
                    Box {
                        OutlinedButton(onClick = { writeRunnersExpanded(runnersExpanded, true) }) {
                            // The label looks the stored id up among this training's courses and
                            // shows "избери" when the id is 0L or belongs to no course of the
                            // selected training.
                            Text("Маршрут: ${courses.find { it.id == readRunnerCourseId(runnerCourseId) }?.title ?: "избери"}")
                        }
                        // The menu lists only courses of the selected training, and picking one
                        // stores its id and closes the menu.
                        DropdownMenu(expanded = readRunnersExpanded(runnersExpanded), onDismissRequest = { writeRunnersExpanded(runnersExpanded, false) }) {
                            courses.forEach { course ->
                                DropdownMenuItem(text = { Text(course.title) }, onClick = { writeRunnerCourseId(runnerCourseId, course.id); writeRunnersExpanded(runnersExpanded, false) })
                            }
                        }
                    }
                    // The field reports each focus change to the caller through
                    // setRegistrationFieldFocus. Together with the LaunchedEffect on
                    // registrationRead, this lets a card read fill the SI number.
                    OutlinedTextField(
                        value = readRunnerSi(runnerSi), onValueChange = { writeRunnerSi(runnerSi, it) }, label = { Text("SI номер") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth().onFocusChanged { setRegistrationFieldFocus(it.isFocused) },
                    )
                    // The hint appears only while the caller reports the field as focused, not
                    // merely when tab 2 is shown.
                    if (registrationFieldFocused) Text("Постави SI-картата в четеца: номерът ще се попълни.", style = MaterialTheme.typography.bodySmall)
                    Row {
                        // saveRunner also gets the course list, the read-clearing callback and the
                        // focus manager besides the editor holders.
                        Button(onClick = {
                            saveRunner(db, runnerEditId, trainingId, runnerCourseId, runnerName, runnerClub, runnerSi, courses, clearRegistrationRead, focusManager, onRunnersExpanded, runnerMessage, tick)
                        }) { Text("Запази участника") }
                        TextButton(onClick = {
                            clearRunnerEditor(courses, clearRegistrationRead, focusManager, onRunnersExpanded, runnerEditId, runnerName, runnerClub, runnerCourseId, runnerSi)
                        }) { Text("Изчисти") }
                    }
                    Text(readRunnerMessage(runnerMessage))
                    // Every runner in the database is listed here, because the runners query is
                    // not filtered by training.
                    runners.forEach { runner ->
                        Card(Modifier.fillMaxWidth()) {
                            with(RunnerCardContent(runner, courses, runnerCourses, focusManager, setRegistrationFieldFocus, clearRegistrationRead, runnerName, runnerClub, runnerCourseId, runnerSi, runnerEditId, runnerMessage, pendingRunner)) { Content() }
                        }
                    }
                }
                3 -> {
                    // Automatic recording can be turned on only for a selected training that is
                    // not finished.
                    val enabled = training != null && !training.finished
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The box shows as checked only when it is enabled and the caller's
                        // automatic id equals the selection, so a finished training never shows as
                        // checked even if automaticTrainingId still points to it.
                        Checkbox(checked = enabled && automaticTrainingId == selectedTrainingId, onCheckedChange = { onTrainingChecked(setAutomaticTraining, enabled, trainingId, it) }, enabled = enabled)
                        Text("Автоматичен запис: ${training?.title ?: "избери активна тренировка"}")
                    }
                    // The automatic log comes from the caller and is shown one line per entry.
                    automaticLog.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    OutlinedButton(onClick = { selectedTab.intValue = 5 }) { with(GoToReaderBtLabel) { Label() } }
                    Text("Източник: $readoutSource")
                    // Until the caller supplies a card, only the placeholder line is shown.
                    if (lastCard == null) Text("Още няма прочетена карта.") else {
                        Heading("SI ${lastCard.number}")
                        // Start, finish and elapsed time are each optional on the card and show
                        // "—" when missing.
                        Text("Старт ${lastCard.start?.let { btClock(it.ms) } ?: "—"} · Финал ${lastCard.finish?.let { btClock(it.ms) } ?: "—"} · Време ${lastCard.elapsedMs?.let { btDuration(it) } ?: "—"}")
                        val splits = ReadoutLogic.splits(lastCard)
                        SplitRows(splits)
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            // A runner is offered when the trimmed SI text equals the card number
                            // as a string. For example " 123 " matches card 123, but "0123" does
                            // not.
                            runners.filter { it.si.trim() == lastCard.number.toString() }.forEach { runner ->
                                FilterChip(readRunnerId(readoutRunnerId) == runner.id, { onRunnerSelected(runner, runnerCourses, courses, readoutRunnerId, readoutCourseId) }, { Text(runner.name) })
                            }
                        }
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            // Any course of the selected training can be picked for the read,
                            // whatever the runner's registered course is.
                            courses.forEach { course -> FilterChip(readCourseId(readoutCourseId) == course.id, { writeCourseId(readoutCourseId, course.id) }, { Text(course.title) }) }
                        }
                        val course = courses.find { it.id == readCourseId(readoutCourseId) }
                        // status stays null until a course is picked. It is then computed from the
                        // course's codes and the card's punched codes in punch order.
                        val status = course?.let { ResultLogic.status(ResultLogic.codes(it.codes), lastCard.controls.map { punch -> punch.code }) }
                        Text("Статус: ${status ?: "избери маршрут"}")
                        // Saving needs a training, a runner id above 0, a picked course and at
                        // least one split, and the picks reset whenever lastCard changes.
                        Button(
                            onClick = { saveBleRead(db, lastCard, status, readoutSource, ReadoutLogic.durationSeconds(lastCard), trainingId, readoutRunnerId, readoutCourseId, resultText, savedReadCount) },
                            enabled = training != null && readRunnerId(readoutRunnerId) > 0 && course != null && splits.isNotEmpty(),
                        ) { with(ConfirmAndSaveResultLabel) { Label() } }
                        Text(readResultText(resultText))
                        // This counter is the same state that forces the results list to reload.
                        Text("Записани от този екран: ${readTick(savedReadCount)}")
                    }
                }
                4 -> {
                    Heading("Тестов резултат")
                    // Chips cover every runner, and selectRunnerForResult gets the runner-course
                    // links and courses along with both id holders.
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        runners.forEach { runner ->
                            FilterChip(readRunnerIdForResult(runnerIdForResult) == runner.id, { selectRunnerForResult(runner, runnerCourses, courses, runnerIdForResult, resultCourseId) }, { Text(runner.name) })
                        }
                    }
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        // A course chip writes only resultCourseId.
                        courses.forEach { course -> FilterChip(readResultCourseId(resultCourseId) == course.id, { writeCourseId(resultCourseId, course.id) }, { Text(course.title) }) }
                    }
                    // The label asks for minutes:seconds, and the save button below is enabled
                    // only when parseTime accepts the text.
                    Field(readResultTime(resultTime), { resultTime.value = it }, "Време (м:сс)")
                    Field(readResultCodes(resultCodes), { resultCodes.value = it }, "Пробити КТ")
                    Button(
                        onClick = { saveResult(courses, db, resultCourseId, resultTime, resultCodes, trainingId, runnerIdForResult, resultMessage, tick) },
                        // saveResult catches nothing: it needs a runner, a course of this training and a valid time.
                        enabled = readRunnerIdForResult(runnerIdForResult) > 0 && courses.any { it.id == readResultCourseId(resultCourseId) } && parseTime(readResultTime(resultTime)) != null,
                    ) { with(SaveTestResultLabel) { Label() } }
                    Text(readResultMessage(resultMessage))
                    Row {
                        // The two chips are exclusive views over the same results: the ranking
                        // when resultsExpanded is false, and every attempt when it is true.
                        FilterChip(!readResultsExpanded(resultsExpanded), { writeResultsExpanded(resultsExpanded, false) }, { Text("Класиране") })
                        FilterChip(readResultsExpanded(resultsExpanded), { writeResultsExpanded(resultsExpanded, true) }, { Text("Всички опити") })
                    }
                    // Ranking: each runner's best OK time per course, by course, then time, then id.
                    val shown = if (readResultsExpanded(resultsExpanded)) results
                        else results.filter { it.status == "OK" }.groupBy { it.runnerId to it.courseId }.values.map { it.minWith(BySecondsComparator()) }
                            .sortedWith(ThenByIdComparator(ThenBySecondsComparator(ByCourseIdComparator())))
                    // Every shown result gets a card. The runner name falls back to "#id" and the
                    // course to "—" when their rows are not loaded.
                    shown.forEach { result ->
                        val course = courses.find { it.id == result.courseId }
                        // A card click passes the result and the selection holder to
                        // toggleResultSelection.
                        Card(onClick = { toggleResultSelection(result, resultSelection) }, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(12.dp)) {
                                Text("${runners.find { it.id == result.runnerId }?.name ?: "#${result.runnerId}"} · ${course?.title ?: "—"} · ${result.status} · ${ResultLogic.time(result.seconds)}")
                                // Details are drawn only for the card whose id equals
                                // resultSelection.
                                if (readResultSelection(resultSelection) == result.id) {
                                    SplitRows(ReadoutLogic.parseSplits(result.splits))
                                    // Personal best, valid laps and leader time are computed from
                                    // the results already loaded for the selected training, not
                                    // from a new query.
                                    val best = ChildrenTrainingAnalysis.personalBest(results, result.runnerId, result.courseId)
                                    Text("Личен рекорд: ${best?.let { ResultLogic.time(it) } ?: "—"} · валидни обиколки: ${ChildrenTrainingAnalysis.validLaps(results, result.runnerId, result.courseId).size}")
                                    Text("Водач: ${ChildrenTrainingAnalysis.leaderTime(results, result.courseId)?.let { ResultLogic.time(it) } ?: "—"}")
                                    // historicalBest is given the course's code string, not its
                                    // id, and each returned entry becomes one line of date,
                                    // training, best time and lap count.
                                    course?.let { db.historicalBest(result.runnerId, it.codes) }?.forEach { progress ->
                                        Text("${progress.date} ${progress.trainingTitle}: ${ResultLogic.time(progress.bestSeconds)} · ${progress.laps} оп.")
                                    }
                                    Row {
                                        // The two compare buttons store this result's id in slot 1
                                        // or slot 2, and the comparison appears below once both
                                        // slots match loaded results.
                                        TextButton(onClick = { resultsFirstId.longValue = result.id }) { Text("Сравни 1") }
                                        TextButton(onClick = { resultsSecondId.longValue = result.id }) { Text("Сравни 2") }
                                        // This only stages the result, and the dialog at the end
                                        // asks before deleting it.
                                        TextButton(onClick = { markResultForDeletion(result, pendingResult) }) { with(DeleteResultLabel) { Label() } }
                                    }
                                }
                            }
                        }
                    }
                    // If a compared result is deleted, or the training changes, the lookup returns
                    // null and the comparison is hidden.
                    val first = results.find { it.id == readResultsFirstId(resultsFirstId) }
                    val second = results.find { it.id == readResultsSecondId(resultsSecondId) }
                    if (first != null && second != null) {
                        Heading("Сравнение №${first.id} → №${second.id}")
                        // A null from splitDeltas shows "Отсечките не са сравними.". Deltas are
                        // divided by 1000.0 to give seconds: 2500 prints "+2.5 с" and -1500 prints
                        // "-1.5 с", where the minus comes from the number itself.
                        ChildrenTrainingAnalysis.splitDeltas(ReadoutLogic.parseSplits(first.splits), ReadoutLogic.parseSplits(second.splits))?.forEach { (code, delta) ->
                            Text("${if (code == "FINISH") "Финал" else "КТ $code"}: ${if (delta > 0) "+" else ""}${delta / 1000.0} с")
                        } ?: Text("Отсечките не са сравними.")
                    }
                }
                5 -> {
                    // The reader tab only shows the caller's BLE status, diagnostic and health
                    // strings.
                    Text(btHealth, style = MaterialTheme.typography.bodySmall)
                    // The scan button passes true to scanBt, while the outline button passes false
                    // for the all-devices diagnostic scan.
                    Button(onClick = { scanBt(true) }) { with(SearchReaderBtLabel) { Label() } }
                    OutlinedButton(onClick = { scanBt(false) }) { Text("Диагностика: всички BLE устройства") }
                    Text(btStatus); Text(btDiagnostics, style = MaterialTheme.typography.bodySmall)
                    // Each discovered (name, address) pair gets its own button that passes the
                    // address to bt.connect.
                    btDevices.forEach { (name, address) -> OutlinedButton(onClick = { bt.connect(address) }) { ConnectDeviceLabel(name, address) } }
                    TextButton(onClick = { bt.disconnect() }) { Text("Скачай") }
                    Heading("BSM8 USB")
                    Text(usbStatus)
                    Row {
                        Button(onClick = connectUsb) { Text("Свържи USB") }
                        OutlinedButton(onClick = disconnectUsb) { Text("Разкачи") }
                        // The USB report is built only on click, as the diagnostic summary
                        // followed by each device entry and separated by blank lines. It stays on
                        // screen until the next click.
                        TextButton(onClick = { usbReport.value = (listOf(usb.diagnosticSummary()) + usb.devices()).joinToString("\n\n") }) { Text("Провери USB") }
                    }
                    Text(usbReport.value, style = MaterialTheme.typography.bodySmall)
                }
                else -> {
                    Heading("Архив на тренировките")
                    Button(onClick = exportArchive) { Text("Създай архив") }
                    OutlinedButton(onClick = importArchive) { Text("Възстанови от архив") }
                    Text(backupMessage)
                    // The read count and the five latest entries are fetched again only when
                    // safetyRevision changes.
                    Heading("Защитен журнал: ${remember(safetyRevision) { safety.totalReads() }} прочита")
                    remember(safetyRevision) { safety.latest(5) }.forEach { Text("SI ${it.si} · ${it.source} · ${it.mode}", style = MaterialTheme.typography.bodySmall) }
                    Button(onClick = exportSafetyArchive) { Text("Архивирай журнала") }
                    OutlinedButton(onClick = importSafetyRecovery) { Text("Възстанови журнала") }
                    Heading("Пълен архив на телефона")
                    Button(onClick = exportFullPhoneArchive) { Text("Създай пълен архив") }
                    OutlinedButton(onClick = importFullPhoneArchive) { Text("Внеси пълен архив") }
                    Text(safetyMessage)
                }
            }
        }
    }

    // The usage count is read from the database on each composition while the dialog is open. For
    // example, 0 courses and 0 results give 0 and enable deletion, while any course or result
    // disables the confirm button.
    pendingTraining.value?.let { item ->
        val used = db.trainingCourseCount(item.id) + db.trainingResultCount(item.id)
        AlertDialog(
            onDismissRequest = { pendingTraining.value = null },
            title = { Text("Изтриване на ${item.title}") },
            text = { Text(if (used == 0) "Тренировката е празна и ще бъде изтрита." else "Тренировката има маршрути или резултати и не може да се изтрие.") },
            confirmButton = {
                TextButton(enabled = used == 0, onClick = {
                    if (db.deleteTrainingIfUnused(item.id)) {
                        // After a successful delete, the selection and the automatic training are
                        // cleared if they pointed at the deleted training, and tick is raised to
                        // reload the lists. The dialog closes whether or not the delete succeeded.
                        if (selectedTrainingId == item.id) writeTrainingId(trainingId, 0L)
                        if (automaticTrainingId == item.id) setAutomaticTraining(0L)
                        writeCount(tick, readTick(tick) + 1)
                    }
                    pendingTraining.value = null
                }) { with(DeleteLabel) { Label() } }
            },
            dismissButton = { TextButton(onClick = { pendingTraining.value = null }) { with(CancelLabel) { Label() } } },
        )
    }
    // The course dialog follows the same pattern and shows the result count when deletion is
    // refused.
    readPendingCourse(pendingCourse)?.let { course ->
        val used = db.courseResultCount(course.id)
        AlertDialog(
            onDismissRequest = { pendingCourse.value = null },
            title = { Text("Изтриване на ${course.title}") },
            text = { Text(if (used == 0) "Маршрутът няма резултати и ще бъде изтрит." else "Маршрутът има $used резултата и не може да се изтрие.") },
            confirmButton = {
                TextButton(enabled = used == 0, onClick = {
                    if (db.deleteCourseIfUnused(course.id)) writeCount(tick, readTick(tick) + 1)
                    pendingCourse.value = null
                }) { with(DeleteCourseLabel) { Label() } }
            },
            dismissButton = { TextButton(onClick = { pendingCourse.value = null }) { with(CancelLabel) { Label() } } },
        )
    }
    // The runner dialog is the same, counting the runner's results across all trainings.
    readPendingRunner(pendingRunner)?.let { runner ->
        val used = db.runnerResultCount(runner.id)
        AlertDialog(
            onDismissRequest = { pendingRunner.value = null },
            title = { Text("Изтриване на ${runner.name}") },
            text = { Text(if (used == 0) "Участникът няма резултати и ще бъде изтрит." else "Участникът има $used резултата и не може да се изтрие.") },
            confirmButton = {
                TextButton(enabled = used == 0, onClick = {
                    if (db.deleteRunnerIfUnused(runner.id)) writeCount(tick, readTick(tick) + 1)
                    pendingRunner.value = null
                }) { with(DeleteLabel) { Label() } }
            },
            dismissButton = { TextButton(onClick = { pendingRunner.value = null }) { with(CancelLabel) { Label() } } },
        )
    }
    // The result dialog has no usage check, so its confirm button is always enabled.
    readPendingResult(pendingResult)?.let { result ->
        AlertDialog(
            onDismissRequest = { pendingResult.value = null },
            title = { Text("Изтриване на резултат №${result.id}") },
            text = { Text("${result.status} · ${ResultLogic.time(result.seconds)}") },
            confirmButton = {
                TextButton(onClick = {
                    if (db.deleteResult(result.id)) writeCount(tick, readTick(tick) + 1)
                    pendingResult.value = null
                }) { with(DeleteResultLabel) { Label() } }
            },
            dismissButton = { TextButton(onClick = { pendingResult.value = null }) { with(CancelLabel) { Label() } } },
        )
    }
    // Confirming clears the flag and then saves with the current editor holders. Cancel leaves the
    // editor as it was and saves nothing.
    if (confirmRecompute.value) AlertDialog(
        onDismissRequest = { confirmRecompute.value = false },
        title = { Text("Маршрутът има резултати") },
        text = { Text("Статусите на записаните резултати ще бъдат преизчислени по новите КТ.") },
        confirmButton = {
            TextButton(onClick = {
                confirmRecompute.value = false
                saveCourse(db, courseCodes, courseMessage, courseEditId, trainingId, courseName, tick)
            }) { with(ConfirmSaveLabel) { Label() } }
        },
        dismissButton = { TextButton(onClick = { confirmRecompute.value = false }) { with(CancelLabel) { Label() } } },
    )
}
