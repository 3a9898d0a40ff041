// Replacement for usb-serial-for-android (com.github.mik3y), which no registry here serves: only the
// members UsbReader calls. Used by the app, its tests and the start example.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** Maps a USB vendor and product id to the driver class that serves it. */
class ProbeTable {
    private val products = HashMap<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(vendorId: Int, productId: Int, driverClass: Class<out UsbSerialDriver>): ProbeTable {
        products[vendorId to productId] = driverClass
        return this
    }

    fun findDriver(device: UsbDevice): Class<out UsbSerialDriver>? = products[device.vendorId to device.productId]
}
