/*
 * Supplies the Bluetooth device of the currently selected scooter to generic device code through
 * DeviceProvider. The one-off getDevice and the stream both look the device up again from the
 * current repository and resolver state. The stream repeats that lookup whenever the selected
 * scooter or the saved device list changes.
 */
package de.dallevan.egret.ble.business.connectivity

import android.bluetooth.BluetoothDevice
import de.dallevan.egret.ble.ReactLogger
import de.dallevan.egret.ble.business.scooter.Scooter
import de.dallevan.egret.ble.business.scooter.ScooterRepository
import de.dallevan.egret.ble.business.storage.ScooterDeviceResolver
import de.dallevan.egret.ble.core.device.DeviceProvider
import de.dallevan.egret.ble.core.device.DeviceType
import de.dallevan.egret.ble.utils.compareMacAndGeneratedIdentifier
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import java.util.Optional

class ScooterProvider(
    private val scooterRepo: ScooterRepository,
    private val deviceResolver: ScooterDeviceResolver,
    private val reactLogger: ReactLogger
) : DeviceProvider {

    companion object {
        private const val TAG = "ScooterProvider"
    }

    /**
     * combineLatest emits only after both sources have emitted once. The emitted values are
     * ignored and the current state is read again, which gives an empty Optional when no scooter
     * is selected or no device matches.
     */
    private val deviceStream = Observables.combineLatest(
        scooterRepo.selectedScooterStream, deviceResolver.devicesWithIdentifierStream
    ).map {
        Optional.ofNullable(getDevice())
    }

    override fun getDeviceStream(): Observable<Optional<BluetoothDevice>> = deviceStream

    override fun getDevice(): BluetoothDevice? {
        val device = scooterRepo.selectedScooter?.let { getDevice(it) }
        reactLogger.log(TAG, "providing device: $device, for serial: ${scooterRepo.selectedScooter?.serialNumber}")
        return scooterRepo.selectedScooter?.let { getDevice(scooter = it) }
    }

    override fun getDeviceType(): DeviceType {
        val serial = scooterRepo.selectedScooter?.serialNumber ?: ""
        return DeviceType.fromSerial(serial)
    }

    /**
     * Non-pairable devices are checked first and need an exact identifier. Saved devices also
     * match when compareMacAndGeneratedIdentifier accepts the device address for the identifier.
     */
    private fun getDevice(scooter: Scooter): BluetoothDevice? {
        deviceResolver.nonPairableDevices.firstOrNull { it.identifier == scooter.identifier }?.let {
            return it.device
        }

        deviceResolver.devicesWithIdentifier
            .firstOrNull { it.identifier == scooter.identifier || compareMacAndGeneratedIdentifier(it.device.address, scooter.identifier) }?.let {
                return it.device
            }

        return null
    }


}
