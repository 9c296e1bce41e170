package de.dallevan.egret.ble

import android.bluetooth.BluetoothDevice.BOND_BONDED
import de.dallevan.egret.ble.business.firmware.UpdateState
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scooter.standin.StandInBleClient

/**
 * A firmware update of a DEFAULT scooter as the JS side runs it: choose and connect the scooter,
 * initializeOta(target 3 = Controller, path), follow ota_state_changed until FINISHED, cleanupOta.
 * Run: mvn -q test -Dtest=OtaExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class OtaExample {
    @get:Rule val dir = TemporaryFolder()
    private val scooter = defaultScooter().withOta().apply { bondState = BOND_BONDED } // paired before
    private val host = BleHost(StandInBleClient(scooter), print = true)

    @After fun close() = host.close()

    @Test fun updateFirmware() {
        host.connectTo()
        val file = firmwareFile(dir.root, "controller_v2.bin", 100)
        println("initializeOta -> ${host.call("initializeOta", 3.0, file.path)}")
        host.awaitOta(UpdateState.FINISHED.ordinal)
        host.call("cleanupOta")
        host.call("disconnect")
        scooter.writes.filter { it.first == OTA_CHARACTERISTIC }
            .forEach { println("scooter got ${it.second.joinToString(" ") { b -> "%02X".format(b) }}") }
        println("states ${UpdateState.entries}: " + host.otaStates().map { it["state"] to it["progress"] })
    }
}
