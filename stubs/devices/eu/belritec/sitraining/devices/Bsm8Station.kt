// Stand-in for the SPORTident BSM8-USB station (CP210x, 38400 8N1, SI extended protocol), used in
// tests and the start example. It is hosted by Robolectric's ShadowUsbManager, ShadowUsbDeviceConnection
// and ShadowUsbRequest, and answers the app's frames with real SI frames and card memory images built
// from a given BtCard (shared/design/devices.md §4.1).
//
// Public API:
//   Bsm8Station.install()         plugs a BSM8 (10C4:800A) into the UsbManager with permission granted;
//                                 call it before or after the activity starts.
//   attach(reader)                starts answering on the connection UsbReader.connect() opened (the
//                                 activity's `usb`); call it after every connect. The station answers the
//                                 settings request (readout mode, extended protocol).
//   insert(card) / remove()       puts a card (SI5, SI6, SI8, SI9, pCard, SI10/SIAC by its number) in the
//                                 station / pulls it; the app's memory reads are answered from the card.
//                                 A card inserted before attach() is detected once the station is ready.
//   commands                      the commands the app sent so far (0x06 for an ACK), e.g. to see that
//                                 number-only capture read no memory (no 0xB1, 0xE1, 0xEF).
package eu.belritec.sitraining.devices

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import eu.belritec.sitraining.BtCard
import eu.belritec.sitraining.BtPunch
import eu.belritec.sitraining.UsbReader
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.LinkedBlockingQueue

class Bsm8Station private constructor() {
    private val sent = mutableListOf<Int>()
    val commands: List<Int> get() = synchronized(sent) { sent.toList() }
    @Volatile private var card: BtCard? = null
    @Volatile private var session: Session? = null

    fun attach(reader: UsbReader): Bsm8Station {
        val field = UsbReader::class.java.getDeclaredField("connection").apply { isAccessible = true }
        val conn = field.get(reader) as UsbDeviceConnection? ?: error("UsbReader is not connected: call connect() first")
        session?.stop()
        session = Session(conn)
        return this
    }

    fun insert(card: BtCard) {
        if (this.card != null) remove()
        this.card = card
        session?.takeIf { it.ready }?.send(detection(0, card))
    }

    fun remove() {
        val old = card ?: return
        card = null
        session?.takeIf { it.ready }?.send(detection(0xE7, old))
    }

    // One opened connection: a thread reads the app's frames, another writes the station's
    // answers, so the host's read pipe always has a live writer.
    private inner class Session(private val conn: UsbDeviceConnection) {
        private val out = LinkedBlockingQueue<ByteArray>()
        @Volatile var ready = false

        init {
            Thread({ writeLoop() }, "BSM8-out").apply { isDaemon = true; start() }
            Thread({ readLoop() }, "BSM8-in").apply { isDaemon = true; start() }
        }

        fun send(bytes: ByteArray) { out.put(bytes) }
        fun stop() { out.put(ByteArray(0)) }

        private fun writeLoop() {
            while (true) {
                val bytes = out.take()
                if (bytes.isEmpty()) break
                try { shadowOf(conn).writeIncomingData(bytes) } catch (_: Exception) { break }
            }
        }

        private fun readLoop() {
            val input = shadowOf(conn).outgoingDataStream
            try {
                while (true) {
                    val b = input.read()
                    if (b < 0) break
                    if (b == 0x06) { record(0x06); continue }
                    if (b != 0x02) continue
                    val cmd = input.read(); val len = input.read()
                    val frame = ByteArray(len + 2).also { it[0] = cmd.toByte(); it[1] = len.toByte() }
                    for (i in 0 until len) frame[2 + i] = input.read().toByte()
                    val crc = (input.read() shl 8) or input.read()
                    // A frame with a wrong CRC or end byte is ignored, as the station does.
                    if (input.read() != 0x03 || crc != crc(frame)) continue
                    record(cmd)
                    answer(cmd, frame.copyOfRange(2, frame.size))
                }
            } catch (_: Exception) {
            } finally { stop() }
        }

        private fun answer(cmd: Int, data: ByteArray) {
            when (cmd) {
                0x83 -> {
                    val offset = data[0].toInt() and 0xff; val size = data[1].toInt() and 0xff
                    send(frame(0x83, byteArrayOf(offset.toByte()) + SYSTEM.copyOfRange(offset, offset + size)))
                    ready = true
                    card?.let { send(detection(0, it)) }
                }
                0xB1 -> card?.let { send(frame(0xB1, memory(it))) }
                0xE1, 0xEF -> card?.let { c ->
                    val page = data[0].toInt() and 0xff
                    val pages = if (page != 8) listOf(page) else if (cmd == 0xE1) listOf(0, 6, 7) else listOf(0, 4, 5, 6, 7)
                    val m = memory(c)
                    for (p in pages) send(frame(cmd, byteArrayOf(p.toByte()) + m.copyOfRange(p * 128, p * 128 + 128)))
                }
            }
        }
    }

