/*
 * Draws the app's main Compose content, showing either the legacy training Screen or the
 * CloudScreen depending on an observable flag held by the activity. All state comes from the
 * activity's state holders, and all callbacks write back into that same activity, so both screens
 * share one USB, Bluetooth, printer and safety state. Each callback is wrapped in
 * remember(activity), which keeps the same lambda or action object across recompositions while the
 * activity instance stays the same.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own; every value Content shows is read from the activity on each
 * composition.
 */
internal class MainActivityContent(private val activity: MainActivity) {
    @Composable
    fun Content() {
        // Reading showLegacy.value here makes the whole block recompose when it changes, so
        // flipping the flag from either screen's callback swaps which screen is shown.
        if (activity.showLegacy.value) {
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                // Leaves the legacy screen and drops the running automatic training.
                val closeLegacy = remember(activity) {
                    {
                        activity.showLegacy.value = false
                        activity.automaticTrainingId.longValue = 0L
                    }
                }
                OutlinedButton(
                    onClick = closeLegacy,
                    modifier = Modifier.padding(8.dp),
                ) { with(BackToSiteLabel) { Label() } }
                // Arguments are positional, so their order must match Screen's parameter list
                // exactly; reading each .value here is what makes Screen recompose when that state
                // changes.
                Screen(
                    activity.legacyStartTab.intValue,
                    activity.db,
                    activity.usb,
                    activity.bt,
                    activity.btStatus.value,
                    activity.btDiagnostics.value,
                    activity.btHealth.value,
                    activity.btDevices,
                    activity.lastCard.value,
                    activity.readoutSource.value,
                    activity.usbStatus.value,
                    remember(activity) {
                        ScanBtAction(activity)
                    },
                    remember(activity) {
                        {
                        // The string returned by connect() becomes the USB status text shown on
                        // screen.
                        activity.usbStatus.value = activity.usb.connect()
                        }
                    },
                    remember(activity) {
                        {
                        // Status is set to a fixed text after disconnect() rather than taken from
                        // the USB object.
                        activity.usb.disconnect(); activity.usbStatus.value = "USB разкачена"
                        }
                    },
                    activity.registrationFieldFocused.value,
                    activity.registrationRead.value,
                    remember(activity) {
                        SetRegistrationFieldFocusAction(activity)
                    },
                    remember(activity) {
                        ClearRegistrationReadAction(activity)
                    },
                    activity.databaseRevision.intValue,
                    activity.backupMessage.value,
                    remember(activity) {
                        ExportArchiveAction(activity)
                    },
                    remember(activity) {
                        ImportArchiveAction(activity)
                    },
                    activity.automaticTrainingId.longValue,
                    remember(activity) {
                        SetAutomaticTrainingAction(activity)
                    },
                    activity.automaticLog.toList(),
                    activity.safety,
                    activity.safetyRevision.intValue,
                    activity.safetyMessage.value,
                    remember(activity) {
                        ExportSafetyArchiveAction(activity)
                    },
                    remember(activity) {
                        ExportFullPhoneArchiveAction(activity)
                    },
                    remember(activity) {
                        ImportSafetyRecoveryAction(activity)
                    },
                    remember(activity) {
                        ImportFullPhoneArchiveAction(activity)
                    },
                )
            }
        } else {
            // Only the first argument uses this local; the callback that switches to the legacy
            // screen reads activity.cloud again when it runs.
            val cloud = activity.cloud
            CloudScreen(
                cloud,
                activity.bt,
                activity.usb,
                activity.btStatus.value,
                activity.usbStatus.value,
                activity.btDevices,
                remember(activity) {
                    CloudScanBtAction(activity)
                },
                remember(activity) {
                    {
                    // Writes the same usbStatus state as the legacy screen's connect callback, so
                    // the status carries over when switching screens.
                    activity.usbStatus.value = activity.usb.connect()
                    }
                },
                remember(activity) {
                    {
                    activity.usb.disconnect(); activity.usbStatus.value = "USB разкачена"
                    }
                },
                // Switches to the legacy screen with automatic readout turned off.
                remember(activity) {
                    { activity.cloud.changeAutoReadout(false); activity.legacyStartTab.intValue = 0; activity.showLegacy.value = true }
                },
                activity.printer,
                activity.printerStatus.value,
                activity.freeLastCard.value,
                activity.freeLastReceipt.value,
                activity.freeReadCount.intValue,
                activity.freeReadMessage.value,
                activity.freePrintAutomatically.value,
                remember(activity) {
                    {
                    // The callback gets the new Boolean and stores it directly, so the value
                    // passed to CloudScreen above reflects it on the next recomposition.
                    activity.freePrintAutomatically.value = it
                    }
                },
                remember(activity) {
                    SetFreePrintScreenVisibleAction(activity)
                },
                activity.safety,
                activity.safetyRevision.intValue,
                activity.safetyMessage.value,
                remember(activity) {
                    CloudExportSafetyArchiveAction(activity)
                },
                remember(activity) {
                    CloudExportFullPhoneArchiveAction(activity)
                },
                remember(activity) {
                    CloudImportSafetyRecoveryAction(activity)
                },
                remember(activity) {
                    CloudImportFullPhoneArchiveAction(activity)
                },
            )
        }
    }
}
