// Stand-in for the SPORTident Printer 2 (Bluetooth classic, RFCOMM SPP, ESC/POS), used in tests and
// the start example. It is hosted by Robolectric's Bluetooth adapter, device and socket shadows: it is a
// bonded device, keeps draining what the app writes to its socket and parses it into print jobs:
// ESC @ (1B 40) starts a job, GS v 0 (1D 76 30 m xL xH yL yH + data) strips add raster rows, other bytes
// are text, and 0A 0A 0A ends the job (shared/design/devices.md §4.3). Rows are only black where the
// app drew, so a test that reads the raster needs @GraphicsMode(NATIVE).
//
// Public API:
//   Printer2Device.install(address, name)  turns Bluetooth on, grants the Bluetooth permissions and
//                                          pairs the printer; call it before the app lists paired devices.
//   jobs                                   the jobs received so far (Job: text, rows, complete,
//                                          qr() decodes the QR link with zxing).
//   awaitJobs(count, timeoutMs)            idles the main looper until `count` complete jobs arrived;
//                                          fails after timeoutMs otherwise.
//   failing                                while true the app's writes fail (the link breaks mid-job);
//                                          set it back to false and the next connection works.
package eu.belritec.sitraining.devices

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.ByteArrayOutputStream
import java.util.UUID

class Printer2Device private constructor(val device: BluetoothDevice) {
    /** One print job: its text bytes as ASCII, and its raster rows of [widthBytes] bytes, MSB leftmost. */
    class Job(val text: String, val widthBytes: Int, val raster: ByteArray, val complete: Boolean) {
        val rows: Int get() = if (widthBytes == 0) 0 else raster.size / widthBytes

        fun black(x: Int, y: Int): Boolean = raster[y * widthBytes + x / 8].toInt() and (0x80 shr (x % 8)) != 0

        fun qr(): String? {
            val width = widthBytes * 8
            if (rows == 0) return null
            val pixels = IntArray(width * rows) { if (black(it % width, it / width)) 0xFF000000.toInt() else -1 }
            val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, rows, pixels)))
            return runCatching { QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text }.getOrNull()
        }
    }

    private val received = ByteArrayOutputStream()
    private val sockets = mutableListOf<BluetoothSocket>()
    private val broken = mutableSetOf<BluetoothSocket>()
    private var spare: BluetoothSocket = newSocket()
    @Volatile var failing = false
        set(value) {
            field = value
            synchronized(sockets) {
                // Closing the sinks makes the app's next write fail; a fresh socket serves its next
                // connection once the printer works again.
                if (value) sockets.forEach { shadowOf(it).outputStreamSink.close(); broken += it } else spare = newSocket()
            }
        }

    init {
        Thread({ drain() }, "Printer2-drain").apply { isDaemon = true; start() }
    }

    val jobs: List<Job> get() = parse(synchronized(received) { received.toByteArray() })

    fun awaitJobs(count: Int, timeoutMs: Long = 20_000): List<Job> {
        val end = System.currentTimeMillis() + timeoutMs
        while (jobs.count { it.complete } < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        check(jobs.count { it.complete } >= count) { "Printer 2: fewer than $count complete jobs" }
        return jobs
    }

    // The shadow hands out one static socket until it is reset, and a closed socket never connects
    // again; so whenever the app has connected the current one, a fresh one is made ready for its next
    // connection.
    private fun newSocket(): BluetoothSocket {
        ShadowBluetoothDevice.reset()
        return device.createRfcommSocketToServiceRecord(SPP).also { synchronized(sockets) { sockets += it } }
    }

    private fun drain() {
        val buffer = ByteArray(4096)
        while (true) {
            var moved = false
            synchronized(sockets) {
                if (spare.isConnected) spare = newSocket()
                for (socket in sockets.toList()) {
                    val sink = shadowOf(socket).outputStreamSink
                    if (socket in broken) { if (!socket.isConnected && socket !== spare) sockets -= socket; continue }
                    if (failing) { sink.close(); broken += socket; continue }
                    val n = minOf(sink.available(), buffer.size)
                    if (n > 0) {
                        val r = sink.read(buffer, 0, n)
                        synchronized(received) { received.write(buffer, 0, r) }
                        moved = true
                        // Wakes the app's writer at once if it waits for room in the pipe.
                        synchronized(sink) { (sink as Object).notifyAll() }
                    } else if (!socket.isConnected && socket !== spare) sockets -= socket
                }
            }
            if (!moved) Thread.sleep(5)
        }
    }

    companion object {
        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        @JvmStatic @JvmOverloads
        fun install(address: String = "00:12:6F:20:00:02", name: String = "SPORTident Printer 2"): Printer2Device {
            val context = RuntimeEnvironment.getApplication()
            shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName(name)
            shadowOf(adapter).setBondedDevices(setOf(device))
            return Printer2Device(device)
        }

        // ESC @ starts a job, GS v 0 adds a raster strip, 0A 0A 0A ends the job; the rest is text.
        private fun parse(b: ByteArray): List<Job> {
            val jobs = mutableListOf<Job>()
            var text = StringBuilder(); var raster = ByteArrayOutputStream(); var width = 0; var open = false
            fun close(complete: Boolean) {
                if (open) jobs += Job(text.toString(), width, raster.toByteArray(), complete)
                text = StringBuilder(); raster = ByteArrayOutputStream(); width = 0; open = false
            }
            fun u(i: Int) = b[i].toInt() and 0xff
            var i = 0
            while (i < b.size) {
                if (u(i) == 0x1B && i + 1 < b.size && u(i + 1) == 0x40) { close(false); open = true; i += 2; continue }
                if (u(i) == 0x1D && i + 2 < b.size && u(i + 1) == 0x76 && u(i + 2) == 0x30) {
                    if (i + 8 > b.size) break
                    val w = u(i + 4) + 256 * u(i + 5); val h = u(i + 6) + 256 * u(i + 7)
                    if (i + 8 + w * h > b.size) break
                    open = true; width = w; raster.write(b, i + 8, w * h); i += 8 + w * h; continue
                }
                open = true; text.append(u(i).toChar()); i++
                if (text.endsWith("\n\n\n")) close(true)
            }
            close(false)
            return jobs
        }
    }
}
