package eu.belritec.sitraining

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

@Composable fun CloudScreen(controller: CloudController, onBack: () -> Unit, direct: CloudPage) {
    var page by remember { mutableStateOf(CloudPage.LOGIN) }
    // Long.MIN_VALUE marks "no event". The ids in shownSnapshotId and currentSnapshotId are
    // compared against snapshot event ids.
    var shownSnapshotId by remember { mutableLongStateOf(Long.MIN_VALUE) }
    var currentSnapshotId by remember { mutableLongStateOf(Long.MIN_VALUE) }
    var liveOpenHandled by remember { mutableStateOf(false) }
    var articleAuto by remember { mutableStateOf("") }
    var resetName by remember { mutableStateOf("") }
    var resetTermKnown by remember { mutableStateOf(false) }
    var resetRefresh by remember { mutableIntStateOf(0) }

    // This runs for as long as CloudScreen is composed. Each pass reads the current page, so
    // polling happens every 3 seconds only while MAIN is showing. Other pages fetch through their
    // own callbacks or the Refresh button.
    LaunchedEffect(Unit) { while (true) { kotlinx.coroutines.delay(3000); if (page == CloudPage.MAIN) controller.poll() } }

    fun logoutAndRefreshStartsIfNeeded() {
        // Both values are read before controller.logout(). If there is no snapshot, null never
        // equals a Long, so moved is true.
        val moved = controller.snapshot?.event?.id != shownSnapshotId && controller.snapshot?.event?.id != currentSnapshotId
        val ended = controller.isEventFinished(shownSnapshotId)
        controller.logout()
        page = CloudPage.LOGIN
        // The public starts list is reloaded only when the event has changed or finished. It is
        // loaded from the archive only in the finished case.
        if (moved || ended) controller.refreshPublicStartsList(archive = ended)
    }

	    fun testListener(elevenTapInstalled: Boolean) {
	        val snapshot = controller.snapshot
	        // No receipt is sent without a snapshot or once the active event is finished.
	        if (snapshot == null || controller.isEventFinished(controller.activeId)) return
	        controller.sendReceipt(if (elevenTapInstalled) "ELEVENTAP" else "STARTLISTENER")
	    }

    ScreenFrame(stringResource(R.string.cloud_title)) {
        Text(stringResource(R.string.cloud_where))
        // The chip is display only. Its onClick does nothing, and it is enabled only for admins or
        // when an auth token is set.
        AssistChip(onClick = {}, enabled = controller.isAdmin || controller.authToken.isNotBlank(), label = { Text(controller.selectionName) })
        Text(stringResource(R.string.cloud_connected_source, controller.sourceLabel), fontFamily = FontFamily.Monospace)
        Text(controller.status, color = MaterialTheme.colorScheme.primary)
        when (page) {
            CloudPage.LOGIN -> CloudLogin(
                controller,
                onMain = {
                    if (direct == CloudPage.LIVE) {
                        // For a direct LIVE entry, this records which event was loaded at login.
                        // logoutAndRefreshStartsIfNeeded later uses it to detect a move.
                        currentSnapshotId = controller.snapshot?.event?.id ?: Long.MIN_VALUE
                    }
                    controller.sendReceipt("LOGIN")
                    page = if (direct == CloudPage.LIVE) CloudPage.LIVE else CloudPage.MAIN
                },
                onMyStarts = {
                    resetTermKnown = false
                    page = CloudPage.MY_STARTS
                },
                onArticle = { articleAuto = "list"; page = CloudPage.ARTICLE },
                onResetRules = { articleAuto = "resetAssistant"; page = CloudPage.ARTICLE },
                onResetName = {
                    resetTermKnown = false
                    page = CloudPage.RESET_TERM
                },
                onBack = onBack)
            CloudPage.MAIN -> {
                LaunchedEffect(direct, controller.activeId, controller.snapshot?.event?.id) {
                    // Auto-opening LIVE happens at most once per screen, through liveOpenHandled.
                    // It needs a positive activeId whose event is the loaded snapshot. The keys
                    // re-run this check when either id changes after a poll.
                    if (direct == CloudPage.LIVE && !liveOpenHandled && controller.activeId > 0L && controller.snapshot?.event?.id == controller.activeId) {
                        page = CloudPage.LIVE
                        liveOpenHandled = true
                        shownSnapshotId = controller.snapshot?.event?.id ?: Long.MIN_VALUE
                    }
                }
                // This keeps shownSnapshotId equal to the latest polled event. A null snapshot
                // leaves the last value in place.
                LaunchedEffect(controller.snapshot?.event?.id) { controller.snapshot?.event?.id?.let { shownSnapshotId = it } }
                CloudMainLive(controller, {
                    // LIVE opens only for a loaded snapshot whose active event is not finished.
                    if (controller.snapshot != null && !controller.isEventFinished(controller.activeId)) { shownSnapshotId = controller.snapshot!!.event.id; page = CloudPage.LIVE }
                })

                if (controller.canTestListener()) OutlinedButton({ testListener(false) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.cloud_test_start_listener)) }
                // Before leaving MAIN, shownSnapshotId is reset to the id captured at login.
                if (controller.canChangeTraining()) OutlinedButton({ shownSnapshotId = currentSnapshotId; page = CloudPage.ACTIVE }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.cloud_active_training)) }
                if (controller.canManageCompetitions()) {
                    OutlinedButton({ shownSnapshotId = currentSnapshotId; page = CloudPage.ADMIN }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.cloud_admin)) }
                    if (controller.isMain) OutlinedButton({ controller.logoutAndReturnAdmin(onBack) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.cloud_return_admin, controller.adminReturnName)) }
		            }
	            OutlinedButton({ controller.sendReceipt("REFRESH"); controller.poll() }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.cloud_refresh)) }

                OutlinedButton({
                    articleAuto = ""
                    page = CloudPage.ARTICLE
                }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.cloud_rules_button)) }
	            OutlinedButton({
	                logoutAndRefreshStartsIfNeeded()
	            }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.cloud_logout)) }
            }
            CloudPage.LIVE -> {
                // Minimizing returns to MAIN. If the snapshot has vanished, the last shown id is
                // kept.
                CloudMainLive(controller) { shownSnapshotId = controller.snapshot?.event?.id ?: shownSnapshotId; page = CloudPage.MAIN }
            }
            CloudPage.ACTIVE -> CloudActive(controller, onBack = { logoutAndRefreshStartsIfNeeded() }, onMain = { page = CloudPage.MAIN })
            CloudPage.MY_STARTS -> CloudMyStarts(controller, onBack = { page = CloudPage.LOGIN }, onLogout = { logoutAndRefreshStartsIfNeeded() }, onResetName = { page = CloudPage.RESET_TERM }, onResetDiscipline = { articleAuto = "resetAssistant"; page = CloudPage.ARTICLE }, onRules = { articleAuto = ""; page = CloudPage.ARTICLE })
            // Back goes to MAIN or LOGIN depending on login state, because ARTICLE is reachable
            // from both.
            CloudPage.ARTICLE -> CloudArticle(controller, onBack = { page = if (controller.isLoggedIn) CloudPage.MAIN else CloudPage.LOGIN }, autoStart = articleAuto)
            CloudPage.RESET_TERM -> CloudResetTerm(
                controller = controller,
                openResultId = resetName,
                refreshKey = resetRefresh,
                econtFullName = resetTermKnown,
                onEcontNone = { resetTermKnown = true },
                onEcontLoaded = { resetTermKnown = true },
                onOpen = { resetName = it; page = CloudPage.RESET_RESULT },
                onBack = { page = CloudPage.LOGIN },
                onLogout = { logoutAndRefreshStartsIfNeeded() }
            )
            // Bumping resetRefresh changes refreshKey, which signals CloudResetTerm to reload when
            // it is shown again.
            CloudPage.RESET_RESULT -> CloudResetResult(controller, resetName, onBack = { page = CloudPage.RESET_TERM; resetRefresh++ }, onRefresh = controller::poll)
            CloudPage.RECEIPTS -> CloudReceipts(controller, onBack = { page = CloudPage.ADMIN })
            CloudPage.ADMIN -> {
                CloudAdmin(
                    controller = controller,
                    onBack = { shownSnapshotId = currentSnapshotId; page = if (controller.isLoggedIn) CloudPage.MAIN else CloudPage.LOGIN },
                    onLogout = onBack,
                    onReceipts = { page = CloudPage.RECEIPTS },
                    onMyStarts = { page = CloudPage.MY_STARTS },
                    onArticle = { page = CloudPage.ARTICLE }
                )
            }
        }
    }
}

