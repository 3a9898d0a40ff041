/*
 * Drives a Bluetooth serial receipt printer for SI readouts and keeps each receipt in
 * ReadoutSafetyStore before any Bluetooth work starts. Callers hand over receipts through print or
 * printForEvent. One background thread then reconnects when needed, renders the text and an
 * optional QR code into a bitmap, and streams it as ESC/POS raster strips. Each stored job moves
 * through SENDING and SENT, or ends as CHECK, and is never retried automatically. Status text
 * reaches statusCallback on the main thread and stops once close has run. The printer address, the
 * automatic flag and the per-event result links are kept in shared preferences.
 */
package eu.belritec.sitraining

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.Executors

/**
 * One instance owns the socket and the worker thread. Call close when done, and make no further
 * calls after that.
 */
class SportidentPrinter(context: Context) {
    private val application = context.applicationContext
    private val manager = application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter: BluetoothAdapter?
        get() = manager.adapter
    private val prefs = application.getSharedPreferences("si_training_printer", Context.MODE_PRIVATE)
    private val safety = ReadoutSafetyStore(application)

    init {
        // Runs on construction, before this instance can enqueue anything, so earlier jobs are
        // handled before new ones are added.
        safety.flagInterruptedPrints()
    }

    val unconfirmedPrints: Int
        get() = runCatching { safety.unresolvedPrints() }.getOrDefault(-1)
    /**
     * A single thread runs every socket operation (connect, disconnect, send, close) one after
     * another, so the socket is only ever touched from this thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * The standard Serial Port Profile UUID, used to open an RFCOMM channel to the printer.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private var socket: BluetoothSocket? = null
    /**
     * Restored from preferences so that sendSaved can reconnect after an app restart without a
     * fresh call to connect.
     */
    private var selectedAddress: String? = prefs.getString("address", null)
    /**
     * Volatile because it is written by close and read on the caller, worker and main threads.
     */
    @Volatile
    private var closed = false
    @Volatile
    var connected = false
        private set
    var statusCallback: ((String) -> Unit)? = null

    var automatic: Boolean
        get() = prefs.getBoolean("automatic", true)
        set(value) { prefs.edit().putBoolean("automatic", value).apply() }

    val selected: String?
        get() = selectedAddress

    /**
     * The key combines the id, date and name hash, so renaming the event gives a new key and hides
     * a link saved under the old name.
     */
    private fun linkKey(event: CloudEvent): String = "public_results_${event.id}_${event.date}_${event.name.hashCode()}"

    fun resultUrl(event: CloudEvent): String {
        // Stored values are normalized again when read. A missing value, or one that normalize
        // rejects, yields an empty string.
        return ResultPrintLink.normalize(prefs.getString(linkKey(event), "") ?: "") ?: ""
    }

    /**
     * Returns false only when normalize rejects the input, and then nothing is stored. Blank input
     * clears the link and counts as success.
     */
    fun setResultUrl(event: CloudEvent, entered: String): Boolean {
        if (entered.isBlank()) {
            prefs.edit().remove(linkKey(event)).apply()
            return true
        }
        val url = ResultPrintLink.normalize(entered) ?: return false
        prefs.edit().putString(linkKey(event), url).apply()
        return true
    }

    fun printForEvent(receipt: PrintReceipt, event: CloudEvent) {
        // The link is used only when the receipt's event equals this event's name. Otherwise
        // resultsUrl is replaced with an empty string, so any earlier link is dropped and no QR
        // code is printed.
        val ownLink = event.takeIf { receipt.event == it.name }?.let(::resultUrl).orEmpty()
        print(receipt.copy(resultsUrl = ownLink))
    }

    private fun report(message: String) {
        // Whether the instance is closed is checked when the message is delivered, so messages
        // queued just before close are discarded.
        main.post { if (!closed) statusCallback?.invoke(message) }
    }

    /**
     * Below API 31 there is no BLUETOOTH_CONNECT runtime permission, so the check passes.
     */
    private fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            ContextCompat.checkSelfPermission(
                application,
                Manifest.permission.BLUETOOTH_CONNECT,
            ) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun paired(): List<Pair<String, String>> {
        if (!hasConnectPermission()) {
            report("Разреши 'Устройства наблизо' за принтера.")
            return emptyList()
        }
        return try {
            // Names containing "printer" (case-insensitive) sort first, because false orders
            // before true, and ties sort by name. A null adapter gives an empty list.
            adapter?.bondedDevices?.map { (it.name ?: "Bluetooth устройство") to it.address }
                ?.sortedWith(compareBy({ !it.first.contains("printer", true) }, { it.first }))
                .orEmpty()
        } catch (_: SecurityException) {
            report("Няма Bluetooth разрешение.")
            emptyList()
        }
    }

