// Replacement for usb-serial-for-android (com.github.mik3y), which no registry here serves: only the
// members UsbReader calls. Used by the app, its tests and the start example.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Finds the attached devices a driver in the probe table serves. */
class UsbSerialProber(private val probeTable: ProbeTable) {
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> = usbManager.deviceList.values.mapNotNull(::probeDevice)

    // As in the library, the driver is built through its (UsbDevice) constructor.
    private fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        probeTable.findDriver(device)?.getConstructor(UsbDevice::class.java)?.newInstance(device)

    companion object {
        /** The CP210x products the library knows (Silicon Labs 10C4: EA60, EA70, EA71). */
        @JvmStatic
        fun getDefaultProbeTable(): ProbeTable = ProbeTable()
            .addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver::class.java)
            .addProduct(0x10C4, 0xEA70, Cp21xxSerialDriver::class.java)
            .addProduct(0x10C4, 0xEA71, Cp21xxSerialDriver::class.java)
    }
}
