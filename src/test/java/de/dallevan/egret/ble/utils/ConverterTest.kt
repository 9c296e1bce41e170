/*
 * Checks the conversions between what the JS side sends and reads (integer codes, name strings,
 * maps whose numbers are Doubles) and the app's setting enums, device types, Bluetooth and
 * connection states and scooter records. Each enum is checked as a round trip of its codes plus
 * the fallback for unknown input. The scooter is built from a JS-style map and read back as a map.
 */
package de.dallevan.egret.ble.utils

import com.polidea.rxandroidble2.RxBleClient
import de.dallevan.egret.ble.business.communication.operation.DrivingMode
import de.dallevan.egret.ble.business.communication.settings.AutomaticHeadlights
import de.dallevan.egret.ble.business.communication.settings.DisplayBrightness
import de.dallevan.egret.ble.business.communication.settings.Language
import de.dallevan.egret.ble.business.communication.settings.SpeedLimit
import de.dallevan.egret.ble.business.communication.settings.SpeedUnit
import de.dallevan.egret.ble.core.connector.ConnectionState
import de.dallevan.egret.ble.core.device.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ConverterTest {
    @Test
    fun codesFromJsAndBack() {
        // Each known code comes back unchanged; unknown ones and null take the documented fallback.
        assertEquals(listOf(0, 1, 2, 3), listOf(0, 1, 2, 3).map { it.toLanguage().toReactRepresentation() })
        // 7 and null both lie outside the codes 0 to 3, so both fall back to GERMAN.
        assertEquals(listOf(Language.GERMAN, Language.GERMAN), listOf(7, null).map { it.toLanguage() })
        assertEquals(listOf(0, 1), listOf(0, 1).map { it.toSpeedUnit().toReactRepresentation() })
        assertEquals(listOf(SpeedUnit.KMH, SpeedUnit.KMH), listOf(2, null).map { it.toSpeedUnit() })
        assertEquals(listOf(0, 1, 2, 3), listOf(0, 1, 2, 3).map { it.toDrivingMode().toReactRepresentation() })
        assertEquals(listOf(DrivingMode.ECO_MODE, DrivingMode.ECO_MODE), listOf(9, null).map { it.toDrivingMode() })
        // Brightness also takes -1 as a code, so five codes round-trip; null alone falls back to
        // PERCENT_100.
        assertEquals(listOf(-1, 0, 1, 2, 3), listOf(-1, 0, 1, 2, 3).map { it.toDisplayBrightness().toReactRepresentation() })
        assertEquals(DisplayBrightness.PERCENT_100, null.toDisplayBrightness())
        assertEquals(listOf(0, 1, 2, 3, 4), listOf(0, 1, 2, 3, 4).map { it.toAutomaticHeadlights().toReactRepresentation() })
        // An unknown code such as 5 gives OFF, while UNSUPPORTED has no input code but goes out as
        // -1.
        assertEquals(AutomaticHeadlights.OFF, 5.toAutomaticHeadlights())
        assertEquals(-1, AutomaticHeadlights.UNSUPPORTED.toReactRepresentation())
        // Codes 0 and 2 pick the old limits and 20 and 45 the current ones; any other value, such
        // as 33, or null gives KM25.
        assertEquals(listOf(SpeedLimit.KM25OLD, SpeedLimit.KM45OLD, SpeedLimit.KM20, SpeedLimit.KM45, SpeedLimit.KM25, SpeedLimit.KM25),
            listOf(0, 2, 20, 45, 33, null).map { it.toSpeedLimit() })
    }

    @Test
    fun typesAndStates() {
        // Names match by case: lower-case "ey1" is not recognized and, like null, gives DEFAULT.
        assertEquals(listOf(DeviceType.EY_NO_PAIRING, DeviceType.EY_NO_PAIRING, DeviceType.NONE, DeviceType.DEFAULT, DeviceType.DEFAULT, DeviceType.DEFAULT),
            listOf("EY1", "EY6p", "None", "ey1", "DEFAULT", null).map { it.toDeviceType() })
        assertEquals(listOf(0, 1, 2, 3, 4), listOf(RxBleClient.State.READY, RxBleClient.State.BLUETOOTH_NOT_ENABLED,
            RxBleClient.State.BLUETOOTH_NOT_AVAILABLE, RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED,
            RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED).map { it.toReactRepresentation() })
        // The codes follow the declaration order of the three entries.
        assertEquals(listOf(0, 1, 2), ConnectionState.entries.map { it.toReactRepresentation() })
    }

    @Test
    fun scooterFromJsMapAndBack() {
        val scooter = mapOf("id" to 7.9, "identifier" to "EGX1", "serialNumber" to "WUEX1", "model" to "EGRET X",
            "hektometers" to 1234.0, "rangeEco" to 25.5, "speedUnit" to "KMH", "lastDrivingMode" to 2.0).toScooter()
        val react = scooter.toReactRepresentation()
        // Doubles are cut to Int, not rounded: id 7.9 gives 7 and rangeEco 25.5 gives 25, while
        // speedUnit stays a string.
        assertEquals(listOf(7, "EGX1", "WUEX1", "EGRET X", 1234, 25, "KMH", 2),
            listOf("id", "identifier", "serialNumber", "model", "hektometers", "rangeEco", "speedUnit", "lastDrivingMode").map { react[it] })
        // Fields absent from the input map appear as keys with null values rather than being left
        // out.
        assertTrue(listOf("batteryLevel", "firmware", "batterySerialNumber", "updatedAt").all { react.containsKey(it) && react[it] == null })
        assertNull(scooter.batteryCycles)
        // A map with only the identifier and serial number fails with NullPointerException rather
        // than giving a partial scooter.
        assertThrows(NullPointerException::class.java) { mapOf<String, Any>("identifier" to "EGX1", "serialNumber" to "S").toScooter() }
    }
}
