// Replacement for usb-serial-for-android (com.github.mik3y), which no registry here serves: only the
// members UsbReader calls, on top of android.hardware.usb. Used by the app, its tests and the start
// example.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.Closeable
import java.io.IOException

/** One serial port of a USB serial device. */
interface UsbSerialPort : Closeable {
    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection)

    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    /** Returns the number of bytes read, 0 when [timeout] ms pass with no data. */
    @Throws(IOException::class)
    fun read(dest: ByteArray, timeout: Int): Int

    /** Throws when not all of [src] could be sent. */
    @Throws(IOException::class)
    fun write(src: ByteArray, timeout: Int)

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
