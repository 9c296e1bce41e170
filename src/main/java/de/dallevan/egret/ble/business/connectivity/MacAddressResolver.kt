/*
 * Makes sure a scooter has a Bluetooth device on record before connecting. If its identifier is
 * already among the saved or non-pairable devices, the success callback runs at once. Otherwise a
 * background BLE scan looks for the first advertisement that matches the scooter and stores that
 * device with the identifier through ScooterDeviceResolver, so later lookups find it. Only one
 * scan is held at a time, and cancel stops it without calling either callback.
 */
package de.dallevan.egret.ble.business.connectivity

import de.dallevan.egret.ble.ReactLogger
import de.dallevan.egret.ble.business.scooter.Scooter
import de.dallevan.egret.ble.business.storage.ScooterDeviceResolver
import de.dallevan.egret.ble.core.scanner.ScanResult
import de.dallevan.egret.ble.core.scanner.Scanner
import de.dallevan.egret.ble.utils.compareMacAndGeneratedIdentifier
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

private val TAG = "MacAddressResolver"

class MacAddressResolver(
    private val scanner: Scanner,
    private val scooterDeviceResolver: ScooterDeviceResolver,
    private val reactLogger: ReactLogger
) {

    /**
     * Holds the one running scan. Starting a new scan or calling cancel disposes the previous one,
     * so an abandoned scan never reports back.
     */
    private var scanDisposable: Disposable? = null

    fun resolveIfNeeded(scooter: Scooter, onResolved: () -> Unit, onFailed: () -> Unit) {
        if (isMacKnown(scooter)) {
            reactLogger.log(TAG, "MAC already known for ${scooter.identifier}, proceeding")
            onResolved()
            return
        }

        reactLogger.log(TAG, "MAC unknown for ${scooter.identifier}, starting silent scan")
        startSilentScan(scooter, onResolved, onFailed)
    }

    fun cancel() {
        scanDisposable?.dispose()
        scanDisposable = null
    }

    /**
     * Counts only exact identifier matches. A device saved under a different identifier is not
     * found here, whatever its address.
     */
    private fun isMacKnown(scooter: Scooter): Boolean {
        val inSaved = scooterDeviceResolver.devicesWithIdentifier.any {
            it.identifier == scooter.identifier
        }
        val inNonPairable = scooterDeviceResolver.nonPairableDevices.any {
            it.identifier == scooter.identifier
        }
        return inSaved || inNonPairable
    }

    private fun startSilentScan(scooter: Scooter, onResolved: () -> Unit, onFailed: () -> Unit) {
        scanDisposable?.dispose()

        // There is no observeOn, so onResolved and onFailed run on the thread the scan emits on,
        // not the caller's. firstOrError ends the scan at the first match. If the scan stream
        // completes without a match or fails, onFailed runs.
        scanDisposable = scanner.scanBleDevices()
            .subscribeOn(Schedulers.io())
            .filter { matchesScooter(it, scooter) }
            .firstOrError()
            .subscribe(
                { scanResult ->
                    reactLogger.log(TAG, "Found scooter ${scooter.identifier} at ${scanResult.device.address}")
                    // The association is stored before onResolved runs, so code run by the
                    // callback can already find the device through the resolver.
                    scooterDeviceResolver.associateBluetoothDeviceWithIdentifier(
                        scanResult.device, scooter.identifier
                    )
                    onResolved()
                },
                { error ->
                    reactLogger.log(TAG, "Silent scan failed for ${scooter.identifier}: $error")
                    onFailed()
                }
            )
    }

    /**
     * Matches a substring of any service data decoded as UTF-8, a case-insensitive substring of
     * the advertised name, or the identifier generated from the MAC of a scooter that advertises none.
     */
    private fun matchesScooter(scanResult: ScanResult, scooter: Scooter): Boolean {
        return scanResult.serviceData.values.any { bytes ->
            val content = String(bytes, Charsets.UTF_8)
            content.contains(scooter.identifier)
        } || scanResult.name.contains(scooter.identifier, ignoreCase = true) ||
            compareMacAndGeneratedIdentifier(scanResult.device.address, scooter.identifier)
    }
}