    fun connect(address: String) {
        if (!hasConnectPermission()) {
            report("Разреши 'Устройства наблизо'.")
            return
        }
        if (closed) return
        // The address is saved before the connection is attempted, so later prints still try it
        // even if this attempt fails.
        selectedAddress = address
        prefs.edit().putString("address", address).apply()
        report("Свързване с принтера…")
        worker.execute {
            try {
                // Any existing socket is closed first, so at most one connection is held.
                closeSocket()
                establishSocket(address)
                report("Принтерът е свързан")
            } catch (e: Exception) {
                closeSocket()
                report("Неуспешна връзка с принтера: ${e.message ?: "провери Bluetooth"}")
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun establishSocket(address: String) {
        val device = adapter?.getRemoteDevice(address) ?: throw IOException("Bluetooth не е наличен")
        adapter?.cancelDiscovery()
        // connect blocks this worker thread until the link is up or fails, so queued print jobs
        // wait behind it.
        val newSocket = device.createRfcommSocketToServiceRecord(sppUuid)
        try {
            newSocket.connect()
            // socket and connected change only after a successful connect. On failure the new
            // socket is closed and the error is rethrown to the caller's handler.
            socket = newSocket
            connected = true
        } catch (e: Exception) {
            try { newSocket.close() } catch (_: Exception) { }
            throw e
        }
    }

    fun disconnect() {
        worker.execute {
            closeSocket()
            report("Принтерът е разкачен")
        }
    }

    /**
     * Skips the durable queue. It sends an ESC @ reset, then plain ASCII text ending in blank
     * lines.
     */
    fun test() = send { out ->
        out.write(byteArrayOf(0x1B, 0x40))
        out.write("SI TRAINING - TEST\nPrinter connection OK\n\n\n".toByteArray(Charsets.US_ASCII))
        out.flush()
    }

    fun testReceipt() {
        // Goes through print, so this fixed sample is stored like a real job under the key
        // "printer-raster-test".
        print(
            PrintReceipt(
                key = "printer-raster-test",
                event = "ТЕСТ НА ПРИНТЕР",
                course = "ТЕСТОВА БЕЛЕЖКА",
                athlete = "Тест",
                siNumber = "0000000",
                status = "ТЕСТ",
                elapsedMs = 509_000,
                start = "11:41:27",
                finish = "11:49:56",
                splits = listOf(
                    ReadoutSplit("31", 66_000, 66_000),
                    ReadoutSplit("42", 168_000, 102_000),
                    ReadoutSplit("FINISH", 509_000, 341_000),
                ),
            ),
        )
    }

    fun testEventQr(event: CloudEvent) {
        // Without a saved link there would be no QR code to test, so nothing is queued.
        if (resultUrl(event).isEmpty()) {
            report("Първо запази публичен адрес към тази тренировка.")
            return
        }
        printForEvent(
            PrintReceipt(
                key = "qr-test-${System.currentTimeMillis()}",
                event = event.name,
                course = "ТЕСТ QR · без резултат",
                athlete = "Пробна бележка",
                siNumber = "—",
                status = "ТЕСТ",
                elapsedMs = -1,
                start = "",
                finish = "",
                splits = emptyList(),
            ),
            event,
        )
    }

    fun print(receipt: PrintReceipt) {
        // Snapshots the split and punch lists, so the stored job does not change if the caller
        // later modifies its lists.
        val stable = receipt.copy(splits = receipt.splits.toList(), rawPunches = receipt.rawPunches.toList())
        // Checked after the copy, so a closed printer stores no new job.
        if (closed) return
        val jobId = try {
            // The durable entry is committed before the Bluetooth work runs.
            safety.enqueuePrint(stable)
        } catch (e: Exception) {
            // A failed enqueue cancels the print entirely. No Bluetooth work is attempted for a
            // receipt that was not recorded.
            report("Печатът е отказан: не може да се запише опашката (${e.message}).")
            return
        }
        report("Бележка SI ${stable.siNumber} е запазена за печат")
        worker.execute { sendSaved(jobId, stable) }
    }

    /** Manual fallback for an uncertain record. */
    fun retryUnconfirmedPrint() {
        if (closed) return
        worker.execute {
            try {
                // Only the oldest unresolved job is retried; newer ones remain unresolved.
                val candidate = safety.oldestUnresolvedPrint()
                if (candidate == null) {
                    report("Няма непотвърдени бележки")
                    return@execute
                }
                // Warns the user to look for an existing paper receipt, because the earlier
                // attempt may already have printed.
                report("Ръчно повторение на SI ${candidate.second.siNumber} — провери дали няма вече бележка")
                // first is the job id and second is the receipt stored for it.
                sendSaved(candidate.first, candidate.second)
            } catch (e: Exception) {
                report("Грешка при повторен печат: ${e.message}")
            }
        }
    }

    // Caller is already running on `worker`.
    private fun sendSaved(jobId: String, receipt: PrintReceipt) {
        try {
            var activeSocket = socket
            // Reconnects when there is no socket or it reports itself disconnected, using the last
            // selected address.
            if (activeSocket?.isConnected != true) {
                val address = selectedAddress ?: throw IOException("Първо избери принтер от Четци")
                if (!hasConnectPermission()) throw IOException("Няма разрешение Bluetooth CONNECT")
                report("Възстановяване на връзката с принтера…")
                closeSocket()
                establishSocket(address)
                activeSocket = socket
            }
            val out = activeSocket?.outputStream ?: throw IOException("Принтерът не е свързан")
            safety.markPrint(jobId, "SENDING")
            // ESC @ resets the printer before the raster image.
            out.write(byteArrayOf(0x1B, 0x40))
            renderReceipt(out, receipt)
            // Three line feeds follow the image.
            out.write(byteArrayOf(0x0A, 0x0A, 0x0A))
            out.flush()
            safety.markPrint(jobId, "SENT")
            report("Данните за SI ${receipt.siNumber} са изпратени · провери хартиената бележка")
        } catch (e: Exception) {
            closeSocket()
            // Leave the job marked for manual checking; a failure to mark it is ignored.
            runCatching { safety.markPrint(jobId, "CHECK") }
            report("Бележка SI ${receipt.siNumber} чака проверка: ${e.message ?: "връзката прекъсна"}. Без автоматично повторение.")
        }
    }

    /**
     * Has the same reconnect logic as sendSaved but no durable record, so a failure is only
     * reported.
     */
    private fun send(operation: (OutputStream) -> Unit) {
        if (closed) return
        worker.execute {
            try {
                var activeSocket = socket
                if (activeSocket?.isConnected != true) {
                    val address = selectedAddress ?: throw IOException("Първо избери принтер от Четци")
                    if (!hasConnectPermission()) throw IOException("Няма разрешение Bluetooth CONNECT")
                    report("Възстановяване на връзката с принтера…")
                    closeSocket()
                    establishSocket(address)
                    activeSocket = socket
                }
                val out = activeSocket?.outputStream ?: throw IOException("Принтерът не е свързан")
                operation(out)
                report("Изпратено към принтера — провери разпечатката")
            } catch (e: Exception) {
                closeSocket()
                report("Печатът не е потвърден: ${e.message ?: "грешка"}. Може да повториш ръчно.")
            }
        }
    }

    /**
     * The canvas is 384 dots wide, which is 48 bytes per raster row. Each text row is 32 dots
     * tall.
     */
    private fun renderReceipt(output: OutputStream, receipt: PrintReceipt) {
        val lines = PrintReceiptText.lines(receipt)
        val width = 384
        val rowHeight = 32
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = 20f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        // Wrap every receipt line to the printable width before rasterizing.
        val rendered = ArrayList<Pair<String, Boolean>>()
        lines.forEachIndexed { index, line ->
            val bold = index < 2 ||
                line.startsWith("ВРЕМЕ:") ||
                line.startsWith("СТАТУС:")
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else
                Typeface.DEFAULT
            paint.textSize = if (index == 0) 26f else 20f
            // Leaves an 8-dot margin on each side, so 368 dots are usable.
            val available = (width - 16).toFloat()
            var remaining = line
            while (remaining.isNotEmpty()) {
                var count = remaining.length
                // Drops one character at a time until the piece fits. At least one character is
                // kept, so a glyph wider than the line still makes progress.
                while (count > 1 && paint.measureText(remaining, 0, count) > available) {
                    count--
                }
                if (count < remaining.length) {
                    // Breaks at the last space before the cut. For "ab cd" with count 4, the space
                    // at index 2 gives "ab" and leaves "cd". A space at index 0 is ignored, since
                    // it would give an empty piece.
                    val breakAt = remaining.lastIndexOf(' ', count - 1)
                    if (breakAt > 0) count = breakAt
                }
                rendered.add(remaining.substring(0, count).trimEnd() to bold)
                remaining = remaining.substring(count).trimStart()
            }
            // An empty line adds no rows in the loop, so one blank row is added to keep the
            // spacing.
            if (line.isEmpty()) rendered.add("" to bold)
        }
        val qrSize = 220
        val qrBottomGap = 18
        // The QR code is added only when the link normalizes and encodes. An encoding failure
        // drops the QR code but still prints the text.
        val qr = ResultPrintLink.normalize(receipt.resultsUrl)
            ?.let {
            runCatching {
                QRCodeWriter().encode(
                    it,
                    BarcodeFormat.QR_CODE,
                    qrSize,
                    qrSize,
                    mapOf(
                        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                        EncodeHintType.MARGIN to 2,
                    ),
                )
            }.getOrNull()
        }
        val qrAreaHeight = if (qr == null) 0 else qrSize + qrBottomGap
        // Baselines sit at (index + 1) × 32, and the extra row leaves room below the last one. For
        // example, 10 rows give 352 dots, and a QR code adds 238 more for 590 in total.
        val textAreaHeight = (rendered.size + 1) * rowHeight
        val bitmap = Bitmap.createBitmap(width, textAreaHeight + qrAreaHeight, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            rendered.forEachIndexed { index, line ->
                paint.typeface = if (line.second) Typeface.DEFAULT_BOLD else
                    Typeface.DEFAULT
                paint.textSize = if (index == 0) 26f else 20f
                canvas.drawText(line.first, 8f, (index + 1) * rowHeight.toFloat(), paint)
            }
            qr?.let { matrix ->
                val startX = (width - matrix.width) / 2
                fun drawQr(bits: BitMatrix, yOffset: Int) {
                    val dark = Paint().apply {
                        color = Color.BLACK
                        style = Paint.Style.FILL
                    }
                    for (y in 0 until bits.height) {
                        for (x in 0 until bits.width) {
                            if (bits[x, y]) {
                                // Each dark module pixel is drawn as a 1×1 rectangle.
                                canvas.drawRect(
                                    (startX + x).toFloat(),
                                    (yOffset + y).toFloat(),
                                    (startX + x + 1).toFloat(),
                                    (yOffset + y + 1).toFloat(),
                                    dark,
                                )
                            }
                        }
                    }
                }
                drawQr(matrix, textAreaHeight)
            }
            // Send the bitmap as GS v 0 raster strips of up to 32 rows each.
            var y = 0
            while (y < bitmap.height) {
                // A 590-dot image gives 18 strips of 32 rows and one final strip of 14.
                val stripHeight = minOf(32, bitmap.height - y)
                val strip = ByteArrayOutputStream(8 + width * stripHeight / 8)
                // GS v 0 in normal mode. The bytes per row (48) and the strip height each fit in
                // the low byte, so both high bytes stay 0.
                strip.write(
                    byteArrayOf(
                        0x1D, 0x76, 0x30, 0,
                        (width / 8).toByte(), 0,
                        stripHeight.toByte(), 0,
                    ),
                )
                for (row in y until y + stripHeight) {
                    for (col in 0 until width / 8) {
                        var byte = 0
                        for (bit in 0 until 8) {
                            val pixel = bitmap.getPixel(col * 8 + bit, row)
                            // Weighted luminance using the 0.299/0.587/0.114 coefficients in
                            // integer form. Pixels below 155 become black dots, with the leftmost
                            // pixel in the most significant bit.
                            val brightness = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                            if (brightness < 155) byte = byte or (0x80 shr bit)
                        }
                        strip.write(byte)
                    }
                }
                output.write(strip.toByteArray())
                y += stripHeight
            }
        } finally {
            // Freed in finally, so the pixel memory is released even when a write throws.
            bitmap.recycle()
        }
    }

    private fun closeSocket() {
        // Cleared first, so readers see the printer as disconnected even if close throws.
        connected = false
        try { socket?.close() } catch (_: Exception) { }
        socket = null
    }

    fun close() {
        // Set at once, so new calls return early and pending status messages are dropped.
        closed = true
        // Close behind the currently running job without waiting for it.
        worker.execute {
            closeSocket()
            safety.close()
        }
        // shutdown still runs tasks already queued, including the close task above, but accepts no
        // new ones.
        worker.shutdown()
    }
}
