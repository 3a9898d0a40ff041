// Replacement for usb-serial-for-android (com.github.mik3y), which no registry here serves: only the
// members UsbReader calls. Used by the app, its tests and the start example.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

/** A driver bound to one USB device, with its serial ports. */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
