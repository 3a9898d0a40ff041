/*
 * Shows a pre-training readiness card for the active event, the SI readers, the printer and the
 * phone's radios, and re-reads that state every three seconds. A tick counter is bumped by an
 * endless LaunchedEffect loop and by the refresh button, and each device read is remembered under
 * that tick, so every bump recomputes them. The cloud event lookup is not keyed by tick and is
 * recomputed on each recomposition. Each check renders as a PreflightStatusRow, and a combined
 * allReady verdict drives the summary line. The private helpers query Android system services and
 * return false on any exception.
 */
package eu.belritec.sitraining

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

@Composable
fun EquipmentPreflightPanel(
    cloud: CloudController,
    bt: ReaderBt,
    usb: UsbReader,
    printer: SportidentPrinter,
    btStatus: String,
    usbStatus: String,
    printerStatus: String,
    onOpenReaders: () -> Unit,
) {
    val context = LocalContext.current
    // The tick is the only key of the remember blocks below; the values they wrap are plain reads,
    // so without a changing key they would keep their first result.
    var tick by remember { mutableIntStateOf(0) }
    // Each tick change re-reads the equipment state below.
    LaunchedEffect(Unit) { while (true) { delay(3000); tick++ } }
    val bluetoothOn = remember(tick) { isBluetoothEnabledForPreflight(context) }
    val bluetoothPermission = remember(tick) { hasBtConnectPermissionForPreflight(context) }
    val wifi = remember(tick) { hasWifiForPreflight(context) }
    val readerBtReady = remember(tick) { bt.isReadyForCards() }
    val usbReady = remember(tick) { usb.isReady }
    val printerReady = remember(tick) { printer.connected }
    val unconfirmed = remember(tick) { printer.unconfirmedPrints }
    // With no event whose id equals activeId this is null, which makes eventReady false.
    val activeEvent = cloud.events.firstOrNull { it.id == cloud.activeId }
    val eventReady = activeEvent != null && !cloud.isEventFinished(activeEvent.id)
    // Either reader is enough: Reader BT ready with USB not ready still counts as ready.
    val readerReady = readerBtReady || usbReady
    val printRequired = printer.automatic
    // With automatic printing off, a disconnected printer does not block allReady, though its row
    // still shows "!".
    val printingReady = if (printRequired) printerReady else true
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Text("Проверка преди тренировка", style = MaterialTheme.typography.titleMedium)
            Text("Състоянието се обновява през 3 секунди. Не заменя тест с истинска SI карта и реална хартиена бележка.", style = MaterialTheme.typography.bodySmall)
            // eventReady being true implies activeEvent is non-null, so the !! here only runs in
            // that branch.
            PreflightStatusRow("Тренировка", eventReady, if (eventReady) "${activeEvent!!.name} · ${activeEvent.date}" else "Избери активна, неприключена тренировка")
            // A missing CONNECT permission is reported before the on/off state, and the row is ok
            // only with both.
            PreflightStatusRow("Bluetooth", bluetoothOn && bluetoothPermission, when { !bluetoothPermission -> "Липсва разрешение за Bluetooth CONNECT"; bluetoothOn -> "Включен · това не доказва връзка със станция"; else -> "Изключен" })
            // The reader, USB and printer status texts are cut to 105 characters to keep each row
            // short.
            PreflightStatusRow("Reader BT", readerBtReady, if (readerBtReady) "Готов за четене; тествай с SI карта" else "Няма потвърдена готовност · ${btStatus.take(105)}")
            PreflightStatusRow("BSM8-USB", usbReady, if (usbReady) "Четецът е готов; тествай с SI карта" else "Не е готов · ${usbStatus.take(105)}")
            PreflightStatusRow("SI четец — общо", readerReady, if (readerReady) "Поне един четец е готов" else "Свържи Reader BT или BSM8-USB")
            PreflightStatusRow("Принтер", printerReady, if (printerReady) "Bluetooth връзка има; провери печат на хартия" else "Не е свързан · ${printerStatus.take(105)}")
            // Only exactly zero is ok; a negative count is shown as unreadable, and for example 3
            // yields "3 бележки чакат проверка" with a "!".
            PreflightStatusRow("Непотвърдени бележки", unconfirmed == 0, when { unconfirmed < 0 -> "Броят не може да бъде прочетен — провери опашката"; unconfirmed == 0 -> "Няма чакащи за проверка"; else -> "$unconfirmed бележки чакат проверка; НЕ повтаряй автоматично" })
            PreflightStatusRow("Wi-Fi мрежа", wifi, if (wifi) "Налична · връзката с друг телефон НЕ е проверена" else "Не е установена Wi-Fi мрежа; за единичен телефон не е задължителна")
            // The Bluetooth-adapter and Wi-Fi rows are not part of this verdict; for example Wi-Fi
            // off with an active event, USB ready, zero unconfirmed and automatic print off still
            // gives allReady true.
            val allReady = eventReady && readerReady && unconfirmed == 0 && printingReady
            HorizontalDivider()
            Text(if (allReady) "Основните условия са налице — извърши пробен прочит и печат." else "Преди отчитането провери отбелязаните проблеми.", style = MaterialTheme.typography.bodyMedium)
            Text("Автоматичен печат: ${if (printRequired) "ВКЛ" else "ИЗКЛ"}. При включен автоматичен печат е нужна връзка с принтера.", style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Bumping tick re-reads everything at once instead of waiting for the next
                // three-second step.
                OutlinedButton(onClick = { tick++ }) { Text("Обнови") }
                Button(onClick = onOpenReaders) { Text("Четци и принтер") }
            }
            Text("За екипно отчитане тествай QR и LAN връзката отделно в „Екипна тренировка“. Този екран само наблюдава.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun PreflightStatusRow(label: String, ok: Boolean, detail: String) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("${if (ok) "✓" else "!"} $label", style = MaterialTheme.typography.titleSmall, color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
        Text(detail, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Below API 31 there is no BLUETOOTH_CONNECT runtime permission, so those versions report it as
 * granted.
 */
private fun hasBtConnectPermissionForPreflight(context: Context): Boolean = Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
/**
 * A device without a Bluetooth adapter gives a null adapter and so false.
 */
private fun isBluetoothEnabledForPreflight(context: Context): Boolean = runCatching {
    (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.isEnabled == true
}.getOrDefault(false)
private fun hasWifiForPreflight(context: Context): Boolean = runCatching {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Any known network with Wi-Fi transport counts, not only the default one; internet
    // reachability is not checked.
    connectivityManager.allNetworks.any { network -> connectivityManager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
}.getOrDefault(false)
