/*
 * Drives the EY side of the module end to end through BleHost, which calls the module as the JS
 * side does, over a StandInBleClient holding one simulated EY scooter. Tests connect, then wait on
 * emitted events by name, and check both the event bodies and the raw frames the scooter received.
 * The pairing tests add a second scooter to the client and step through scan, selection and pair.
 * After each test, close releases the host.
 */
package de.dallevan.egret.ble.ey

import android.bluetooth.BluetoothDevice
import de.dallevan.egret.ble.BleHost
import de.dallevan.egret.ble.EyScooter
import de.dallevan.egret.ble.ey.protocol.EY_HANDSHAKE_READ_WRITE_CHARACTERISTIC
import de.dallevan.egret.ble.ey.protocol.EyPacket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import scooter.standin.StandInBleClient

/**
 * Lowercase hex of every byte, two digits each; EyProtocolTest uses it as well.
 */
fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

/** EY scooters' connection, commands, queries and pairing, from the module as the JS side calls it. */
@RunWith(RobolectricTestRunner::class)
class EyScootersTest {
    private val ey = EyScooter()
    private val host = BleHost(StandInBleClient(ey.scooter))

    @After
    fun close() = host.close()

    @Test
    fun connectingDecodesNotificationsAndFillsTheTwin() {
        host.connectTo(ey.selection())
        // unit 0 stands for km/h in the event body.
        assertEquals(mapOf("powerPercentage" to 76, "speed" to 17.2f, "cruiseControl" to true, "drivingMode" to 2,
            "unit" to 0, "locked" to false, "pushModeOn" to false, "lightsOn" to true), host.awaitEvent("ey_basic_data"))
        assertEquals(mapOf("gear" to 2, "xActivated" to true, "gearType" to 1), host.awaitEvent("ey_gear_switch"))

        // The twin sync waits on answers to several queries, hence the longer 15-second wait.
        val twin = host.awaitEvent("sync_digital_twin", 15_000)!!["scooter"] as Map<*, *>
        assertEquals(listOf(ey.identifier, ey.serial, 76, 12340, "2.7.0", "3.4.0", "5.1.0", "KMH", 2, 4000, 42),
            listOf("identifier", "serialNumber", "batteryLevel", "hektometers", "software", "firmware", "batteryFirmware",
                "speedUnit", "lastDrivingMode", "batteryFullChargeCapacity", "batteryCycles").map { twin[it] })
        // single fails if the odometer event fired more than once.
        val odo = host.bodies("odo_status_changed").single()!!["status"] as Map<*, *>
        assertEquals(1234.5f, odo["totalKilometres"])
    }

    @Test
    fun connectsToAScooterThatAdvertisesNoIdentifier() {
        val bare = EyScooter(mac = "C4:7F:51:00:00:07", identifier = null)
        host.client.add(bare.scooter)
        host.connectTo(bare.selection())
        assertTrue(bare.scooter.isConnected)
    }

    @Test
    fun commandsWriteTheirFrames() {
        // Without an EY connection a command is logged and dropped.
        host.call("setLockedEy", true)
        // The log message names the command in brackets.
        assertTrue(ShadowLog.getLogsForTag("EyManager").any { it.msg == "Ey connection is null [lock]" })
        assertTrue(ey.scooter.writes.isEmpty())

        host.connectTo(ey.selection())
        host.awaitEvent("ey_gear_switch")
        // Only frames after this mark count, so the frames sent while connecting are left out.
        val mark = ey.frames.size
        host.call("setLockedEy", true)
        host.call("setLightsEy", true)
        host.call("setDrivingModeEy", 3.0)
        host.call("enableXModeEy")
        host.call("setXModeEy")
        host.call("setSpeedUnitEy", 1.0)
        host.call("setLockedEy", false)
        // Function 02 carries lock and lights, 03 the speed unit, and 05 drive mode and X mode.
        val commands = { ey.frames.drop(mark).filter { it[2] in byteArrayOf(2, 3, 5) } }
        host.await { commands().size == 7 }
        // Data bytes: lock 20, lights 08, drive mode 3 as 03, X mode 80, X mode with gear 3 as 83,
        // speed unit 1 as 20, unlock 00.
        assertEquals(listOf("5ab1020201" + "20", "5ab1020201" + "08", "5ab1050501" + "03", "5ab1050501" + "80",
            "5ab1050501" + "83", "5ab1030301" + "20", "5ab1020201" + "00"), commands().map { it.copyOf(6).hex() })
        assertTrue(commands().all { EyPacket.fromBytesWithCrc(it)!!.crcValid })
    }

