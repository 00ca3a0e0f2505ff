/*
 * Formats an alternate setting as alt<n>[...], with its endpoints rendered by EndpointDescriber
 * and joined by commas.
 */
package com.alnezo

internal object AltSettingDescriber : (UsbDescriptors.AltSetting) -> CharSequence {
    override fun invoke(a: UsbDescriptors.AltSetting): CharSequence =
        "alt${a.alt}[${a.endpoints.joinToString(",", transform = EndpointDescriber)}]"
}
