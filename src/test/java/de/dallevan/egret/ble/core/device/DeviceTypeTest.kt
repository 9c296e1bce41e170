/*
 * Checks how DeviceType.fromSerial sorts serial strings into EY, EY without pairing, default and
 * none, and that isEY holds for exactly the two EY kinds.
 */
package de.dallevan.egret.ble.core.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceTypeTest {
    @Test
    fun typeFromSerial() {
        fun types(vararg serials: String) = serials.map { DeviceType.fromSerial(it) }
        // Trailing digits after the first seven characters do not change the type.
        assertEquals(List(2) { DeviceType.EY }, types("WUEEY00", "WUEEY0012345"))
        assertEquals(List(8) { DeviceType.EY_NO_PAIRING }, types("WUEEY10", "WUEEY20", "WUEEY30", "WUEEY23", "WUEEY60", "WUEEY63", "WUEEY70", "WUEEY71"))
        assertEquals(List(11) { DeviceType.DEFAULT }, types("WUEX2301234567890", "WUEPR01", "WUE1NE2", "WUEGT12", "WUEXGT1", "WUEXU01", "WUEXC99", "WUEX12",
            "WUEGT0012345", "WUEGT3112345", "WUEGT0112345"))
        // An unknown EY suffix, an unknown letter pair, a foreign prefix, lowercase and an empty
        // string all give NONE, so matching is case-sensitive.
        assertEquals(List(5) { DeviceType.NONE }, types("WUEEY99", "WUEAB12", "ABCX123", "wuex123", ""))
        assertTrue(DeviceType.EY.isEY() && DeviceType.EY_NO_PAIRING.isEY() && !DeviceType.DEFAULT.isEY() && !DeviceType.NONE.isEY())
    }
}
