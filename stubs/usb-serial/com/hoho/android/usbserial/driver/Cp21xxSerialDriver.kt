// Replacement for usb-serial-for-android (com.github.mik3y), which no registry here serves: the
// Silicon Labs CP210x driver with only the members UsbReader calls, on top of android.hardware.usb.
// Used by the app, its tests and the start example (under Robolectric's USB shadows). Reads run
// through a UsbRequest of one byte at a time, which the shadows serve; a real CP210x sends 64-byte
// packets, so real hardware needs the real library.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class Cp21xxSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    // One port per interface, as on the multi-port CP2105/CP2108.
    override val ports: List<UsbSerialPort> = (0 until device.interfaceCount).map { Cp21xxSerialPort(it) }

    private inner class Cp21xxSerialPort(private val portNumber: Int) : UsbSerialPort {
        private var connection: UsbDeviceConnection? = null
        private var usbInterface: UsbInterface? = null
        private var writeEndpoint: UsbEndpoint? = null
        private var request: UsbRequest? = null
        // Bytes the read pump received; LOST marks the end of the link.
        private val received = LinkedBlockingQueue<Int>()

        override fun open(connection: UsbDeviceConnection) {
            if (this.connection != null) throw IOException("Already open")
            val iface = device.getInterface(portNumber)
            if (!connection.claimInterface(iface, true)) throw IOException("Could not claim interface $portNumber")
            var readEndpoint: UsbEndpoint? = null
            for (i in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(i)
                if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                if (ep.direction == UsbConstants.USB_DIR_IN) readEndpoint = ep else writeEndpoint = ep
            }
            if (readEndpoint == null || writeEndpoint == null) throw IOException("No bulk endpoints")
            this.connection = connection; usbInterface = iface
            control(IFC_ENABLE, UART_ENABLE)
            control(SET_MHS, MCR_ALL or CONTROL_WRITE_DTR or CONTROL_WRITE_RTS)
            val req = UsbRequest()
            if (!req.initialize(connection, readEndpoint)) throw IOException("Could not start reading")
            request = req; received.clear()
            Thread({ pump(connection, req) }, "usb-serial-read").apply { isDaemon = true; start() }
        }

        // Moves the device's bytes, one request of one byte at a time, into the received queue
        // until the request is closed or the link fails.
        private fun pump(conn: UsbDeviceConnection, req: UsbRequest) {
            val one = ByteBuffer.allocate(1)
            try {
                while (true) {
                    one.clear()
                    if (!req.queue(one) || conn.requestWait() !== req) break
                    received.put(one.get(0).toInt() and 0xff)
                }
            } catch (_: Exception) {
            } finally { received.put(LOST) }
        }

        private fun control(request: Int, value: Int, data: ByteArray? = null) {
            val conn = connection ?: throw IOException("Connection closed")
            val result = conn.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, portNumber, data, data?.size ?: 0, USB_WRITE_TIMEOUT_MILLIS)
            if (result < 0) throw IOException("Control transfer $request failed: $result")
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val baud = byteArrayOf(baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte())
            control(SET_BAUDRATE, 0, baud)
            // Data bits in the high byte, parity in bits 4-7, stop bits in bits 0-3 (0 = one).
            control(SET_LINE_CTL, (dataBits shl 8) or (parity shl 4) or if (stopBits == UsbSerialPort.STOPBITS_1) 0 else 2)
        }

        override fun read(dest: ByteArray, timeout: Int): Int {
            if (connection == null) throw IOException("Connection closed")
            val first = received.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return 0
            var count = 0
            var next: Int? = first
            while (next != null && count < dest.size) {
                if (next == LOST) {
                    // Keeps the mark for the next call when bytes were already read.
                    if (count == 0) throw IOException("Connection lost")
                    received.put(LOST); break
                }
                dest[count++] = next.toByte()
                if (count < dest.size) next = received.poll()
            }
            return count
        }

        override fun write(src: ByteArray, timeout: Int) {
            val conn = connection ?: throw IOException("Connection closed")
            val written = conn.bulkTransfer(writeEndpoint, src, src.size, timeout)
            if (written < src.size) throw IOException("Error writing ${src.size} bytes at offset 0, length=${written}")
        }

        override fun close() {
            val conn = connection ?: throw IOException("Already closed")
            try { control(IFC_ENABLE, UART_DISABLE) } catch (_: Exception) {}
            try { request?.close() } catch (_: Exception) {}
            try { conn.releaseInterface(usbInterface) } catch (_: Exception) {}
            connection = null; request = null; usbInterface = null
            conn.close()
        }
    }

    private companion object {
        const val USB_WRITE_TIMEOUT_MILLIS = 5000
        const val REQTYPE_HOST_TO_DEVICE = 0x41
        const val IFC_ENABLE = 0x00
        const val SET_LINE_CTL = 0x03
        const val SET_MHS = 0x07
        const val SET_BAUDRATE = 0x1E
        const val UART_ENABLE = 0x0001
        const val UART_DISABLE = 0x0000
        const val CONTROL_WRITE_DTR = 0x0100
        const val CONTROL_WRITE_RTS = 0x0200
        const val MCR_ALL = 0x0003
        const val LOST = -1
    }
}
