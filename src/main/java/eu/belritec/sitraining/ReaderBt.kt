/*
 * Scans for a Bluetooth LE card reader, keeps one GATT connection to the reader the caller picks,
 * and turns the reader's notifications into card numbers and decoded punch lists. A scan runs for
 * at most 25 s and reports each recognized reader once, along with counts of other devices seen.
 * After connect, the connection moves through MTU negotiation, service discovery and two
 * notification subscriptions, one after the other, before readyForCards becomes true. A watchdog,
 * an MTU fallback and a limited backoff retry recover from stalls and drops, and generation and
 * identity checks keep stale timers from acting. All listener calls are posted to the main looper.
 */
package eu.belritec.sitraining

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Holds at most one scan and one GATT connection at a time. captureNumberOnly is asked again at
 * every card insertion, so number-only mode can be switched while a connection is open.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class ReaderBt(
    private val context: Context,
    private val listener: Listener,
    private val captureNumberOnly: () -> Boolean = { false }
) {
    // Each method is called through a post to the main-thread handler, never straight from a
    // Bluetooth callback.
    interface Listener {
        fun discovered(name: String, address: String)
        fun status(message: String)
        fun number(number: Long)
        fun card(card: BtCard)
        fun diagnostics(message: String)
    }

    private val main = Handler(Looper.getMainLooper())
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    // The adapter is read from the manager on each access and can be null. scan checks isEnabled
    // before later code uses it with !!.
    private val adapter: BluetoothAdapter? get() = manager.adapter

    private val suffix = "-6AEC-4628-A146-F3E95BC49E62"
    // Builds a full UUID by placing a four-digit short id between the fixed prefix and suffix, so
    // id("0012") gives the card state characteristic.
    private fun id(shortId: String) = UUID.fromString("BD51$shortId$suffix")
    private val settingsService = id("0001")
    private val readoutService = id("0011")
    private val cardStateId = id("0012")
    private val cardDataId = id("0013")
    // This is the standard client characteristic configuration descriptor. subscribe writes
    // ENABLE_NOTIFICATION_VALUE to it.
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private var scanning = false
    private var gatt: BluetoothGatt? = null
    private var cardData: BluetoothGattCharacteristic? = null
    private var cardState: BluetoothGattCharacteristic? = null
    // 0 while the descriptor write for card state is pending, and 1 while the one for card data is
    // pending.
    private var subscriptionStep = 0
    private var desiredAddress: String? = null
    // Starts as true, so the watchdog and retries do nothing until connect clears it. disconnect
    // sets it back to true.
    private var intentionalDisconnect = true
    private var retryCount = 0
    // Each connect or disconnect increments this. A retry runnable captures the value when
    // scheduled and exits if it has changed.
    private var retryGeneration = 0
    private var retryTask: Runnable? = null
    private var connectWatchdog: Runnable? = null
    private var mtuFallback: Runnable? = null
    // Set once discovery is requested, so the MTU callback and the MTU fallback cannot both start
    // service discovery.
    private var discoveryStarted = false
    // Volatile because GATT callbacks write it while isReadyForCards may read it from another
    // thread.
    @Volatile private var readyForCards = false
    private var scanTimeout: Runnable? = null
    private var lastScanStart = 0L
    private var buffer = ByteArrayOutputStream()
    // Total byte count of the fragmented transfer in progress. 0 means no transfer is open and
    // continuation fragments are ignored.
    private var expectedSize = 0
    private var cardReadStartMs = 0L
    private var filteredScan = true
    // Insertion-ordered sets of addresses, used to report each device and each reader only once
    // per scan.
    private val seenBle = linkedSetOf<String>()
    private val seenReaders = linkedSetOf<String>()
    // Limited to eight example entries, each a name plus the last five characters of the address.
    private val otherExamples = mutableListOf<String>()

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(type: Int, result: ScanResult) {
            try {
                val device = result.device ?: return
                val address = device.address
                // The name comes from the advertisement first, then from the device's cached name,
                // then from a placeholder. The device lookup is wrapped because it can throw
                // without the connect permission.
                val name = result.scanRecord?.deviceName?.takeIf { it.isNotBlank() }
                    ?: runCatching { device.name }.getOrNull()?.takeIf { it.isNotBlank() }
                    ?: "(без име)"
                val hasServiceUuid = result.scanRecord
                    ?.serviceUuids
                    ?.any { it.uuid == settingsService } == true
                // A device counts as a reader if it advertises the settings service UUID or its
                // name starts with the checked prefix. An unfiltered scan therefore still
                // recognizes readers by name.
                val looksLikeReader = hasServiceUuid || name.startsWith("Reader BT", ignoreCase = true)
                val firstTime = seenBle.add(address)
                if (firstTime) {
                    // Only non-reader devices are kept as examples, and only on their first
                    // sighting.
                    if (!looksLikeReader && otherExamples.size < 8) {
                        otherExamples += "$name [${address.takeLast(5)}]"
                    }
                    publishDiagnostics()
                }
                // seenReaders.add is false for repeat advertisements, so discovered fires once per
                // reader per scan.
                if (looksLikeReader && seenReaders.add(address)) {
                    // The placeholder is swapped for a label that signals the reader was matched
                    // by UUID.
                    val displayName = if (name == "(без име)") "Reader BT (UUID)" else name
                    readersFound += 1
                    main.post { listener.discovered(displayName, address) }
                    report("Открит Reader BT · $address · RSSI ${result.rssi} dBm")
                    publishDiagnostics()
                }
            } catch (error: SecurityException) {
                report("Няма разрешение за Bluetooth CONNECT: ${error.message}")
            } catch (error: Exception) {
                report("BLE резултат: ${error.javaClass.simpleName}: ${error.message}")
            }
        }

        // Batched results are replayed through the single-result handler, so the deduplication and
        // diagnostics logic applies to them as well.
        override fun onBatchScanResults(results: List<ScanResult>) { results.forEach { onScanResult(1, it) } }
        override fun onScanFailed(errorCode: Int) {
            val meaning = when (errorCode) {
                1 -> "ALREADY_STARTED"
                2 -> "APPLICATION_REGISTRATION_FAILED"
                3 -> "INTERNAL_ERROR"
                4 -> "FEATURE_UNSUPPORTED"
                5 -> "OUT_OF_HARDWARE_RESOURCES"
                6 -> "SCANNING_TOO_FREQUENTLY"
                else -> "неизвестен"
            }
            report("Android BLE Scan Failed: $errorCode ($meaning). Ако е 6 — изчакай поне 30 сек.")
            // Clears the scanning flag and cancels the pending timeout, so a new scan can be
            // started later.
            stopScan()
        }
    }

    fun isReadyForCards(): Boolean = readyForCards

    private var readersFound = 0

    private fun report(message: String): Boolean = main.post { listener.status(message) }

    // Builds the text from current counts on the calling thread, then posts only the finished
    // string.
    private fun publishDiagnostics() {
        val others = if (otherExamples.isEmpty()) "няма" else otherExamples.joinToString("; ")
        val message = buildString {
            append("BLE устройства: ")
            append(seenBle.size)
            append(" · Reader BT: ")
            append(seenReaders.size)
            append("\nДруги BLE устройства: ")
            append(others)
        }
        main.post { listener.diagnostics(message) }
    }

    // onlyReader chooses between a scan filtered by the settings service UUID and a diagnostic
    // scan of all advertisements.
    fun scan(onlyReader: Boolean = true) {
        if (adapter?.isEnabled != true) { report("Включи Bluetooth на телефона."); return }
        try {
            // Android throttles frequent BLE scans, so repeated starts are debounced.
            val now = SystemClock.elapsedRealtime()
            // Rejects a new start within 6.5 s of the last one. For example, 2000 ms after a start
            // the wait shown is (4500 / 1000) + 1 = 5 seconds.
            if (lastScanStart != 0L && now - lastScanStart < 6500L) {
                report("Изчакай ${((6500L - (now - lastScanStart)) / 1000L) + 1L} сек. преди ново търсене — Android ограничава честите BLE сканирания.")
                return
            }
            // Stops any earlier scan and clears the per-scan sets before registering the callback
            // again, so counts start fresh.
            stopScan(); filteredScan = onlyReader
            seenBle.clear(); seenReaders.clear(); otherExamples.clear(); readersFound = 0
            publishDiagnostics()
            val scanner = adapter!!.bluetoothLeScanner
            if (scanner == null) {
                report("Android не предоставя BLE скенер. Провери Bluetooth и разрешенията на приложението.")
                return
            }
            // A null filter list means every advertisement reaches scanCallback.
            val filters = if (onlyReader) {
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(settingsService)).build())
            } else null
            scanner.startScan(
                filters,
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build(),
                scanCallback
            )
            scanning = true
            lastScanStart = SystemClock.elapsedRealtime()
            report(
                if (onlyReader) {
                    "BLE сканирането започна (филтър SPORTident UUID, 25 сек.). СЕГА постави Service/OFF картата."
                } else {
                    "Диагностично BLE сканиране започна (всички устройства, 25 сек.). СЕГА постави Service/OFF картата."
                }
            )
            // After 25 s, if the scan is still active, this picks a message. With no devices seen,
            // the text depends on whether the scan was filtered. With devices but no reader, it
            // reports the device count. Otherwise it reports the reader count.
            scanTimeout = Runnable {
                if (scanning) {
                    stopScan()
                    if (readersFound == 0) {
                        report(if (seenBle.isEmpty()) {
                            if (filteredScan) {
                                "Reader BT не е намерен по SPORTident UUID. Пробвай 'Диагностика: всички BLE устройства'. Провери червения LED."
                            } else {
                                "Android не отчете BLE реклами. Провери разрешенията, местоположението и Bluetooth; пробвай в Config App."
                            }
                        } else {
                            "Android вижда ${seenBle.size} BLE устройства, но нито едно не е разпознато като Reader BT. Провери червения LED."
                        })
                    }
                    else report("Търсенето приключи · Reader BT: ${seenReaders.size}. Избери станцията за свързване.")
                }
            }
            main.postDelayed(scanTimeout!!, 25_000)
        } catch (error: SecurityException) {
            report("Липсва разрешение за Bluetooth: ${error.message}")
        } catch (error: Exception) { report("BLE Scan: ${error.javaClass.simpleName}: ${error.message}") }
    }

    // Cancels the timeout even if no scan is running. Errors from the platform stop call are
    // ignored, and scanning is cleared afterward.
    fun stopScan() {
        scanTimeout?.let { main.removeCallbacks(it) }
        scanTimeout = null
        if (!scanning) return
        try { adapter!!.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: Exception) {}
        scanning = false
    }

    // Stops scanning, resets the retry budget, bumps the generation so queued retries exit, and
    // closes any old GATT before opening the new one.
    fun connect(address: String) {
        stopScan()
        desiredAddress = address
        intentionalDisconnect = false
        retryCount = 0
        retryGeneration += 1
        retryTask?.let { main.removeCallbacks(it) }
        retryTask = null
        closeGattOnly()
        startGattConnection(address)
    }

    private fun startGattConnection(address: String) {
        // Retries that fire after disconnect, or for an address that is no longer the target, end
        // here.
        if (intentionalDisconnect || desiredAddress != address) return
        try {
            discoveryStarted = false
            report("Свързване с Reader BT…")
            val newGatt = adapter!!.getRemoteDevice(address)
                .connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            // A null GATT counts as a failed attempt and uses the same backoff as other failures.
            if (newGatt == null) { scheduleReconnect(); return }
            gatt = newGatt
            connectWatchdog?.let(main::removeCallbacks)
            // If the connection has not reached readyForCards within 18 s, it is closed and
            // retried. The identity check makes a watchdog left over from a replaced GATT do
            // nothing.
            connectWatchdog = Runnable {
                if (gatt === newGatt && !readyForCards && !intentionalDisconnect) {
                    report("Reader BT: 18 s без готов прочит — опит за нова връзка")
                    closeGattOnly(); scheduleReconnect()
                }
            }
            main.postDelayed(connectWatchdog!!, 18_000)
        } catch (error: Exception) {
            report("Reader BT: ${error.message}")
            scheduleReconnect()
        }
    }

    // At most one retry is pending at a time, and at most three run per connect. The third failure
    // leaves only a message.
    private fun scheduleReconnect() {
        val address = desiredAddress ?: return
        if (intentionalDisconnect || retryCount >= 3 || retryTask != null) {
            if (!intentionalDisconnect && retryCount >= 3) {
                report("Reader BT е разкачен. Активирай станцията и натисни Свържи.")
            }
            return
        }
        // Delays grow as 3000 ms, then 6000 ms, then 12000 ms, and the cap holds the value at 12
        // s.
        val delay = (3_000L shl retryCount).coerceAtMost(12_000L)
        retryCount += 1
        val expectedGeneration = retryGeneration
        retryTask = Runnable {
            // Cleared first, so a failure inside startGattConnection can schedule the next retry.
            retryTask = null
            if (!intentionalDisconnect &&
                retryGeneration == expectedGeneration &&
                desiredAddress == address
            ) {
                closeGattOnly()
                startGattConnection(address)
            }
        }
        report("Reader BT: повторно свързване $retryCount/3…")
        main.postDelayed(retryTask!!, delay)
    }

    // Closes the link and clears per-connection state but keeps desiredAddress and the retry
    // state. This lets connect and retries reuse it.
    private fun closeGattOnly() {
        readyForCards = false
        connectWatchdog?.let(main::removeCallbacks); connectWatchdog = null
        mtuFallback?.let(main::removeCallbacks); mtuFallback = null
        val oldGatt = gatt
        gatt = null
        try {
            oldGatt?.disconnect()
            oldGatt?.close()
        } catch (_: Exception) {}
        // Drops the characteristics and any partial fragmented transfer, so a new connection
        // starts with an empty buffer.
        cardState = null; cardData = null; buffer.reset(); expectedSize = 0
    }

    fun disconnect() {
        intentionalDisconnect = true
        desiredAddress = null
        // Incrementing the generation makes any retry runnable still in flight ignore itself.
        retryGeneration += 1
        retryTask?.let(main::removeCallbacks)
        retryTask = null
        closeGattOnly()
    }

    private val callback = object : BluetoothGattCallback() {
        // Only a successful connected state takes the first branch. Any other state or status
        // counts as a drop, but only for the current GATT, so late events from closed connections
        // are ignored.
        override fun onConnectionStateChange(connectedGatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                report("BLE свързан. Договаряне на MTU…")
                // If onMtuChanged has not arrived within 2.5 s, service discovery starts anyway.
                mtuFallback = Runnable {
                    if (gatt === connectedGatt && !discoveryStarted) {
                        report("MTU отговорът се забави. Откриване на услуги…")
                        discoverServices(connectedGatt)
                    }
                }
                main.postDelayed(mtuFallback!!, 2_500)
                // Asks for an MTU of 517. If the request is rejected at once, the fallback is
                // cancelled and discovery starts immediately.
                if (!connectedGatt.requestMtu(517)) {
                    mtuFallback?.let(main::removeCallbacks)
                    report("MTU заявката не беше приета. Откриване на услуги…")
                    discoverServices(connectedGatt)
                }
            } else if (gatt === connectedGatt) {
                readyForCards = false
                connectWatchdog?.let(main::removeCallbacks); connectWatchdog = null
                mtuFallback?.let(main::removeCallbacks); mtuFallback = null
                report("Bluetooth прекъсна: GATT=$status, state=$newState")
                // gatt is cleared before close, so the identity checks in the watchdog and the
                // fallback fail for this connection.
                gatt = null
                try { connectedGatt.close() } catch (_: Exception) {}
                if (!intentionalDisconnect) scheduleReconnect()
            }
        }
        // Discovery goes ahead whatever the status. A failed MTU negotiation only shows up in the
        // reported code.
        override fun onMtuChanged(connectedGatt: BluetoothGatt, mtu: Int, status: Int) {
            mtuFallback?.let(main::removeCallbacks); mtuFallback = null
            report("MTU=$mtu (код=$status). Откриване на услуги…")
            discoverServices(connectedGatt)
        }

        private fun discoverServices(connectedGatt: BluetoothGatt) {
            // Ignores stale connections and repeat calls. discoveryStarted stays set even if the
            // platform refuses the request.
            if (gatt !== connectedGatt || discoveryStarted) return
            discoveryStarted = true
            if (!connectedGatt.discoverServices()) {
                report("Android не успя да стартира търсене на BLE услуги.")
            } else {
                report("Търсене на BLE услуги…")
            }
        }
        override fun onServicesDiscovered(connectedGatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) { readyForCards = false; report("Грешка при откриване на BLE услуги: $status"); return }
            val service = connectedGatt.getService(readoutService)
            cardState = service?.getCharacteristic(cardStateId)
            cardData = service?.getCharacteristic(cardDataId)
            // Both the card state and card data characteristics are required. Without either one
            // the reader never becomes ready.
            if (cardState == null || cardData == null) { readyForCards = false; report("Липсва SI Readout Service или характеристики. Провери дали това е Reader BT."); return }
            // Subscriptions run one at a time because Android GATT accepts one outstanding
            // operation. Card state goes first, and its write callback starts card data.
            subscriptionStep = 0
            subscribe(connectedGatt, cardState!!)
        }
        private fun subscribe(connectedGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Turns on local delivery of notifications, then writes the remote descriptor. Both
            // steps are needed for notifications to arrive.
            if (!connectedGatt.setCharacteristicNotification(characteristic, true)) { report("Неуспешно включване на локалните BLE известия."); return }
            val descriptor = characteristic.getDescriptor(cccd)
            if (descriptor == null) { report("Липсва BLE CCCD."); return }
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (!connectedGatt.writeDescriptor(descriptor)) report("Неуспешно включване на известията.")
        }
        override fun onDescriptorWrite(connectedGatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) { readyForCards = false; report("BLE известия: грешка $status"); return }
            // The first successful write chains to card data. The second marks the reader ready,
            // cancels the watchdog and restores the full retry budget.
            if (subscriptionStep == 0) { subscriptionStep=1; subscribe(connectedGatt, cardData!!) }
            else { readyForCards = true; connectWatchdog?.let(main::removeCallbacks); connectWatchdog = null; retryCount = 0; report("Reader BT готов — постави SI-карта.") }
        }
        // The older overload reads the value from a shared characteristic object, so it copies the
        // value before processing.
        override fun onCharacteristicChanged(connectedGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) = process(characteristic.uuid, characteristic.value.copyOf())
        override fun onCharacteristicChanged(connectedGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) = process(characteristic.uuid, value)
        // Frame layout is a little-endian 16-bit command, then a 16-bit payload length, then the
        // payload. Command 0x1110 with payload [1] becomes 10 11 01 00 01.
        private fun writeRequest(command: Int, payload: ByteArray = byteArrayOf()) {
            val characteristic = cardData ?: return; val connectedGatt = gatt ?: return
            val frame=ByteBuffer.allocate(4+payload.size).order(ByteOrder.LITTLE_ENDIAN).putShort(command.toShort()).putShort(payload.size.toShort()).put(payload).array()
            characteristic.writeType=BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; characteristic.value=frame
            if(!connectedGatt.writeCharacteristic(characteristic)) report("Заявката за прочит не беше изпратена.")
        }
        private fun process(uuid: UUID, value: ByteArray) {
            // Every packet needs at least the 4-byte kind and length header.
            if (value.size < 4) return
            if (uuid == cardStateId) {
                // FastCardNumber parses the state notification. A null result means nothing is
                // done.
                val captured = FastCardNumber.fromReaderBtState(value)
                if (captured != null) {
                    // In number-only mode, only the number is delivered, and the 0x1110 request
                    // that follows a decoded card is sent without a full read.
                    if (captureNumberOnly()) {
                        main.post { listener.number(captured) }
                        writeRequest(0x1110, byteArrayOf(1))
                        return
                    }
                    // Recorded so the report after decoding can show how long the read took.
                    cardReadStartMs = SystemClock.elapsedRealtime()
                    report("Карта поставена. Прочитане…"); writeRequest(0x1102)
                }
                return
            }
            if (uuid!=cardDataId) return
            // Header: kind at bytes 0–1 and payload length at 2–3. Packets shorter than the stated
            // length are dropped.
            val kind=u16(value,0); val len=u16(value,2); if(value.size<4+len) return
            // Fragmented transfer: command 1 starts, 0 continues, 2 finishes the frame
            if(kind==0xA101){
                // The fragment command byte comes right after the header, at index 4.
                val command=value[4].toInt() and 0xff
                when(command){
                    // The start fragment carries the total size in bytes 5–8, and sizes outside
                    // 4..65536 are rejected. For example, with len=20, 15 data bytes are copied
                    // from index 9.
                    1->{ if(len<5)return; expectedSize=u32(value,5).toInt(); buffer.reset(); if(expectedSize !in 4..65536){expectedSize=0;return}; buffer.write(value,9,len-5)}
                    // Middle and last fragments append len−1 bytes from index 5. Growing past
                    // expectedSize drops the transfer. The last fragment decodes only if the size
                    // matches exactly.
                    0,2->{ if(expectedSize==0)return; buffer.write(value,5,len-1); if(buffer.size()>expectedSize){expectedSize=0;buffer.reset();report("Повреден BLE пакет.");return}; if(command==2){val full=buffer.toByteArray(); val ok=full.size==expectedSize; expectedSize=0;buffer.reset(); if(ok)decode(full) else report("Непълен BLE пакет.")}}
                }
            } else decode(value)
        }
        // Record layout: kind 0x1102 or 0x1103, payload length, card number u32 at 4, family at 8,
        // punch count u16 at 9–10, then 8-byte punch entries.
        private fun decode(packet: ByteArray) {
            if (packet.size < 11) return
            val kind = u16(packet,0); if(kind != 0x1102 && kind != 0x1103) return
            val payloadLen = u16(packet,2); if(4+payloadLen > packet.size || payloadLen < 7) return
            val cardNumber = u32(packet,4); val family = packet[8].toInt() and 0xff; val count = u16(packet,9)
            // The count is limited to 256 and must fit within the declared payload before any
            // punch is read.
            if(count > 256 || 11+count*8 > 4+payloadLen) { report("Непълен запис от SI-картата."); return }
            val punches = (0 until count).map { i ->
                val offset = 12+i*8
                // Each punch reads one byte at its offset, a u16 at +1 and a u32 at +3. For i=1
                // the offset is 20, so the u32 covers bytes 23–26.
                BtPunch(packet[offset].toInt() and 0xff, u16(packet,offset+1), u32(packet,offset+3))
            }
            main.post { listener.card(BtCard(cardNumber, family, punches)) }
            // readMs is −1 when no insertion time was recorded, for example in number-only mode,
            // and then the timing is left out.
            val readMs = if (cardReadStartMs > 0L) SystemClock.elapsedRealtime() - cardReadStartMs else -1L
            cardReadStartMs = 0L
            report("Прочетена SI $cardNumber · $count записа" + if (readMs >= 0L) " · BLE прочит $readMs ms" else "")
            // Sends the same 0x1110 request with payload byte 1 that number-only mode sends.
            writeRequest(0x1110, byteArrayOf(1))
        }
    }
}

/**
 * Reads two bytes as an unsigned little-endian value. Bytes 34 12 give 0x1234.
 */
internal fun u16(bytes: ByteArray, offset: Int) = (bytes[offset].toInt() and 255) or ((bytes[offset+1].toInt() and 255) shl 8)
/**
 * Combines two little-endian u16 values, low half first. The mask keeps the Long non-negative for
 * values up to 0xFFFFFFFF.
 */
internal fun u32(bytes: ByteArray, offset: Int) = (u16(bytes,offset).toLong() or (u16(bytes,offset+2).toLong() shl 16)) and 0xffffffffL
