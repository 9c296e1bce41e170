/*
 * Drives the "BleManager" module through BleHost the way the JS side does: methods are called by
 * name with JS-style arguments, numbers as Double, and each check reads the bodies of the events
 * that host has collected, in arrival order. pairing() and connected() run the two common flows,
 * scan, select and pair, or select and connect, and wait for the event that ends them. In
 * connection_state_changed bodies 0 is IDLE, 1 CONNECTING and 2 CONNECTED, as the sequences around
 * connect and disconnect show.
 */
package de.dallevan.egret.ble

import android.bluetooth.BluetoothDevice
import com.polidea.rxandroidble2.RxBleClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import scooter.standin.StandInBleClient
import scooter.standin.StandInScooter

/** The Expo module "BleManager", called by name as the JS side does, with a DEFAULT stand-in scooter. */
@RunWith(RobolectricTestRunner::class)
class BleManagerModuleTest {
    /**
     * JUnit builds a new test instance per test, so these three never carry state from one test to
     * the next.
     */
    private val scooter = defaultScooter()
    private val client = StandInBleClient(scooter)
    private val host = BleHost(client)

    @After
    fun close() = host.close()

    /**
     * Two uppercase hex digits per byte, space separated; bytes 8 and 25 give "08 19".
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02X".format(it) }

    /**
     * The !! fails the test on an event that has no body.
     */
    private fun states() = host.bodies("connection_state_changed").map { it!!["state"] }

    /**
     * Returns the body of the event named by until. With an identifier the scan lists only that
     * scooter, as pairsAndReadsTheBasicData shows; with null it lists every readable one.
     */
    private fun pairing(until: String = "pairing_scooter_data_read", identifier: String? = null): Map<String, Any?>? {
        host.call("initializePairing")
        host.call("startScan", identifier)
        // Waits until the scan reports scanning false, so the scanned list is complete before a
        // scooter is selected.
        host.awaitEvent("pairing_scanStateChanged") { it!!["scanning"] == false }
        host.call("selectScooterForPairing", DEFAULT_MAC)
        host.call("pair", "DEFAULT", null)
        return host.awaitEvent(until)
    }

    private fun connected(): Map<String, Any?>? {
        host.call("selectScooter", scooterMap())
        host.call("connect")
        // Clearing writes once the twin has arrived leaves only the frames the calling test itself
        // sends.
        return host.awaitEvent("sync_digital_twin").also { scooter.writes.clear() }
    }

    @Test
    fun bluetoothStateAndPreconditions() {
        assertEquals(0, host.call("getBleState"))
        client.bluetoothState = RxBleClient.State.BLUETOOTH_NOT_ENABLED
        // idle() runs pending work so the module has seen the change before the value is read
        // back.
        host.idle()
        assertEquals(1, host.call("getBleState"))
        assertEquals(mapOf("state" to 1), host.bodies("sync_ble_state_changed").last())
        // Scan preconditions: required from initializePairing until READY.
        host.call("initializePairing")
        client.bluetoothState = RxBleClient.State.READY
        host.idle()
        client.bluetoothState = RxBleClient.State.BLUETOOTH_NOT_ENABLED
        host.idle()
        // Turning Bluetooth off again adds no request, as the scan stops requiring preconditions
        // once READY is reached.
        assertEquals(listOf(2, 4), host.bodies("precondition_requested").map { it!!["state"] })
        // The READY in between is reported as 0.
        assertEquals(listOf(1, 0, 1), host.bodies("sync_ble_state_changed").map { it!!["state"] })
        // Connection preconditions: connect waits in CONNECTING until Bluetooth is on.
        host.call("selectScooter", scooterMap())
        host.call("connect")
        // connect requires the connection preconditions, adding a third request, and stays at 1
        // while Bluetooth is off.
        assertEquals(listOf(2, 4, 2), host.bodies("precondition_requested").map { it!!["state"] })
        assertEquals(listOf(1), states())
        client.bluetoothState = RxBleClient.State.READY
        // Once READY arrives, AutoConnector's wait for the preconditions ends and the link comes
        // up.
        assertTrue(host.await { states() == listOf(1, 2) })
    }

