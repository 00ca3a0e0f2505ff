/*
 * Accepts an interface only when its class is CDC data. Subclass and protocol are not checked.
 */
package com.alnezo

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbInterface

internal object CdcInterfaceFilter : (UsbInterface) -> Boolean {
    override fun invoke(it: UsbInterface) = it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA
}
