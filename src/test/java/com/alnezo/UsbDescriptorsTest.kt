/*
 * Feeds UsbDescriptors.parse a hand-built descriptor blob and checks the alt settings, endpoints
 * and packet sizes it returns. The blob also covers a skipped class-specific descriptor and the
 * stop on a zero length.
 */
package com.alnezo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UsbDescriptorsTest {

    @Test
    fun parsesAltSettingsEndpointsAndMultiplier() {
        val raw = intArrayOf(
            9, 2, 0, 0, 1, 1, 0, 0x80, 125,            // configuration
            9, 4, 1, 0, 0, 0x0E, 2, 0, 0,              // VS if1 alt0, no endpoints
            14, 0x24, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  // class-specific, skipped
            9, 4, 1, 1, 1, 0x0E, 2, 0, 0,              // VS if1 alt1
            7, 5, 0x81, 0x05, 0x00, 0x14, 1,           // iso IN, 1024 × 3
            9, 4, 2, 0, 1, 0x0A, 0, 0, 0,              // CDC data
            7, 5, 0x02, 0x02, 0x00, 0x02, 0,           // bulk OUT 512
            0, 0, 0                                     // bad length ends the walk
        ).map { it.toByte() }.toByteArray()
        // The configuration and class-specific descriptors produce nothing, so the three interface
        // descriptors give exactly three AltSettings.
        val alts = UsbDescriptors.parse(raw)
        assertEquals(listOf(1, 1, 2), alts.map { it.number })
        assertEquals(listOf(0, 1, 0), alts.map { it.alt })
        assertEquals(0x0E, alts[1].cls); assertEquals(2, alts[1].subclass)
        // Alt 0 is followed by a class-specific descriptor, not an endpoint, so its list stays
        // empty.
        assertTrue(alts[0].endpoints.isEmpty())
        val iso = alts[1].endpoints.single()
        assertTrue(iso.isIn && iso.isIso && !iso.isBulk)
        assertEquals(3072, iso.packetBytes)
        val bulk = alts[2].endpoints.single()
        assertTrue(!bulk.isIn && bulk.isBulk)
        // wMaxPacketSize 0x0200 has no multiplier bits set, so packetBytes is just 512.
        assertEquals(512, bulk.packetBytes)
        // The expected string combines the alt number with the endpoint's address, transfer type
        // and packet size.
        assertEquals("alt1[0x81/iso/3072]", AltSettingDescriber(alts[1]))
    }
}