    @Test
    fun aModuleLoadedLaterGetsTheEvents() {
        // After a JS reload a new module instance sends the events; Koin is not started again.
        val reloaded = mutableListOf<String>()
        // The second instance gets its own event sink, so an event seen there shows events reach
        // an instance loaded after the first.
        BleManagerModule().load(RuntimeEnvironment.getApplication()) { name, _ -> reloaded += name }
        client.bluetoothState = RxBleClient.State.BLUETOOTH_NOT_ENABLED
        host.idle()
        assertTrue("sync_ble_state_changed" in reloaded)
    }

    @Test
    fun pairsAndReadsTheBasicData() {
        // A second scooter with its own MAC and identifier; scanning for DEFAULT_IDENTIFIER must
        // leave it out of the list.
        client.add(defaultScooter("C4:7F:0E:65:43:21", "EGX4711"))
        val data = pairing(identifier = DEFAULT_IDENTIFIER)
        assertEquals(DEFAULT_MAC, (host.bodies("pairing_scannedScooters").last()!!["scannedScooters"] as List<*>)
            .map { (it as Map<*, *>)["deviceAddress"] }.single())
        assertEquals(mapOf("address" to DEFAULT_MAC), host.bodies("pairing_scooterSelected").single())
        assertEquals(mapOf("paired" to true), host.bodies("pairing_pairingStateChanged").single())
        assertEquals(BluetoothDevice.BOND_BONDED, scooter.bondState)
        assertEquals(mapOf("identifier" to DEFAULT_IDENTIFIER, "serialNumber" to DEFAULT_SERIAL, "batteryLevel" to 87,
            "speedUnit" to "km", "rangeEco" to 25.0, "rangeTour" to 20.0, "rangeSport" to 15.0, "errorCode" to 0,
            "lastDrivingMode" to 2, "speedLimit" to 20, "firmware" to "1.2.3", "hardware" to "2.0.0",
            "bleSoftwareVersion" to "3.1.0"), data)
        // Progress events in order: progress rises to 1 and falls back to 0.
        assertEquals(listOf(0, 1, 0, 0), host.bodies("pairing_progress_changed").map { it!!["progress"] })
        // After the basic data has been read, the pairing connection is closed.
        assertTrue(host.await { !scooter.isConnected })
        host.call("cancelPairing")
        host.call("selectScooterForPairing", DEFAULT_MAC)
        // After cancelPairing, a new selection of the same MAC emits no pairing_scooterSelected,
        // so the count stays 1.
        assertEquals(1, host.bodies("pairing_scooterSelected").size)
        assertEquals(0, host.bodies("pairing_progress_changed").last()!!["progress"])
    }

    @Test
    fun choosesTheScooter() {
        host.call("enableSync")
        // batteryLevel 55.9 comes back as 55: the fraction is cut off, not rounded.
        host.call("selectScooter", scooterMap() + ("batteryLevel" to 55.9))
        val current = host.call("getCurrentScooter") as Map<*, *>
        assertEquals(listOf(1, DEFAULT_IDENTIFIER, DEFAULT_SERIAL, 55), listOf(current["id"], current["identifier"], current["serialNumber"], current["batteryLevel"]))
        // The null body arrives before the selection, while no scooter is chosen.
        assertEquals(listOf(null, current), host.bodies("sync_scooter_changed").map { it!!["scooter"] })
        host.call("disableSync")
        host.call("selectScooter", null)
        assertNull(host.call("getCurrentScooter"))
        // With sync disabled, clearing the selection sends no third sync_scooter_changed.
        assertEquals(2, host.bodies("sync_scooter_changed").size)
    }

