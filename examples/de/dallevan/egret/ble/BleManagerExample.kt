package de.dallevan.egret.ble

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scooter.standin.StandInBleClient

/**
 * The host's part for the Expo module "BleManager" with a DEFAULT stand-in scooter: calls the
 * module's functions by name as the JS side does and prints every event with its body.
 */
@RunWith(RobolectricTestRunner::class)
class BleManagerExample {
    private val scooter = defaultScooter()
    private val host = BleHost(StandInBleClient(scooter), print = true)

    /**
     * Stops Koin and clears the module's guard so the next run loads anew.
     */
    @After
    fun close() = host.close()

    @Test
    fun run() {
        println("getBleState -> ${host.call("getBleState")}")
        host.call("initializePairing")
        host.call("startScan", null)
        // awaitEvent returns null after 5 s instead of failing, so the run continues even if
        // scanning never stops.
        host.awaitEvent("pairing_scanStateChanged") { it?.get("scanning") == false }
        host.call("selectScooterForPairing", DEFAULT_MAC)
        host.call("pair", "DEFAULT", null)
        host.awaitEvent("pairing_scooter_data_read")

        host.call("selectScooter", scooterMap())
        println("getCurrentScooter -> ${host.call("getCurrentScooter")}")
        host.call("enableSync")
        host.call("connect")
        host.awaitEvent("sync_digital_twin")
        scooter.notify(DefaultGatt.BATTERY_LEVEL, bytesOf(86))
        // Sets the first byte of the scooter's operation status (0x05 by default) to 0x07 and
        // notifies it.
        scooter.notify(DefaultGatt.OPERATION_STATUS, scooter[DefaultGatt.OPERATION_STATUS]!!.also { it[0] = 0x07 })
        host.idle()

        host.call("setDisplayBrightness", 2.0)
        host.call("setSpeedLimit", 25.0)
        host.call("setLocked", true)
        host.call("setDrivingMode", 3.0)
        // Waits up to 5 s; await then returns false and the run continues.
        host.await { scooter.writes.size >= 6 }
        // Bytes print as two-digit hex, e.g. 7 as 07.
        scooter.writes.forEach { (uuid, bytes) -> println("scooter got $uuid: ${bytes.joinToString(" ") { "%02X".format(it) }}") }
        println("directly_read_operation_status -> ${host.call("directly_read_operation_status", 0.0)}")
        println("directly_read_settings_status -> ${host.call("directly_read_settings_status", 0.0)}")

        host.call("disconnect")
    }
}
