/*
 * Checks the reversible mapping between a MAC address and the identifier generated from it, and
 * the comparison of the two.
 */
package de.dallevan.egret.ble.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MacManglerTest {
    @Test
    fun identifierGeneratedFromMacAndBack() {
        // Digits rotate by 5, hex letters A-F by 5 of 6; lower case is raised, colons go, anything else passes.
        assertEquals("FA67", macToGeneratedIdentifier("ab:12"))
        assertEquals("567890123445ABCDEF", macToGeneratedIdentifier("01:23:45:67:89:90:BC:DE:FA"))
        assertEquals("G", macToGeneratedIdentifier("G"))
        // Decoding rotates back, raises lower case and puts a colon after every pair: F to A, A to
        // B, 6 to 1, 7 to 2.
        assertEquals("AB:12", generatedIdentifierToMac("fa67"))
        val mac = "C4:7F:0E:12:34:56"
        assertEquals(mac, generatedIdentifierToMac(macToGeneratedIdentifier(mac)))
        assertTrue(compareMacAndGeneratedIdentifier(mac.lowercase(), macToGeneratedIdentifier(mac).lowercase()))
        // The bare MAC without colons is not its identifier.
        assertFalse(compareMacAndGeneratedIdentifier(mac, mac.replace(":", "")))
    }
}