    private fun record(cmd: Int) = synchronized(sent) { sent += cmd }

    companion object {
        private const val STATION = 10

        // System values: model 91 98 at 0x0B, mode 05 (readout) at 0x71, protocol 05 at 0x74
        // (extended protocol, bit 0).
        private val SYSTEM = ByteArray(256).also { it[0x0B] = 0x91.toByte(); it[0x0C] = 0x98.toByte(); it[0x71] = 5; it[0x74] = 5 }

        @JvmStatic @JvmOverloads
        fun install(context: Context = RuntimeEnvironment.getApplication()): Bsm8Station {
            val endpoints = arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x01, 2, 64, 0))
            val iface = UsbInterface(0, 0, "CP210x", 0xFF, 0, 0).apply { setEndpoints(endpoints) }
            val config = UsbConfiguration(1, "", 0x80, 50).apply { setInterfaces(arrayOf(iface)) }
            val device = UsbDevice.Builder("/dev/bus/usb/001/002", UsbReader.BSM8_VID, UsbReader.BSM8_PID, 0, 0, 0,
                "SPORTident", "BSM8-USB", "1.00", arrayOf(config), "1000017", false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader::class.java))
            val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            shadowOf(manager).addOrUpdateUsbDevice(device, true)
            return Bsm8Station()
        }

        /** SPORTident CRC-16 over CMD LEN DATA (polynomial 0x8005); two bytes are their own CRC. */
        fun crc(b: ByteArray): Int {
            var crc = ((b[0].toInt() and 0xff) shl 8) or (b[1].toInt() and 0xff)
            if (b.size == 2) return crc
            var i = 2
            // The words after the seed; an odd tail is padded with 00, an even length gets a 0000 word.
            repeat(b.size / 2) {
                var word = if (i >= b.size) 0 else ((b[i].toInt() and 0xff) shl 8) or (if (i + 1 < b.size) b[i + 1].toInt() and 0xff else 0)
                i += 2
                repeat(16) {
                    val top = crc and 0x8000 != 0
                    crc = ((crc shl 1) and 0xffff) or ((word shr 15) and 1)
                    if (top) crc = crc xor 0x8005
                    word = (word shl 1) and 0xffff
                }
            }
            return crc
        }

        // 02 CMD LEN CN1 CN0 DATA CRC_HI CRC_LO 03
        private fun frame(cmd: Int, data: ByteArray): ByteArray {
            val body = byteArrayOf(cmd.toByte(), (data.size + 2).toByte(), (STATION shr 8).toByte(), STATION.toByte()) + data
            val crc = crc(body)
            return byteArrayOf(0x02) + body + byteArrayOf((crc shr 8).toByte(), crc.toByte(), 0x03)
        }

        private enum class Family(val series: Int, val first: Int, val capacity: Int) {
            SI5(0, 0x20, 30), SI6(0, 0x300, 64), SI8(2, 0x88, 30), SI9(1, 0x38, 50), PCARD(4, 0xB0, 20), SI10(0x0F, 0x200, 64)
        }

        private fun family(n: Long): Family = when (n) {
            in 1..499_999 -> Family.SI5
            in 500_000..999_999, in 0xFF0000..0xFFFFFF -> Family.SI6
            in 1_000_000..1_999_999 -> Family.SI9
            in 2_000_000..2_999_999 -> Family.SI8
            in 4_000_000..4_999_999 -> Family.PCARD
            in 7_000_000..9_999_999 -> Family.SI10
            else -> error("No SI card has the number $n")
        }

        // SI5 numbers from 200 000 up carry the series (CNS) as hundred thousands.
        private fun si5(n: Long): Pair<Int, Int> = if (n >= 200_000) (n / 100_000).toInt() to (n % 100_000).toInt() else 1 to n.toInt()

        // Detection (E5, E6, E8) or, with cmd 0xE7, removal of the card.
        private fun detection(cmd: Int, card: BtCard): ByteArray {
            val n = card.number; val family = family(n)
            val data = if (family == Family.SI5) si5(n).let { (cns, id) -> byteArrayOf(0, cns.toByte(), (id shr 8).toByte(), id.toByte()) }
            else byteArrayOf(family.series.toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
            return frame(if (cmd != 0) cmd else when (family) { Family.SI5 -> 0xE5; Family.SI6 -> 0xE6; else -> 0xE8 }, data)
        }

        // The card's memory: 128 bytes for SI5, else blocks 0-7 (1024 bytes), unused bytes EE.
        private fun memory(card: BtCard): ByteArray {
            val family = family(card.number); val n = card.number
            val m = ByteArray(if (family == Family.SI5) 128 else 1024) { 0xEE.toByte() }
            val check = card.punches.firstOrNull { it.type == 2 }; val clear = card.punches.firstOrNull { it.type == 1 }
            if (family == Family.SI5) {
                val (cns, id) = si5(n)
                m[4] = (id shr 8).toByte(); m[5] = id.toByte(); m[6] = cns.toByte()
                fun time(a: Int, p: BtPunch?) { if (p != null) put16(m, a, ((p.ms / 1000) % 43_200).toInt()) }
                time(0x13, card.start); time(0x15, card.finish); time(0x19, check)
                // SI5 stores one code byte: higher codes cannot be punched on it.
                val controls = card.controls.filter { it.code <= 255 }.take(family.capacity)
                m[0x17] = (controls.size + 1).toByte()
                var a = family.first
                for (p in controls) {
                    // Byte 0 of every 16-byte row is not a punch.
                    if (a % 16 == 0) a++
                    m[a] = p.code.toByte(); time(a + 1, p); a += 3
                }
                return m
            }
            // PTD CN PTH PTL: PTD holds PM (bit 0), day of week (bits 1-3) and code bits 8-9 (bits 6-7).
            fun record(a: Int, p: BtPunch?) {
                if (p == null) return
                val day = (p.ms / 86_400_000 % 7).toInt(); val secs = (p.ms % 86_400_000 / 1000).toInt()
                m[a] = (((p.code shr 8) and 3) shl 6 or (day shl 1) or (if (secs >= 43_200) 1 else 0)).toByte()
                m[a + 1] = p.code.toByte(); put16(m, a + 2, secs % 43_200)
            }
            val controls = card.controls.take(family.capacity)
            if (family == Family.SI6) {
                m[0x0B] = (n shr 16).toByte(); m[0x0C] = (n shr 8).toByte(); m[0x0D] = n.toByte(); m[0x12] = controls.size.toByte()
                record(0x14, card.finish); record(0x18, card.start); record(0x1C, check); record(0x20, clear)
            } else {
                record(0x08, check); record(0x0C, card.start); record(0x10, card.finish)
                m[0x16] = controls.size.toByte(); m[0x18] = family.series.toByte()
                m[0x19] = (n shr 16).toByte(); m[0x1A] = (n shr 8).toByte(); m[0x1B] = n.toByte()
            }
            controls.forEachIndexed { i, p -> record(family.first + 4 * i, p) }
            return m
        }

        private fun put16(m: ByteArray, a: Int, v: Int) { m[a] = (v shr 8).toByte(); m[a + 1] = v.toByte() }
    }
}