    @Test
    fun connectsReadsTheDigitalTwinAndDisconnects() {
        host.call("enableSync")
        val twin = connected()!!["scooter"] as Map<*, *>
        assertEquals(listOf(1, 2), states())
        assertEquals(mapOf("batteryCycles" to 12, "batteryFirmware" to "1.0.3", "batteryFullChargeCapacity" to 7800,
            "batteryLevel" to 87, "batterySerialNumber" to null, "bluetoothChipType" to "NRF52", "bluetoothChipVersion" to "3.1.0",
            "errorCode" to null, "software" to "0.2.5", "firmware" to "1.2.3", "hardware" to "2.0.0", "hektometers" to 12345,
            "hektometersEco" to 5000, "hektometersSport" to 3345, "hektometersTour" to 4000, "hektometersTrip" to 42, "id" to 1,
            "identifier" to DEFAULT_IDENTIFIER, "lastDrivingMode" to 2, "model" to "EGRET X", "rangeEco" to 25, "rangeSport" to 15,
            "rangeTour" to 20, "serialNumber" to DEFAULT_SERIAL, "speedLimit" to 20, "speedUnit" to "KMH", "updatedAt" to null), twin)
        assertEquals(twin, (host.bodies("sync_scooter_changed").last()!!["scooter"]))
        // Notifications while connected.
        scooter.notify(DefaultGatt.BATTERY_LEVEL, bytesOf(50))
        // The odo payload holds total 1 and 7 at offset 12, the value that comes back as
        // tripKilometres.
        scooter.notify(DefaultGatt.OPERATION_ODO, bytesOf(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0))
        // Byte 12 of the operation status gives drivingMode 1.
        scooter.notify(DefaultGatt.OPERATION_STATUS, bytesOf(0x03, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0))
        // Sets byte 1 of the settings payload to 3 and sends it, so language reads 3.
        scooter.notify(DefaultGatt.SETTINGS_STATUS, scooter[DefaultGatt.SETTINGS_STATUS]!!.also { it[1] = 3 })
        // idle() lets all four notifications reach the module before the checks.
        host.idle()
        assertEquals(mapOf("percentage" to 50), host.bodies("sync_battery_charge_changed").single())
        assertEquals(7, (host.bodies("odo_status_changed").single()!!["status"] as Map<*, *>)["tripKilometres"])
        assertEquals(1, (host.bodies("operation_status_changed").single()!!["status"] as Map<*, *>)["drivingMode"])
        assertEquals(3, (host.bodies("settings_status_changed").single()!!["status"] as Map<*, *>)["language"])
        host.call("disconnect")
        assertEquals(listOf(1, 2, 0), states())
        assertFalse(scooter.isConnected)
        // Reconnects on request; a lost link also ends in IDLE.
        host.call("connect")
        // Five states: the earlier 1, 2, 0 plus 1, 2 of the new link.
        assertTrue(host.await { states().size == 5 })
        // loseConnection drops the link from the scooter's side, and the state goes back to 0.
        scooter.loseConnection()
        assertTrue(host.await { states() == listOf(1, 2, 0, 1, 2, 0) })
    }

    @Test
    fun settingsCommandsWriteTheirFrames() {
        connected()
        host.call("setDisplayBrightness", 2.0)
        host.call("setLanguage", 2.0)
        host.call("setUnlockCodeRequired", true)
        host.call("setUnlockCodeDisplay", "4321")
        host.call("setSpeedLimit", 25.0)
        host.call("setSpeedUnit", 1.0)
        host.call("setAutomaticHeadlights", 3.0)
        // The writes arrive asynchronously, so the test waits for all seven before comparing them.
        assertTrue(host.await { scooter.writes.size == 7 })
        assertEquals(setOf(DefaultGatt.SETTINGS_COMMAND), scooter.writes.map { it.first }.toSet())
        // One frame per call, in call order; the 25.0 speed limit goes out as 0x19.
        assertEquals(listOf("02 02", "01 02", "03 01", "04 34 33 32 31", "08 19", "09 01", "0D 03"), scooter.writes.map { hex(it.second) })
    }

    @Test
    fun operationCommandsWriteTheirFrames() {
        connected()
        host.call("setLocked", true)
        host.call("setLights", false)
        host.call("setDrivingMode", 3.0)
        assertTrue(host.await { scooter.writes.size == 3 })
        assertEquals(setOf(DefaultGatt.OPERATION_COMMAND), scooter.writes.map { it.first }.toSet())
        // After each frame's first byte, setLocked(true) writes 01 and setLights(false) writes 00.
        assertEquals(listOf("02 01", "03 00", "06 03"), scooter.writes.map { hex(it.second) })
    }

