/*
 * Connects to a SPORTident BSM8 station through a USB CP210x serial port at 38400 baud and turns
 * its frames into status messages, card numbers and decoded cards for a Listener. connect() finds
 * the driver, gets USB permission, opens the port and starts a worker thread that runs loop(). The
 * loop first asks the station for its settings and sets ready from the reply. It then answers
 * card-detection frames by requesting the card's memory blocks and collects them per card family
 * until SiUsbCardCodec can decode the whole card. The caller thread and the worker share port,
 * running and ready, and every listener call is posted to the main thread.
 */
package eu.belritec.sitraining

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.ByteArrayOutputStream

/** SPORTident BSM8 over USB: CP210x, 38400 8N1. */
class UsbReader(private val context: Context, private val listener: Listener, private val captureNumberOnly: () -> Boolean = { false }) {
    // Receives every result of the reader, always on the main thread.
    interface Listener {
        fun status(message: String)
        fun number(number: Long)
        fun card(card: BtCard)
    }

    // Posts every listener callback here, because loop() runs on its own worker thread.
    private val main = Handler(Looper.getMainLooper())
    private val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    // Adds the BSM8 vendor and product IDs to the default probe table, so findAllDrivers also
    // matches those devices and opens them with the CP21xx driver.
    private val prober = UsbSerialProber(UsbSerialProber.getDefaultProbeTable().apply { addProduct(BSM8_VID, BSM8_PID, Cp21xxSerialDriver::class.java) })
    // connect() and disconnect() set these on the caller's thread, and loop() compares port to its
    // own port to notice that it has been replaced.
    private var connection: UsbDeviceConnection? = null
    private var port: UsbSerialPort? = null
    private var worker: Thread? = null
    // Both the caller thread and the worker write these two flags, so they are volatile.
    @Volatile private var running = false
    // Is true only after a 0x83 settings reply whose mode and protocol bytes pass the check in
    // loop().
    @Volatile private var ready = false
    val isReady: Boolean get() = ready

    // Sorts by device name so the listing keeps the same order between calls.
    private fun rawDevices(): List<UsbDevice> = manager.deviceList.values.sortedBy { it.deviceName }

    // Gives uppercase hex padded to four digits, so 0x10C4 becomes "10C4" and 0xA becomes "000A".
    private fun Int.hex4(): String = toString(16).uppercase().padStart(4, '0')

    // Gives a one-line count of host support, visible USB devices and matched serial drivers.
    fun diagnosticSummary(): String {
        val hasHost = context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
        val list = rawDevices()
        val drivers = prober.findAllDrivers(manager)
        return "USB Host: ${if (hasHost) "ДА" else "НЕ"} · Android устройства: ${list.size} · Serial драйвери: ${drivers.size}"
    }

    // Builds one text block per device and pairs it with its driver by device name, showing a
    // fallback text when no driver matches.
    fun devices(): List<String> {
        val list = rawDevices()
        val drivers = prober.findAllDrivers(manager)
        return list.map { device ->
            val driver = drivers.firstOrNull { it.device.deviceName == device.deviceName }
            val interfaces = (0 until device.interfaceCount).joinToString(", ") {
                val usbInterface = device.getInterface(it)
                "#$it:class=${usbInterface.interfaceClass}/sub=${usbInterface.interfaceSubclass}/proto=${usbInterface.interfaceProtocol}"
            }
            "USB ${device.deviceName}\nVID 0x${device.vendorId.hex4()} · PID 0x${device.productId.hex4()} · Android ID ${device.deviceId}\nРазрешение: ${if (manager.hasPermission(device)) "ДА" else "НЕ"} · Serial драйвер: ${driver?.javaClass?.simpleName ?: "НЕРАЗПОЗНАТ"}\nUSB интерфейси: ${interfaces.ifEmpty { "няма" }}"
        }
    }

    private fun report(message: String) {
        main.post { listener.status(message) }
    }

