/*
 * Formats an endpoint as hex address, kind and packet size. For example, address 129 bulk with 512
 * bytes gives 0x81/bulk/512. Iso is checked before bulk.
 */
package com.alnezo

internal object EndpointDescriber : (UsbDescriptors.Endpoint) -> CharSequence {
    override fun invoke(it: UsbDescriptors.Endpoint): CharSequence =
        "0x" + it.address.toString(16) + "/" +
            (if (it.isIso) "iso" else if (it.isBulk) "bulk" else "?") + "/" + it.packetBytes
}