    @Test
    fun directReadsReturnTheCurrentStatus() {
        connected()
        // The range bytes 100, 90 and 80 come back as 10, 9 and 8, and 0x82 comes back as the
        // signed byte -126.
        scooter[DefaultGatt.OPERATION_STATUS] = bytesOf(0x02, 0, 55, 7, 0, 100, 0, 90, 0, 80, 95, 12, 3, 0, 0x82)
        // The eight ASCII digits split into an unlock code "0000" and an activation code "9999".
        scooter[DefaultGatt.SETTINGS_STATUS] = bytesOf(0x0F, 0, 50) + "00009999".toByteArray() + bytesOf(1, 0, 1)
        assertEquals(mapOf("flags" to mapOf("poweredOn" to false, "locked" to true, "lightsOn" to false, "charging" to false,
            "temperatureLowWarning" to false, "temperatureHighWarning" to false), "speed" to 5.5f, "powerOutput" to 7,
            "rangeEcoMode" to 10f, "rangeTourMode" to 9f, "rangeSportMode" to 8f, "rangeCorrectionFactor" to 95, "throttle" to 12,
            "drivingMode" to 3, "errorCode" to de.dallevan.egret.ble.business.communication.diagnostics.ErrorCode.NONE,
            "findMyStatus" to -126), host.call("directly_read_operation_status", 0.0))
        // speedLimit is expected as a Byte; an Int 1 would not equal it, so the map check also
        // pins the type.
        assertEquals(mapOf("flags" to mapOf("isActivated" to true, "displayLockEnabled" to true, "bluetoothAlwaysOn" to true),
            "language" to 0, "displayBrightness" to 50, "unlockCodeDisplay" to "0000", "activationCodeDisplay" to "9999",
            "speedLimit" to 1.toByte(), "speedUnit" to 1, "automaticHeadlights" to -1), host.call("directly_read_settings_status", 0.0))
    }

    @Test
    fun unknownScooterSelectedForPairing() {
        // A device nearby whose advertisement can't be read is skipped; the scan goes on.
        client.add(StandInScooter("C4:7F:0E:00:00:01", advertisement = bytesOf(5, 0x09, 0x41)))
        client.add(defaultScooter("C4:7F:0E:65:43:21", "EGX4711"))
        host.call("initializePairing")
        host.call("startScan", null)
        host.awaitEvent("pairing_scanStateChanged") { it!!["scanning"] == false }
        // Two entries: the unreadable device is left out, and the other two scooters are listed.
        assertEquals(2, (host.bodies("pairing_scannedScooters").last()!!["scannedScooters"] as List<*>).size)
        // Cleared so that the pairing_error below is the only one.
        host.events.clear()
        // A MAC that the scan never listed.
        host.call("selectScooterForPairing", "00:11:22:33:44:55")
        assertEquals(mapOf("error" to "Scooter not found"), host.bodies("pairing_error").single())
        host.call("pair", "DEFAULT", null)
        assertEquals(BluetoothDevice.BOND_NONE, scooter.bondState)
        // pair after the failed selection bonds nothing and reads no data.
        assertTrue(host.bodies("pairing_scooter_data_read").isEmpty())
    }

    @Test
    fun connectWithoutScooterOrToAnUnfoundMacStaysIdle() {
        host.call("connect")
        // connect fails before entering CONNECTING, so no state event is sent.
        assertTrue(states().isEmpty())
        host.call("selectScooter", scooterMap(identifier = "NOPE123"))
        host.call("connect")
        // The identifier resolves to no MAC: CONNECTING, then IDLE, and no connection_error event
        // is sent.
        assertTrue(host.await { states() == listOf(1, 0) })
        assertTrue(host.bodies("connection_error").isEmpty())
        assertFalse(scooter.isConnected)
    }

    @Test
    fun unreadableBasicDataEndsThePairingConnection() {
        // A one-byte operation status is too short to read, so pairing ends with connection error
        // 3.
        scooter[DefaultGatt.OPERATION_STATUS] = bytesOf(1)
        pairing(until = "connection_error")
        assertEquals(listOf(mapOf("error" to 3)), host.bodies("connection_error"))
        assertTrue(host.await { !scooter.isConnected })
    }

    @Test
    fun refusedBondGivesTheMappedErrors() {
        scooter.refusesBond = true
        pairing(until = "connection_error")
        // The error body carries the string "null", not a null value.
        assertEquals(mapOf("error" to "null"), host.bodies("pairing_error").last())
        assertEquals(listOf(mapOf("error" to 2)), host.bodies("connection_error"))
        assertEquals(0, host.bodies("pairing_progress_changed").last()!!["progress"])
        // Connecting pairs first; the refused bond ends it as a connection error 1.
        host.call("selectScooter", scooterMap())
        host.call("connect")
        assertTrue(host.await { host.bodies("connection_error").size == 2 })
        // connect pairs before linking; the refused bond ends as error 1, unlike the 2 reported by
        // the pairing flow.
        assertEquals(mapOf("error" to 1), host.bodies("connection_error").last())
        assertEquals(listOf(1, 0), states())
    }
}
