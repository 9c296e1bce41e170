/*
 * Checks the byte decoders for settings, operation status, odometer and firmware versions, plus
 * one list fetch over a simulated BLE connection. Each decoding test builds a raw payload with
 * bytes(), runs a fromBytes factory and compares the whole data object, so any shift in a field's
 * position or width shows up as a mismatch. The list test gives a StandInScooter characteristic a
 * write handler that notifies at once. It then runs Connection.fetchList under a five-second
 * coroutine timeout.
 */
package de.dallevan.egret.ble.business.communication

import com.polidea.rxandroidble2.RxBleConnection
import de.dallevan.egret.ble.business.communication.diagnostics.ErrorCode
import de.dallevan.egret.ble.business.communication.operation.DrivingMode
import de.dallevan.egret.ble.business.communication.operation.FindMyStatus
import de.dallevan.egret.ble.business.communication.operation.OdoStatus
import de.dallevan.egret.ble.business.communication.operation.OperationStatus
import de.dallevan.egret.ble.business.communication.settings.AutomaticHeadlights
import de.dallevan.egret.ble.business.communication.settings.Language
import de.dallevan.egret.ble.business.communication.settings.Settings
import de.dallevan.egret.ble.business.communication.settings.SpeedLimit
import de.dallevan.egret.ble.business.communication.settings.SpeedUnit
import de.dallevan.egret.ble.core.connector.Connection
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scooter.standin.StandInScooter
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class StatusDecodingTest {
    /**
     * Takes Ints so literals above 127 such as 0xFF can be written; toByte keeps the low eight
     * bits, so 200 becomes -56.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun settingsStatus() {
        // The first byte holds the flags: 0x0A leaves isActivated and speedLimitEnabled false,
        // while 0x05 below makes both true. The eight ASCII digits split into the four-digit
        // unlock code and the four-digit activation code.
        val settings = Settings.fromBytes(bytes(0x0A, 2, 75) + "98761234".toByteArray() + bytes(35, 0x7F, 1, 4))
        assertEquals(Settings(isActivated = false, displayLockEnabled = true, speedLimitEnabled = false, bluetoothAlwaysOn = true,
            language = Language.FRENCH, brightness = 75, unlockCodeDisplay = "9876", activationCode = "1234",
            speedLimit = SpeedLimit.KM35, speedUnit = SpeedUnit.MPH, automaticHeadlights = AutomaticHeadlights.LEVEL_4), settings)
        // Older scooters: no headlights byte; an unknown limit byte falls back to 45 km/h; the OLD codes carry km/h by name.
        val old = Settings.fromBytes(bytes(0x05, 0, 0) + "00000000".toByteArray() + bytes(99, 0, 0))
        assertEquals(listOf(true, true, SpeedLimit.KM45, SpeedUnit.KMH, AutomaticHeadlights.UNSUPPORTED),
            listOf(old.isActivated, old.speedLimitEnabled, old.speedLimit, old.speedUnit, old.automaticHeadlights))
        // toKmH maps each listed limit to its km/h figure, the old codes included.
        assertEquals(listOf(25, 35, 45, 10), listOf(SpeedLimit.KM25OLD, SpeedLimit.KM35OLD, SpeedLimit.KM45OLD, SpeedLimit.KM10).map { it.toKmH() })
    }

    @Test
    fun operationStatus() {
        // Traced positions: 0 flags (0x3A), 1-2 speed 0x012C = 300 giving 30, 3 power 200, 4-5 eco
        // range 0x03E8 = 1000 giving 100, 6-7 tour 5 giving 0.5, 8-9 sport 0xFFFF = 65535 giving
        // 6553.5. So two-byte fields read unsigned and are divided by ten. Then 10 range factor,
        // 11 throttle 255 read unsigned, 12 driving mode, 13 error code, 14 find-my status.
        val status = OperationStatus.fromBytes(bytes(0x3A, 0x01, 0x2C, 200, 0x03, 0xE8, 0, 5, 0xFF, 0xFF, 80, 255, 0, 7, 0x84))
        assertEquals(OperationStatus(poweredOn = false, locked = true, lightsOn = false, charging = true, temperatureLow = true,
            temperatureHigh = true, speed = 30f, powerOutput = 200, ecoModeRange = 100f, tourModeRange = 0.5f,
            sportModeRange = 6553.5f, rangeFactor = 80, throttle = 255, drivingMode = DrivingMode.OFF_OR_6KM,
            errorCode = ErrorCode.UNKNOWN, findMyStatus = FindMyStatus.UNBIND_FAULT), status)
        // Without byte 14 the find-my status is UNSUPPORTED; error 0 is NONE.
        val short = OperationStatus.fromBytes(bytes(1, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0))
        // Driving mode byte 3 decodes to SPORT_MODE here, while 0 gave OFF_OR_6KM above.
        assertEquals(listOf(FindMyStatus.UNSUPPORTED, ErrorCode.NONE, DrivingMode.SPORT_MODE), listOf(short.findMyStatus, short.errorCode, short.drivingMode))
        // Power output differences below 4 count as the same status (the notification stream drops them).
        assertEquals(short, short.copy(powerOutput = 13))
        // The hash has to agree with the loose equality, otherwise hash-based collections would
        // keep both copies.
        assertEquals(short.hashCode(), short.copy(powerOutput = 13).hashCode())
        // 14 is four above the decoded 10, the first difference that counts.
        assertNotEquals(short, short.copy(powerOutput = 14))
        assertNotEquals(short, short.copy(locked = true))
    }

    @Test
    fun odoStatus() {
        // The totals are three bytes, little-endian: 01 02 03 reads as 0x030201 and 00 01 00 as
        // 256. The trip distance is two bytes, 34 12 giving 0x1234.
        val odo = OdoStatus.fromBytes(bytes(0x01, 0x02, 0x03, 0xFF, 0xFF, 0xFF, 3, 0, 0, 0, 1, 0, 0x34, 0x12))
        assertEquals(OdoStatus(total = 0x030201, totalEco = 0xFFFFFF, totalTour = 3, totalSport = 256, tripHectoMeters = 0x1234), odo)
        assertFalse(odo.isEmpty())
        // Only the total decides emptiness: its three bytes are zero while every other byte is 9,
        // and the status still counts as empty.
        assertTrue(OdoStatus.fromBytes(ByteArray(14) { if (it > 2) 9 else 0 }).isEmpty())
    }

    @Test
    fun listAnsweredAsTheCommandIsWrittenIsKeptWhole() {
        val uuid = UUID.randomUUID()
        val scooter = StandInScooter("C4:7F:0E:00:00:02").characteristic(uuid)
        // The notifications go out from inside the write handler, before the write returns, so
        // fetchList must already be listening when it writes. The trailing single byte 4 is not
        // part of the returned list.
        scooter.onWrite = { _, _ -> listOf(bytes(1, 2), bytes(3, 4), bytes(4)).forEach { scooter.notify(uuid, it) } }
        var rx: RxBleConnection? = null
        // rx is read on the next lines, so this relies on the simulated scooter emitting the
        // connection synchronously.
        scooter.establishConnection(false).subscribe { rx = it }
        // One UUID serves as both the write and the notify characteristic. withTimeout turns a
        // hang into a failure after five seconds.
        val list = runBlocking { withTimeout(5000) { Connection(rx!!).fetchList(uuid, uuid, 7) } }
        assertEquals(listOf(listOf<Byte>(1, 2), listOf<Byte>(3, 4)), list.map { it.toList() })
    }

    @Test
    fun versions() {
        fun v(text: String) = Version.fromBytes(text.toByteArray())
        // Exactly three numeric parts are read. A leading v and anything after the third number
        // are ignored, and an empty part counts as 0. Two or four parts yield 0.0.0.
        assertEquals(listOf(Version(1, 2, 3), Version(10, 0, 1), Version(2, 0, 0), Version(0, 0, 0), Version(0, 0, 0)),
            listOf(v("1.2.3-beta"), v("v10.0.1"), v("2..0"), v("1.2"), v("1.2.3.4")))
        assertEquals("10.0.1", v("v10.0.1").toString())
        val sorted = listOf(Version(1, 0, 0), Version(0, 10, 0), Version(0, 2, 5), Version(0, 2, 4), Version(0, 2, 4))
        // Parts compare numerically, major first, so 0.10.0 sorts after 0.2.5.
        assertEquals(listOf(Version(0, 2, 4), Version(0, 2, 4), Version(0, 2, 5), Version(0, 10, 0), Version(1, 0, 0)), sorted.sorted())
        assertTrue(Version(0, 1, 1) <= Version(0, 1, 1) && Version(0, 1, 2) > Version(0, 1, 1) && Version(1, 0, 0) > Version(0, 9, 9))
    }
}
