/*
 * Associates Bluetooth devices with scooter identifiers kept in a private SharedPreferences file
 * keyed by MAC address. Paired devices come from PairingService, and each one gets the identifier
 * stored for its address, or null. A BehaviorSubject republishes that list after every pairing
 * action and every newly written association, so new subscribers get the latest snapshot first.
 */
package de.dallevan.egret.ble.business.storage

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import de.dallevan.egret.ble.ReactLogger
import de.dallevan.egret.ble.business.utils.subscribeForever
import de.dallevan.egret.ble.core.pairing.PairingService
import io.reactivex.subjects.BehaviorSubject

private const val DATABASE_NAME = "scooter_device_association"
private const val TAG = "ScooterDeviceResolver"

class ScooterDeviceResolver(
    context: Context,
    private val pairingService: PairingService,
    private val reactLogger: ReactLogger
) {
    private val prefs = context.getSharedPreferences(DATABASE_NAME, Context.MODE_PRIVATE)

    /**
     * The subject is seeded at construction. The getter it reads has no backing field and needs
     * only prefs and pairingService, which are initialized above it.
     */
    val devicesWithIdentifierStream: BehaviorSubject<List<DeviceWithIdentifier>> =
        BehaviorSubject.createDefault(devicesWithIdentifier)

    init {
        pairingService.pairingActions.subscribeForever {
            devicesWithIdentifierStream.onNext(devicesWithIdentifier)
        }
    }

    val devicesWithIdentifier: List<DeviceWithIdentifier>
        get() = pairingService.getPairedDevices().map { DeviceWithIdentifier(it, it.scooterIdentifier) }

    /**
     * Every stored MAC key is looked up as a non-pairable device, and keys the pairing service
     * cannot resolve are dropped.
     */
    val nonPairableDevices: List<DeviceWithIdentifier>
        get() =
            prefs.all.keys
                .mapNotNull { pairingService.getNonPairableDeviceByMac(it) }
                .map { DeviceWithIdentifier(it, it.scooterIdentifier) }

    fun associateBluetoothDeviceWithIdentifier(device: BluetoothDevice, identifier: String) {
        val devices = devicesWithIdentifier.map { "${it.device.address} -> ${it.identifier}" }
        reactLogger.log(TAG, "Associating device with identifier: $device $identifier\nAll devices: $devices")
        // apply updates the in-memory preferences at once, so the list emitted below already
        // carries the new identifier. An existing entry for the same address is overwritten.
        prefs.edit {
            putString(device.address, identifier)
        }
        devicesWithIdentifierStream.onNext(devicesWithIdentifier)
    }

    private val BluetoothDevice.scooterIdentifier: String?
        get() = prefs.getString(address, null)

    // Rewrites the stored associations so only paired devices with an identifier remain.
    private fun SharedPreferences.Editor.cleanupUnavailableDevices() {
        val allDevices = devicesWithIdentifier
        if (allDevices.isEmpty()) return
        clear()
        allDevices
            .filter { it.identifier != null }
            .forEach { putString(it.device.address, it.identifier) }
    }
}
