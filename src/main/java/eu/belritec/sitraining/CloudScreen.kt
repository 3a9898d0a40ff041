/*
 * Builds the app's whole main screen and chooses what to show from a handful of saveable flags:
 * help, a free readout-and-print mode without an account, a login form, a live view, settings, or
 * three tabbed sections for preparation, readout and results. The cloud controller, readers,
 * printer and safety store come in from the caller and are only read or called here. All
 * navigation state is local to this composable. Two effects feed that state back to the
 * controllers: one polls live data every three seconds while the live view is open, and the other
 * recomputes registration capture, readout visibility and free-print activity whenever navigation
 * changes. The header buttons keep help, settings and live mutually exclusive, because opening any
 * one of them closes the other two.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Device state, status strings and free-readout values come in as parameters and are only
 * displayed. Every change goes back out through the lambdas, so this screen never writes reader,
 * printer or safety state directly except through the objects passed in.
 */
@Composable
fun CloudScreen(
    cloud: CloudController,
    bt: ReaderBt,
    usb: UsbReader,
    btStatus: String,
    usbStatus: String,
    btDevices: List<Pair<String, String>>,
    scanBt: (Boolean) -> Unit,
    connectUsb: () -> Unit,
    disconnectUsb: () -> Unit,
    openLegacy: () -> Unit,
    printer: SportidentPrinter,
    printerStatus: String,
    card: BtCard?,
    receipt: PrintReceipt?,
    freeReadCount: Int,
    freeReadMessage: String,
    freeAutoPrint: Boolean,
    setFreeAutoPrint: (Boolean) -> Unit,
    setFreePrintActive: (Boolean) -> Unit,
    safety: ReadoutSafetyStore,
    safetyRevision: Int,
    safetyMessage: String,
    exportSafetyArchive: () -> Unit,
    exportFullPhoneArchive: () -> Unit,
    importSafetyRecovery: () -> Unit,
    importFullPhoneArchive: () -> Unit
){
    // The login name survives configuration changes through rememberSaveable, but the password
    // uses plain remember, so it is not put into saved state and is emptied again after each login
    // attempt.
    var loginName by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // This index is also the TabRow's selectedTabIndex, and tab clicks store the tab position
    // here. For a tab click to reach a branch of the when below, each section constant has to
    // equal its tab's position.
    var section by rememberSaveable { mutableIntStateOf(TrainingNavigation.PREPARATION) }
    // Each section keeps its own sub-page index, so switching tabs and coming back restores the
    // page that was open.
    var preparationPage by rememberSaveable { mutableIntStateOf(0) }
    // Both the free-mode screen and the readout tab use this index: 0 shows the readout panel and
    // any other value shows the reader connections.
    var trainingPage by rememberSaveable { mutableIntStateOf(0) }
    var resultPage by rememberSaveable { mutableIntStateOf(0) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var showHelp by rememberSaveable { mutableStateOf(false) }
    var freeMode by rememberSaveable { mutableStateOf(false) }
    var showLive by rememberSaveable { mutableStateOf(false) }
    // One flag serves the preflight panel in settings and on the preparation page, so opening it
    // in one place leaves it open in the other.
    var showPreflight by rememberSaveable { mutableStateOf(false) }

    // Keyed on showLive and the active training id. Closing the live view cancels the loop.
    // Switching the active training while the view is open restarts the loop, which refreshes at
    // once instead of waiting out the current three-second delay.
    LaunchedEffect(showLive, cloud.activeId) {
        while (showLive) {
            // The refresh comes before the delay, so opening the live view fetches data
            // immediately, then again every 3000 ms.
            cloud.refreshLocalLive(); delay(3000)
        }
    }

    // Runs on first composition and again whenever any listed key changes. resultPage and
    // showPreflight are not keys, so changing them never recomputes these flags.
    LaunchedEffect(
        section,
        preparationPage,
        trainingPage,
        showSettings,
        showHelp,
        showLive,
        freeMode,
        cloud.signedIn
    ) {
        // The three overlay flags are folded into one blocking value that all three predicates
        // below receive, so an open help, settings or live view is treated the same way by each.
        val menuBlocks = TrainingNavigation.menuBlocksReadout(showSettings, showHelp, showLive)
        // The clear is issued on every rerun where registration is inactive, not only when it
        // turns off. For example, switching from results to readout calls it again.
        if (!TrainingNavigation.registrationActive(section, preparationPage, menuBlocks)) {
            cloud.clearRegistrationCapture()
        }
        // Visibility is pushed on every rerun, true or false. Unlike the free-print flag, it also
        // depends on whether the user is signed in.
        cloud.setReadoutVisible(
            TrainingNavigation.resultReadoutActive(
                section,
                trainingPage,
                menuBlocks,
                freeMode,
                cloud.signedIn
            )
        )
        // Reports to the caller whether the free print path should be live. The result depends
        // only on navigation and free mode, not on sign-in.
        setFreePrintActive(
            TrainingNavigation.freePrintActive(
                section,
                trainingPage,
                menuBlocks,
                freeMode
            )
        )
    }

    // safeDrawingPadding keeps the header and content clear of system bars and display cutouts.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 4.dp, end = 6.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.si_icon_foreground),
                contentDescription = "SI Training",
                modifier = Modifier.size(38.dp)
            )
            Spacer(Modifier.width(6.dp))
            // weight(1f) lets the title take the leftover width, pushing the buttons to the right
            // edge. A long title is cut rather than wrapped.
            Text(
                "SI Training",
                Modifier.weight(1f),
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )
            // Help toggles, and only when it turns on does it close settings and live. Closing
            // help leaves the other flags as they were.
            IconButton(onClick = {
                showHelp = !showHelp; if (showHelp) {
                    showSettings = false; showLive = false
                }
            }) {
                Icon(
                    Icons.Filled.HelpOutline,
                    if (showHelp) "Затвори помощта" else "Помощ"
                )
            }
            // Live and settings are offered only after sign-in, while help is always available. A
            // live click always closes help and settings, even when it is closing live itself.
            if (cloud.signedIn) {
                TextButton(onClick = {
                    showLive = !showLive; showHelp = false; showSettings = false
                }) { Text(if (showLive) "Назад" else "📊 Live") }
                IconButton(onClick = {
                    showSettings = !showSettings; if (showSettings) {
                        showHelp = false; showLive = false
                    }
                }) {
                    Icon(
                        Icons.Filled.Settings,
                        if (showSettings) "Назад" else "Настройки"
                    )
                }
            }
        }
        HorizontalDivider()
        // Only messages starting with the stop marker appear as an error banner here. Other safety
        // messages reach the user only through the child panels that receive safetyMessage.
        if (safetyMessage.startsWith("⛔")) {
            Text(
                safetyMessage,
                Modifier.fillMaxWidth().padding(12.dp),
                color = MaterialTheme.colorScheme.error
            )
        }
        // Branch order sets precedence: help covers everything, even the login form. Next comes
        // free mode without an account, then the login form, and finally the signed-in content.
        if (showHelp) {
            // The first argument picks the help topic, "print" in free mode and "start" otherwise.
            // The lambda closes help.
            TrainingHelpScreen(if (freeMode) "print" else "start") { showHelp = false }
        } else if (!cloud.signedIn && freeMode) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "Свободен прочит и печат",
                        style = MaterialTheme.typography.titleLarge
                    )
                    // Going back resets freeMode, the readout page and the section. The screen
                    // then falls through to the login form, and a later sign-in opens on the
                    // preparation tab.
                    TextButton(onClick = {
                        freeMode = false
                        trainingPage = 0
                        section = TrainingNavigation.PREPARATION
                    }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null
                        ); Spacer(Modifier.width(6.dp)); Text("Назад")
                    }
                }
                CloudSubMenu(
                    TrainingNavigation.readoutPages,
                    trainingPage
                ) {
                    trainingPage = it
                }
                if (trainingPage == 0) {
                    // The lambda argument jumps to page 1, the reader connections, so the readout
                    // panel can send the user there to connect a device.
                    CloudFreeReadout(
                        printer,
                        printerStatus,
                        card,
                        receipt,
                        freeReadCount,
                        freeReadMessage,
                        freeAutoPrint,
                        setFreeAutoPrint,
                        { trainingPage = 1 },
                        safety,
                        safetyRevision,
                        safetyMessage,
                        exportSafetyArchive,
                        exportFullPhoneArchive,
                        importSafetyRecovery,
                        importFullPhoneArchive
                    )
                } else CloudReaders(
                    bt,
                    usb,
                    btStatus,
                    usbStatus,
                    btDevices,
                    scanBt,
                    connectUsb,
                    disconnectUsb,
                    printer,
                    printerStatus,
                    safety
                )
            }
        } else if (!cloud.signedIn) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Spacer(Modifier.height(12.dp))
                Image(
                    painter = painterResource(R.drawable.si_icon_foreground),
                    contentDescription = null,
                    modifier = Modifier
                        .size(110.dp)
                        .align(Alignment.CenterHorizontally)
                )
                Text(
                    "SI Training",
                    Modifier.align(Alignment.CenterHorizontally),
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    "Ориентиране · Отчитане · Резултати",
                    Modifier.align(Alignment.CenterHorizontally),
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Вход с акаунт от portal.example",
                    style = MaterialTheme.typography.titleMedium
                )
                OutlinedTextField(
                    loginName,
                    { loginName = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Потребител / имейл") },
                    singleLine = true)
                OutlinedTextField(
                    password,
                    { password = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Парола") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                // Enabled only when no request is running and both fields hold non-blank text. The
                // password is cleared right after login is called, whatever the outcome.
                Button(
                    onClick = { cloud.login(loginName, password); password = "" },
                    Modifier.fillMaxWidth(),
                    enabled = !cloud.busy && loginName.isNotBlank() && password.isNotBlank()
                ) {
                    Text("Вход")
                }
                // Local mode needs no credentials and stays enabled even while the controller is
                // busy.
                Button(
                    onClick = { cloud.enterLocalMode() },
                    Modifier.fillMaxWidth()
                ) {
                    Text("Вход локално без акаунт")
                }
                // Sets freeMode with the readout section and page 0. Since the user is not signed
                // in, the free-mode branch above takes over on the next composition.
                OutlinedButton(
                    onClick = {
                        freeMode = true; section = TrainingNavigation.READOUT; trainingPage = 0
                    },
                    Modifier.fillMaxWidth()
                ) { Text("Свободен прочит и печат") }
                // Shows the controller's latest message under the login form, such as a login
                // outcome, whenever it is not blank.
                if (cloud.message.isNotBlank()) Text(
                    cloud.message,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else {
            if (showLive) {
                // The live view's exit callback closes it and jumps to the first results page, so
                // leaving live lands on the results tab.
                CloudMainLive(cloud) { showLive = false; section = TrainingNavigation.RESULTS; resultPage = 0 }
            } else {
                if (!showSettings) {
                    // The tab row is hidden while settings are open, so settings take the full
                    // content area.
                    TabRow(selectedTabIndex = section) {
                        TrainingNavigation.sections.forEachIndexed { i, title ->
                            Tab(
                                section == i,
                                { section = i },
                                text = { Text(title) })
                        }
                    }
                }
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    if (showSettings) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("Настройки", style = MaterialTheme.typography.titleLarge)
                            TextButton(
                                onClick = { showSettings = false },
                            ) {
                                Icon(
                                    Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = null
                                ); Spacer(Modifier.width(6.dp)); Text("Назад")
                            }
                        }
                        // Toggles the shared preflight flag, so the panel's open state carries
                        // over to the preparation page.
                        OutlinedButton(
                            onClick = { showPreflight = !showPreflight },
                            Modifier.fillMaxWidth()
                        ) {
                            Text(if (showPreflight) "Скрий проверката на оборудването" else "🧰 Проверка на оборудването")
                        }
                        // On completion the preflight panel leaves settings and opens the readout
                        // tab on page 1, the reader connections.
                        if (showPreflight) EquipmentPreflightPanel(
                            cloud,
                            bt,
                            usb,
                            printer,
                            btStatus,
                            usbStatus,
                            printerStatus
                        ) {
                            showSettings = false; section = TrainingNavigation.READOUT; trainingPage = 1
                        }
                        // printer.connected is read here during composition and passed as a plain
                        // Boolean, so settings see the value from this recomposition.
                        CloudDeviceSettings(
                            cloud,
                            openLegacy,
                            safety,
                            safetyRevision,
                            safetyMessage,
                            exportSafetyArchive,
                            exportFullPhoneArchive,
                            importSafetyRecovery,
                            importFullPhoneArchive,
                            btStatus,
                            usbStatus,
                            printer.connected,
                            printerStatus
                        )
                    } else {
                        // section must stay inside both TrainingNavigation.sections and
                        // TrainingNavigation.titles. It is only set from tab indices or the
                        // TrainingNavigation section constants.
                        Text(
                            TrainingNavigation.titles[section],
                            style = MaterialTheme.typography.titleLarge
                        )
                        when (section) {
                            TrainingNavigation.PREPARATION -> {
                                // Preparation page 0 shows the preflight toggle and the event
                                // list. Any other page first shows the active-training banner.
                                // With no snapshot loaded it asks the user to choose a training.
                                // Otherwise page 1 shows courses and every higher page shows
                                // participants.
                                CloudSubMenu(
                                    TrainingNavigation.preparationPages,
                                    preparationPage
                                ) { preparationPage = it }
                                if (preparationPage == 0) {
                                    OutlinedButton(
                                        onClick = { showPreflight = !showPreflight },
                                        Modifier.fillMaxWidth()
                                    ) {
                                        Text(
                                            if (showPreflight) "Скрий проверката"
                                            else "🧰 Проверка преди тренировка"
                                        )
                                    }
                                    if (showPreflight) EquipmentPreflightPanel(
                                        cloud,
                                        bt,
                                        usb,
                                        printer,
                                        btStatus,
                                        usbStatus,
                                        printerStatus
                                    ) {
                                        // Same destination as the settings preflight, but settings
                                        // is not involved here, so only the section and page
                                        // change.
                                        section = TrainingNavigation.READOUT; trainingPage = 1
                                    }
                                    CloudEvents(cloud)
                                } else {
                                    CloudActiveTraining(cloud) { preparationPage = 0 }
                                    // The chooser's callback returns to page 0, where the event
                                    // list lets the user pick a training.
                                    if (cloud.snapshot == null) CloudChooseTraining({ preparationPage = 0 })
                                    else if (preparationPage == 1) CloudCourses(cloud)
                                    else CloudParticipants(cloud)
                                }
                            }

                            TrainingNavigation.READOUT -> {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The chips switch freeMode inside the signed-in readout tab.
                                    // Because freeMode is an effect key, each switch also
                                    // recomputes readout visibility and free-print activity.
                                    FilterChip(
                                        !freeMode,
                                        {
                                            freeMode = false
                                        },
                                        label = { Text("Live") })
                                    FilterChip(
                                        freeMode,
                                        {
                                            freeMode = true
                                        },
                                        label = { Text("Свободен прочит") })
                                }
                                // The active-training banner appears only in live mode. Its
                                // callback sends the user to the first preparation page to pick or
                                // change a training.
                                if (!freeMode) {
                                    CloudActiveTraining(cloud) {
                                        section = TrainingNavigation.PREPARATION; preparationPage = 0
                                    }
                                }
                                CloudSubMenu(
                                    TrainingNavigation.readoutPages,
                                    trainingPage
                                ) {
                                    trainingPage = it
                                }
                                // Page 0 chooses between the offline free readout and the cloud
                                // readout by the chip state. Any other page shows the shared
                                // reader connections.
                                if (trainingPage == 0) {
                                    if (freeMode) {
                                        CloudFreeReadout(
                                            printer,
                                            printerStatus,
                                            card,
                                            receipt,
                                            freeReadCount,
                                            freeReadMessage,
                                            freeAutoPrint,
                                            setFreeAutoPrint,
                                            { trainingPage = 1 },
                                            safety,
                                            safetyRevision,
                                            safetyMessage,
                                            exportSafetyArchive,
                                            exportFullPhoneArchive,
                                            importSafetyRecovery,
                                            importFullPhoneArchive
                                        )
                                    } else {
                                        CloudReadout(
                                            cloud,
                                            printer,
                                            printerStatus,
                                            safety
                                        )
                                    }
                                } else CloudReaders(
                                    bt,
                                    usb,
                                    btStatus,
                                    usbStatus,
                                    btDevices,
                                    scanBt,
                                    connectUsb,
                                    disconnectUsb,
                                    printer,
                                    printerStatus,
                                    safety
                                )
                            }

                            TrainingNavigation.RESULTS -> {
                                // Results reuse the same banner and callback as readout. The
                                // result view needs a loaded snapshot, so without one only the
                                // banner and sub-menu are shown.
                                CloudActiveTraining(cloud) {
                                    section = TrainingNavigation.PREPARATION; preparationPage = 0
                                }; CloudSubMenu(
                                    TrainingNavigation.resultPages,
                                    resultPage
                                ) {
                                    resultPage = it
                                }; if (cloud.snapshot != null) CloudResults(
                                    cloud,
                                    printer,
                                    resultPage
                                )
                            }
                        }
                    }
                    // The progress bar and message sit at the bottom of the scrolling column. They
                    // appear under every signed-in section and under settings, but not in the live
                    // view.
                    if (cloud.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    if (cloud.message.isNotBlank()) Text(
                        cloud.message,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}
