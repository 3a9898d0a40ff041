/*
 * Helpers for a team training session turn a scanned QR payload into a join invitation and drive a
 * TeamLanProbe to host, probe, fetch a training and send reads. They report results by writing
 * into Compose MutableState holders. Every LAN callback overwrites the shared lanStatusState, so
 * the most recent result is what shows. The host IP that the QR scan saves in hostIpState is the
 * address later probe, fetch and send calls use.
 */
package eu.belritec.sitraining

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanIntentResult
import org.json.JSONObject

// Accepts a scanned team QR code: checks its format and host address, joins the session
// and starts a LAN check against the host.
private fun applyScannedTeamQr(
    setup: TeamSessionSetup,
    probe: TeamLanProbe,
    sessionIdState: MutableState<String?>,
    hostIpState: MutableState<String>,
    messageState: MutableState<String>,
    lanStatusState: MutableState<String>,
    result: ScanIntentResult,
) {
    // Null contents end the call without changing any state or message.
    val contents = result.contents ?: return
    try {
        val json = JSONObject(contents)
        // A failed require throws with the given text, which the catch below shows; a missing
        // format reads as "" and a missing version as 0, so both are rejected.
        require(json.optString("format") == "eu.belritec.sitraining.team_qr" && json.optInt("version") == 1) {
            "Невалиден SI Training QR код"
        }
        val hostIp = json.getString("host_ip")
        require(isValidLanIpv4(hostIp)) { "Невалиден локален IP адрес" }
        // hostIpState is set only after joinInvitation returns, so a failed join keeps the
        // previous host.
        sessionIdState.value = setup.joinQr(json)
        hostIpState.value = hostIp
        messageState.value = "✅ Поканата е приета. Проверявам Wi-Fi връзката…"
        probe.probe(hostIp) { lanStatusState.value = it }
    } catch (e: Exception) {
        messageState.value = "⛔ QR кодът е отказан: ${e.localizedMessage}"
    }
}

// The QR fields are repacked as a team_invite JSON for joinInvitation; getString throws if
// session_id or organizer_id is absent.
internal fun TeamSessionSetup.joinQr(json: JSONObject): String {
    val invitation = JSONObject().put("format", "eu.belritec.sitraining.team_invite").put("version", 1)
        .put("session_id", json.getString("session_id"))
        .put("organizer_id", json.getString("organizer_id")).toString()
    return joinInvitation(invitation)
}

// Starts hosting on the LAN and marks the host as running.
private fun startLanHost(probe: TeamLanProbe, lanStatusState: MutableState<String>, hostingState: MutableState<Boolean>) {
    probe.start { lanStatusState.value = it }
    hostingState.value = true
}

private fun exportTeamSession(launcher: ManagedActivityResultLauncher<String, *>, sessionIdState: MutableState<String?>) {
    // The file name uses the first 8 characters of the session id; !! throws when no session id is
    // set.
    launcher.launch("si-training-team-${sessionIdState.value!!.take(8)}.json")
}

private fun restartLanHost(probe: TeamLanProbe, lanStatusState: MutableState<String>) {
    probe.start { lanStatusState.value = it }
}

private fun probeTeamHost(probe: TeamLanProbe, hostIpState: MutableState<String>, lanStatusState: MutableState<String>) {
    probe.probe(hostIpState.value) { lanStatusState.value = it }
}

// Fetches the host's training; a received training waits for confirmation before it is added.
private fun fetchHostTraining(
    probe: TeamLanProbe,
    receivedTrainingState: MutableState<JSONObject?>,
    hostIpState: MutableState<String>,
    lanStatusState: MutableState<String>,
) {
    // Clearing first means an earlier training can't be confirmed while this fetch runs, and a
    // failed fetch leaves null.
    receivedTrainingState.value = null
    probe.fetchTraining(hostIpState.value) { training, status ->
        receivedTrainingState.value = training
        lanStatusState.value = if (training != null) "Получена тренировка: $status. Потвърди добавянето." else status
    }
}

private fun sendPendingReadsToHost(probe: TeamLanProbe, hostIpState: MutableState<String>, lanStatusState: MutableState<String>) {
    probe.sendPendingReads(hostIpState.value) { lanStatusState.value = it }
}

internal fun isValidLanIpv4(value: String): Boolean =
    value.matches(Regex("^(?:\\d{1,3}\\.){3}\\d{1,3}$")) && value.split('.').all { it.toIntOrNull() in 0..255 }

internal fun encodeTeamQr(payload: String): Bitmap? = try {
    val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 600, 600)
    // Row-major mapping: on a 600-wide matrix, index 605 gives x=5, y=1.
    val pixels = IntArray(matrix.width * matrix.height) { index -> if (matrix[index % matrix.width, index / matrix.width]) AndroidColor.BLACK else AndroidColor.WHITE }
    Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height) }
} catch (_: Exception) {
    null
}

@Composable
internal fun ReadinessStateLine(label: String, ready: Boolean, detail: String) {
    // The one ready flag picks both the icon and the status word.
    Text("${if (ready) "✅" else "⚠️"} $label — ${if (ready) "готово" else "провери"}")
    Text(detail, style = MaterialTheme.typography.bodySmall)
}