    // Returns a user-facing message in every case. On success the worker has been started, but
    // readiness is only known after the station replies.
    fun connect(): String {
        val drivers = prober.findAllDrivers(manager)
        val driver = drivers.firstOrNull { it.device.vendorId == BSM8_VID && it.device.productId == BSM8_PID }
            ?: return if (rawDevices().isEmpty()) "Android не вижда USB устройство. Провери OTG режима, адаптера, кабела и захранването." else "BSM8 (10C4:800A) не е открита. Натисни „Провери USB“ и виж VID/PID."
        if (!manager.hasPermission(driver.device)) {
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            // requestPermission returns at once and the grant arrives as a broadcast, so the user
            // must call connect() again afterwards. FLAG_MUTABLE lets the system add the device
            // and grant extras to the intent.
            manager.requestPermission(driver.device, PendingIntent.getBroadcast(context, 7, Intent("eu.belritec.sitraining.USB_PERMISSION").setPackage(context.packageName), flags))
            return "Android поиска USB разрешение. Разреши достъпа и натисни „Свържи“ отново."
        }
        // Clears any earlier session. Its worker then sees this.port changed and stops.
        disconnect()
        return try {
            // This return leaves connect() itself and skips the worker start.
            val newConnection = manager.openDevice(driver.device) ?: return "Не може да се отвори USB устройството."
            // first() throws if the driver has no ports, and the outer catch turns that into the
            // error message.
            val newPort = driver.ports.first()
            try {
                newPort.open(newConnection); newPort.setParameters(38400, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            } catch (e: Exception) { newConnection.close(); throw e }
            connection = newConnection; port = newPort; running = true; ready = false
            worker = Thread({ loop(newPort) }, "SI-USB-readout").also { it.start() }
            "BSM8 USB отворена на 38400 baud. Чета режима на станцията…"
        } catch (e: Exception) { "USB грешка: ${e.localizedMessage}" }
    }

    // running is cleared before the port is nulled. A worker ending because of this close
    // therefore neither reports an error nor reports an unplugged station.
    fun disconnect() {
        running = false; ready = false
        try { port?.close() } catch (_: Exception) {}
        try { connection?.close() } catch (_: Exception) {}
        port = null; connection = null; worker?.interrupt(); worker = null
    }

    private fun write(port: UsbSerialPort, command: Int, vararg data: Int) {
        // Each command frame comes from SiUsbProtocol.command and is written with a 1500 ms
        // timeout.
        port.write(SiUsbProtocol.command(command, *data), 1500)
    }

    // Decodes the collected bytes and ACKs the station only when decoding succeeds. The card is
    // posted before its summary status.
    private fun onComplete(port: UsbSerialPort, bytes: ByteArray, family: SiUsbCardCodec.Family, number: Long, readStarted: Long) {
        val card = SiUsbCardCodec.decode(bytes, family, number)
        if (card == null) { report("USB: SI $number — непълен или несъвпадащ прочит. Няма да запиша резултат. Извади и постави картата отново."); return }
        // ACK
        try { port.write(byteArrayOf(6), 500) } catch (_: Exception) {}
        main.post { listener.card(card) }
        // readStarted is 0 when no detection time was recorded, giving -1, and the status then
        // leaves out the duration.
        val duration = if (readStarted > 0) SystemClock.elapsedRealtime() - readStarted else -1L
        report("USB: прочетена SI ${card.number} · ${card.controls.size} КТ${if (duration >= 0) " · USB прочит $duration ms" else ""} · ${if (card.elapsedMs != null) "START/FINISH налични" else "няма пълно време"}")
    }

    private fun loop(port: UsbSerialPort) {
        val parser = SiUsbProtocol.Parser(); val buffer = ByteArray(512)
        var collected = ByteArrayOutputStream(); var rejected = 0
        var readStarted = 0L
        // A non-null number means a card readout is in progress. page is the block being awaited
        // for SI8, SI9 and PCARD cards.
        var expectedBlocks = 0; var receivedBlocks = 0; var page = 0; var family: SiUsbCardCodec.Family? = null; var number: Long? = null
        // The first 4000 ms waits for the station's reply. Each card readout later reuses deadline
        // as a 5000 ms per-block limit.
        var deadline = SystemClock.elapsedRealtime() + 4000; var stationReady = false
        try {
            // Ask the station for its settings; the 0x83 reply is checked below
            write(port, 0x83, 0x00, 0x80)
            while (running && this.port === port) {
                // The 300 ms read timeout makes the loop wake regularly to check running and both
                // deadlines, even when no data arrives. A loop whose port a reconnect replaced ends
                // without touching the new reader's flags.
                val bytesRead = port.read(buffer, 300)
                if (bytesRead > 0) {
                    // Only the bytes actually read are passed on, never stale bytes from the
                    // reused buffer.
                    val frames = parser.feed(buffer.copyOf(bytesRead))
                    // parser.rejected only grows, so only new rejections cause a report.
                    if (parser.rejected > rejected) { rejected = parser.rejected; report("USB: невалиден пакет (CRC/дължина). Отказано е използване на непроверени данни. Грешки: $rejected") }
                    for (frame in frames) {
                        when (frame.command) {
                            0x83 -> {
                                val reply = frame.data
                                // Byte 117 is the last one read below, so shorter replies are
                                // skipped.
                                if (reply.size < 118) { report("USB: кратък отговор от станцията (${reply.size} байта)."); continue }
                                // The model is a big-endian 16-bit value, so bytes 0x12 and 0x34
                                // give 0x1234.
                                val model = ((reply[12].toInt() and 0xFF) shl 8) or (reply[13].toInt() and 0xFF)
                                val mode = reply[114].toInt() and 0xFF
                                val protocol = reply[117].toInt() and 0xFF
                                ready = mode == 5 && (protocol and 1) != 0
                                // Set even when ready is false, so the timeout message below does
                                // not also fire.
                                stationReady = true
                                if (ready) report("✅ USB станция готова · модел ${model.toString(16).uppercase()} · Extended Protocol · Readout. Постави SI-карта.") else report("USB: режим ${mode}, протокол 0x${protocol.toString(16)}. Настрой в SPORTident Config+ на Read SI cards и Extended Protocol. Приложението не променя настройките.")
                            }
                            0xE5, 0xE6, 0xE8 -> {
                                if (!ready) { report("USB: открита карта, но станцията не е в правилен режим."); continue }
                                val detected = SiUsbCardCodec.numberFromDetection(frame.command, frame.data)
                                val detectedFamily = detected?.let(SiUsbCardCodec::family)
                                if (detected == null || detectedFamily == null) { report("USB: непознат тип карта или невалиден SI номер; не записвам резултат."); continue }
                                // In number-only mode the card is ACKed without reading its
                                // memory, and any partial readout is dropped.
                                if (captureNumberOnly()) {
                                    main.post { listener.number(detected) }
                                    // ACK
                                    try { port.write(byteArrayOf(6), 500) } catch (_: Exception) {}
                                    collected.reset()
                                    number = null; family = null
                                    continue
                                }
                                readStarted = SystemClock.elapsedRealtime()
                                number = detected; family = detectedFamily; collected = ByteArrayOutputStream(); receivedBlocks = 0; page = 0
                                // Sets how many data frames make up the first read: 3 for SI6, 5
                                // for SI10 and 1 for the others.
                                expectedBlocks = when (family) { SiUsbCardCodec.Family.SI6 -> 3; SiUsbCardCodec.Family.SI10 -> 5; else -> 1 }
                                report("USB: SI $number открита. Чета паметта…")
                                when (family) {
                                    SiUsbCardCodec.Family.SI6 -> write(port, 0xE1, 8)
                                    SiUsbCardCodec.Family.SI10 -> write(port, 0xEF, 8)
                                    SiUsbCardCodec.Family.SI5 -> write(port, 0xB1)
                                    else -> write(port, 0xEF, 0)
                                }
                                deadline = SystemClock.elapsedRealtime() + 5000
                            }
                            0xE7 -> {
                                // Drop any partial readout
                                collected.reset(); expectedBlocks = 0; receivedBlocks = 0; family = null; number = null
                            }
                            0xB1, 0xE1, 0xEF -> {
                                // Data frames that arrive while no readout is in progress are
                                // ignored.
                                val captureFamily = family ?: continue; val cardNumber = number ?: continue
                                val expectedCommand = when (captureFamily) {
                                    SiUsbCardCodec.Family.SI6 -> 0xE1
                                    SiUsbCardCodec.Family.SI5 -> 0xB1
                                    else -> 0xEF
                                }
                                // Ignores a data frame whose command does not match the family's
                                // read request.
                                if (frame.command != expectedCommand) continue
                                // SI5 data is used whole. Other frames start with a block number,
                                // which is dropped.
                                val payload = if (captureFamily == SiUsbCardCodec.Family.SI5) frame.data else {
                                    if (frame.data.isEmpty()) { report("USB: празен пакет данни."); number = null; family = null; continue }
                                    if (captureFamily == SiUsbCardCodec.Family.SI8 || captureFamily == SiUsbCardCodec.Family.SI9 || captureFamily == SiUsbCardCodec.Family.PCARD) {
                                        val block = frame.data[0].toInt() and 0xFF
                                        // For these families the first byte must equal the block
                                        // that was requested.
                                        if (block != page) { report("USB: неочакван блок $block (очакван $page). Отхвърлям непълен прочит."); collected.reset(); number = null; family = null; receivedBlocks = 0; continue }
                                    }
                                    frame.data.copyOfRange(1, frame.data.size)
                                }
                                collected.write(payload); receivedBlocks++
                                deadline = SystemClock.elapsedRealtime() + 5000
                                // For example, an SI8 card stores page 0, asks for block 1 and
                                // then decodes both payloads joined. An SI6 card decodes once
                                // three 0xE1 frames have been joined.
                                if (receivedBlocks == expectedBlocks) {
                                    if (captureFamily == SiUsbCardCodec.Family.SI8 || captureFamily == SiUsbCardCodec.Family.SI9 || captureFamily == SiUsbCardCodec.Family.PCARD) {
                                        // These cards need a second block
                                        if (page == 0) { write(port, 0xEF, 1); page = 1; expectedBlocks = 1; receivedBlocks = 0; continue }
                                    }
                                    onComplete(port, collected.toByteArray(), captureFamily, cardNumber, readStarted)
                                    number = null; family = null
                                } else continue
                            }
                        }
                    }
                }
                // Reports a missing station reply once, because stationReady then stays true.
                if (!stationReady && SystemClock.elapsedRealtime() > deadline) { report("USB: няма валиден отговор от BSM8 при 38400 baud. Провери OTG и конфигурацията на порта."); stationReady = true }
                // Drops a readout when no block arrived within 5000 ms of the last one.
                if (number != null && SystemClock.elapsedRealtime() > deadline) { report("USB: изтече време за прочит. Извади и постави SI-картата отново."); collected.reset(); number = null; family = null }
            }
        } catch (e: Exception) { if (running && this.port === port) report("USB четене прекъснато: ${e.javaClass.simpleName}: ${e.localizedMessage}") }
        finally { if (this.port == null || this.port === port) { ready = false; if (running) { report("BSM8 е разкачена — свържи отново."); running = false } } }
    }

    // Used both to register the driver and to pick the device in connect().
    companion object {
        const val BSM8_VID = 0x10C4
        const val BSM8_PID = 0x800A
    }
}