@Composable private fun ScreenFrame(title: String, content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        content()
    }

// Live view of the active training: header, course filter chips and per-course result lists.
@Composable
private fun CloudMainLive(controller: CloudController, onClick: () -> Unit) {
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
            TextButton(onClick) { Text(stringResource(R.string.cloud_minimize)) }
        }
        Text(
            "Данни от избраната тренировка в основния екран. Обновяване на 3 секунди от телефона, без автоматично изпращане към сайта.",
            style = MaterialTheme.typography.bodySmall
        )
        val snapshot = controller.snapshot
        // Results are shown only when the snapshot is the active event (id > 0) and that event is
        // not finished.
        if (snapshot == null || controller.activeId <= 0L || snapshot.event.id != controller.activeId || controller.isEventFinished(controller.activeId)) {
            Text("Няма активна избрана тренировка. Отвори „Подготовка → Тренировки“ и избери активна тренировка.")
        } else {
            Text(snapshot.event.name + " · " + snapshot.event.date, style = MaterialTheme.typography.titleMedium)
            // These counts cover every result, including repeat reads by the same participant that
            // the course lists collapse below.
            Text("Резултати: " + snapshot.results.size + " · успешни: " + snapshot.results.count { it.status == "OK" })
            // 0 means all courses are shown
            var selectedCourseId by rememberSaveable(snapshot.event.id) { mutableLongStateOf(0L) }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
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
            // With 0 selected every course is listed. Otherwise only the course with the chosen id
            // is listed.
            snapshot.courses.filter { selectedCourseId == 0L || it.id == selectedCourseId }.forEach { course ->
                Text(course.name, style = MaterialTheme.typography.titleMedium)
                val rows = snapshot.results.filter { it.courseId == course.id }
                if (rows.isEmpty()) {
                    Text("Няма прочити за този маршрут.")
                } else {
                    // A course format of "score" switches ranking and display to points.
                    val points = course.format == "score"
                    // Rows are ordered OK first, then for score courses highest score first, then
                    // shortest duration, with id as the final tiebreak. A missing score counts as
                    // 0. For example, scores 30 and 25 give keys -30 and -25, so 30 ranks first.
                    // groupBy keeps this order within each group, so first() is each participant's
                    // best row.
                    val sortedRows = rows.sortedWith(compareBy<CloudResult>({ if (it.status == "OK") 0 else 1 }, { if (points) -((it.scoreTotal ?: 0)) else 0 }, { it.durationMs }, { it.id }))
                    // keep only the best result per participant (or per result when no participant is set)
                    val shown = sortedRows.groupBy { row -> if (row.participantId > 0L) "p" + row.participantId else "r" + row.id }
                        .values
                        .map { it.first() }
                        .sortedWith(compareBy({ if (it.status == "OK") 0 else 1 }, { if (points) -((it.scoreTotal ?: 0)) else 0 }, { it.durationMs }, { it.id }))
                    // The leader is the first OK row after deduplication. With no OK row, leadMs
                    // is 0, which suppresses all gap suffixes.
                    val leadMs = shown.firstOrNull { it.status == "OK" }?.durationMs ?: 0L
                    // At most 60 rows are listed per course.
                    shown.take(60).forEachIndexed { index, row ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            // Non-OK rows always sort after OK rows, so OK places run 1, 2, 3…
                            // without gaps. The others show a dash.
                            val place = if (row.status == "OK") (index + 1).toString() + "." else "—"
                            Text(place + " " + row.name, Modifier.weight(1f))
                            // The gap is shown only on time courses, for rows slower than the
                            // leader. For example, with a lead of 1 500 000 ms and a row of 1 620
                            // 000 ms, CloudController.time is given 120 000 ms.
                            val result = if (row.status != "OK") row.status else {
                                val time = CloudController.time(row.durationMs)
                                if (points) ((row.scoreTotal ?: 0).toString() + " т. · " + time)
                                else time + if (leadMs > 0L && row.durationMs > leadMs) " · +" + CloudController.time(row.durationMs - leadMs) else ""
                            }
                            Text(result)
                        }
                    }
                }
            }
        }
    }
}