    @Test
    fun queriesBringBackTheScootersAnswers() {
        host.connectTo(ey.selection())
        host.awaitEvent("sync_digital_twin", 15_000)
        // Events from connecting are cleared, so awaitEvent sees only the answers to the calls
        // below.
        host.events.clear()
        fun ask(function: String, event: String, vararg args: Any?) = host.call(function, *args).let { host.awaitEvent(event) }

        assertEquals(mapOf("type" to 2, "serialNumber" to "10123"), ask("requestSerialEy", "ey_serial_number", 2.0))
        assertEquals(mapOf("vendorCode" to "EYCT", "hardwareVersion" to "1.2.0", "softwareVersion" to "3.4.0"),
            ask("requestControllerVersionEy", "ey_vendor_info"))
        // Both version requests emit ey_vendor_info, so the controller's event is cleared first.
        host.events.clear()
        assertEquals(mapOf("vendorCode" to "EYMT", "hardwareVersion" to "1.0.0", "softwareVersion" to "2.7.0"),
            ask("requestMeterVersionEy", "ey_vendor_info"))
        assertEquals(mapOf("capacity" to 4000), ask("requestBatteryCapacityEy", "ey_battery_total_capacity"))
        // The remaining capacity arrives after the total-capacity request with no request of its
        // own.
        assertEquals(mapOf("capacity" to 2000), host.awaitEvent("ey_battery_remaining_capacity"))
        assertEquals(mapOf("totalMileageKm" to 1234.5f), ask("requestTotalMileageEy", "ey_total_mileage"))
        assertEquals(mapOf("mileageKm" to 123), ask("requestSingleMileageEy", "ey_mileage"))
    }

    /** Pairs [ey], which reads as EY: handshake, then bond. */
    private fun pairEy(ey: EyScooter) {
        host.client.add(ey.scooter)
        host.call("initializePairing")
        host.call("startScan", null)
        // Waits until both the class's scooter and the added one are listed.
        host.awaitEvent("pairing_scannedScooters") { (it!!["scannedScooters"] as List<*>).size == 2 }
        host.call("selectScooterForPairing", ey.mac)
        host.call("pair", "None", ey.serial)
    }

    @Test
    fun eyPairingWritesTheHandshakeThenBonds() {
        val ey = EyScooter(serial = "WUEEY0012345678", mac = "C4:7F:51:AB:CD:EF", identifier = "EY-0042")
        pairEy(ey)

        val data = host.awaitEvent("pairing_scooter_data_read", 10_000)!!
        assertEquals(listOf(ey.identifier, ey.serial), listOf(data["identifier"], data["serialNumber"]))
        assertEquals(mapOf("paired" to true), host.bodies("pairing_pairingStateChanged").single())
        assertEquals(BluetoothDevice.BOND_BONDED, ey.scooter.bondState)
        // The six-digit handshake is the only write the pairing makes.
        val handshake = ey.scooter.writes.single().also { assertEquals(EY_HANDSHAKE_READ_WRITE_CHARACTERISTIC, it.first) }
        assertTrue(String(handshake.second).matches(Regex("[0-9]{6}")))
        // The handshake connection is closed once bonding is done.
        assertFalse(ey.scooter.isConnected)
    }

    @Test
    fun refusedEyBondReleasesTheHandshakeConnection() {
        val ey = EyScooter(serial = "WUEEY0012345678", mac = "C4:7F:51:AB:CD:EF", identifier = "EY-0042")
        ey.scooter.refusesBond = true
        pairEy(ey)

        // listOfNotNull turns a missing event into an empty list, so a timeout shows as a mismatch
        // rather than a null error.
        assertEquals(listOf(mapOf("error" to 2)), listOfNotNull(host.awaitEvent("connection_error", 10_000)))
        assertTrue(host.await { !ey.scooter.isConnected })
    }

    @Test
    fun eyNoPairingRecordsWithoutBondButNeedsTheSerial() {
        host.call("initializePairing")
        host.call("startScan", null)
        host.awaitEvent("pairing_scannedScooters")
        host.call("selectScooterForPairing", ey.mac)

        // EY1 mode without a serial reports an error and reads nothing.
        host.call("pair", "EY1", null)
        assertEquals(mapOf("error" to "Serial number is required for EY scooter"), host.bodies("pairing_error").last())
        assertTrue(host.bodies("pairing_scooter_data_read").isEmpty())

        host.call("pair", "EY1", ey.serial)
        assertEquals(ey.serial, host.awaitEvent("pairing_scooter_data_read")!!["serialNumber"])
        // EY1 mode neither bonds nor writes.
        assertEquals(BluetoothDevice.BOND_NONE, ey.scooter.bondState)
        assertTrue(ey.scooter.writes.isEmpty())
    }
}
