// Stand-in for the SPORTident Reader BT (Bluetooth LE, SI readout service), used in tests and the start
// example. It is hosted by Robolectric's Bluetooth adapter, LE scanner, device and GATT shadows: it
// advertises the SPORTident settings service, offers the readout service with its card state and card
// data characteristics, and notifies a given BtCard as the real reader does: CardStateChange (0x1101),
// then, when the app asks for it (02 11 00 00), the card data message 0x1102, segmented (0xA101) when
// it is longer than a notification (shared/design/devices.md §4.2). Notifications are posted to the
// main looper, so the test idles it (waitForIdle / waitUntil) to deliver them.
//
// Public API:
//   ReaderBtDevice.install(address, name)  turns Bluetooth on, grants the Bluetooth permissions and puts
//                                          the reader in the scanner's results; call it before the
//                                          app scans. The app then connects through its own GATT calls.
//   ready                                  true once the app has subscribed to both characteristics.
//   insert(card) / remove()                inserts a card (state "in"; its data is sent on request) /
//                                          pulls it (state "out").
//   notifySize                             bytes per notification (MTU 517 - 3); set it lower to make
//                                          the data message arrive in segments.
//   writes                                 what the app wrote to the data characteristic, e.g. 02 11 00 00
//                                          (read request) and 10 11 01 00 01 (feedback OK).
package eu.belritec.sitraining.devices

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import eu.belritec.sitraining.BtCard
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

class ReaderBtDevice private constructor(val device: BluetoothDevice) {
    private val main = Handler(Looper.getMainLooper())
    private val written = mutableListOf<ByteArray>()
    val writes: List<ByteArray> get() = synchronized(written) { written.map { it.copyOf() } }
    var notifySize = 514
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var state: BluetoothGattCharacteristic? = null
    private var data: BluetoothGattCharacteristic? = null
    private var subscribed = 0
    private var card: BtCard? = null
    val ready: Boolean get() = subscribed >= 2

    fun insert(card: BtCard) { this.card = card; notify(state, stateChange(card, 1)) }

    fun remove() { card?.let { notify(state, stateChange(it, 0)) }; card = null }

    private fun notify(characteristic: BluetoothGattCharacteristic?, value: ByteArray) {
        val g = gatt ?: error("The app has not connected to the Reader BT")
        main.post { app?.onCharacteristicChanged(g, characteristic!!, value) }
    }

    // Builds the readout service on each new GATT connection of the app and reports it connected.
    private fun connected(g: BluetoothGatt) {
        val service = BluetoothGattService(uuid("0011"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        fun characteristic(id: String, properties: Int) = BluetoothGattCharacteristic(uuid(id), properties, BluetoothGattCharacteristic.PERMISSION_WRITE)
            .apply { addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }
            .also { service.addCharacteristic(it) }
        val s = characteristic("0012", BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        val d = characteristic("0013", BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE)
        val shadow = shadowOf(g)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(s); shadow.allowCharacteristicNotification(d)
        gatt = g; app = shadow.gattCallback; state = s; data = d; subscribed = 0
        shadow.gattCallback = Relay(app!!)
        // Posted: the app keeps the GATT only once connectGatt has returned.
        main.post { shadow.notifyConnection(device.address) }
    }

    // Passes every callback on to the app's and sees the app's writes.
    private inner class Relay(private val to: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = to.onConnectionStateChange(g, status, newState)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = to.onMtuChanged(g, mtu, status)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = to.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true) subscribed++
            to.onDescriptorWrite(g, descriptor, status)
        }
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) = to.onCharacteristicChanged(g, characteristic)
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) = to.onCharacteristicChanged(g, characteristic, value)
        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value.copyOf()
            synchronized(written) { written += value }
            // A read request (0x1102, no payload) is answered with the inserted card's data.
            val c = card
            if (value.contentEquals(READ_REQUEST) && c != null) segments(cardData(c)).forEach { notify(data, it) }
            to.onCharacteristicWrite(g, characteristic, status)
        }
    }

    // The message whole when it fits one notification, else segments: 01 A1 len 01 total(u32) bytes…,
    // then 01 A1 len 00 bytes… and a last 01 A1 len 02 bytes….
    private fun segments(message: ByteArray): List<ByteArray> {
        if (message.size <= notifySize) return listOf(message)
        val out = mutableListOf<ByteArray>()
        var at = minOf(notifySize - 9, message.size)
        out += header(1, 5 + at).put(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(message.size).array()).put(message, 0, at).array()
        while (at < message.size) {
            val n = minOf(notifySize - 5, message.size - at)
            out += header(if (at + n == message.size) 2 else 0, 1 + n).put(message, at, n).array()
            at += n
        }
        return out
    }

    private fun header(command: Int, length: Int): ByteBuffer =
        ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN).putShort(0xA101.toShort()).putShort(length.toShort()).put(command.toByte())

    companion object {
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val READ_REQUEST = byteArrayOf(0x02, 0x11, 0x00, 0x00)
        private const val STATION = 10

        private fun uuid(id: String): UUID = UUID.fromString("BD51$id-6AEC-4628-A146-F3E95BC49E62")

        // CardStateChange 0x1101: u32 card, u8 state (1 in, 0 out), u16 station code.
        private fun stateChange(card: BtCard, inserted: Int): ByteArray = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(0x1101).putShort(7).putInt(card.number.toInt()).put(inserted.toByte()).putShort(STATION.toShort()).array()

        // Card data 0x1102: u32 card, u8 family, u16 count, then per punch u8 control info, u8 type,
        // u16 code, u32 ms since Sunday 00:00.
        private fun cardData(card: BtCard): ByteArray {
            val b = ByteBuffer.allocate(11 + 8 * card.punches.size).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(0x1102).putShort((7 + 8 * card.punches.size).toShort())
                .putInt(card.number.toInt()).put(card.family.toByte()).putShort(card.punches.size.toShort())
            card.punches.forEach { b.put(0).put(it.type.toByte()).putShort(it.code.toShort()).putInt(it.ms.toInt()) }
            return b.array()
        }

        @JvmStatic @JvmOverloads
        fun install(address: String = "C8:1F:66:10:00:17", name: String = "Reader BT 1000017"): ReaderBtDevice {
            val context = RuntimeEnvironment.getApplication()
            shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName(name)
            val reader = ReaderBtDevice(device)
            shadowOf(device).setGattConnectionInterceptor { reader.connected(it) }
            // Flags, the settings service UUID (128-bit, little-endian) and the complete local name.
            val service = uuid("0001")
            val uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
            val nameBytes = name.toByteArray(Charsets.UTF_8)
            val adv = byteArrayOf(2, 1, 6, 17, 7) + uuidBytes + byteArrayOf((nameBytes.size + 1).toByte(), 9) + nameBytes
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0))
            return reader
        }
    }
}
