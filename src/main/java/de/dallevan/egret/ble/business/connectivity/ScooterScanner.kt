/*
 * Turns raw BLE scan results into ScannedScooter values, either for any advertisement that looks
 * like a scooter or for one given identifier. A result counts as a scooter if it carries service
 * data under IDENTIFIER_SERVICE or passes the EY check by service UUID or by name. Every matching
 * result is passed on, so the same scooter can appear many times.
 */
package de.dallevan.egret.ble.business.connectivity

import de.dallevan.egret.ble.core.scanner.ScanResult
import de.dallevan.egret.ble.core.scanner.Scanner
import de.dallevan.egret.ble.ey.protocol.EY_NAME_PREFIX
import de.dallevan.egret.ble.ey.protocol.EY_NAME_PREFIX_NEW
import de.dallevan.egret.ble.ey.protocol.EY_SERVICE
import de.dallevan.egret.ble.utils.macToGeneratedIdentifier
import io.reactivex.Observable
import java.util.Locale
import java.util.UUID

class ScooterScanner(
    private val scanner: Scanner
) {
    fun scanAnyScooter(): Observable<ScannedScooter> {
        return scanner
            .scanBleDevices()
            .filter { potentialScooterFilter(it) }
            .map { it.toScannedScooter() }
    }

    fun scanSpecificScooter(identifier: String): Observable<ScannedScooter> {
        return scanner
            .scanBleDevices()
            .filter {
                // Accepts either the identifier from the service data or the one
                // macToGeneratedIdentifier builds from the address, which is the same fallback
                // toScannedScooter uses.
                it.getIdentifier() == identifier || macToGeneratedIdentifier(it.device.address) == identifier
            }
            .map { it.toScannedScooter() }
    }
}

private val IDENTIFIER_SERVICE = UUID.fromString("70D1B670-EBA5-4D76-868F-6D1B66108FDC")

/**
 * Returns null when there is no data under IDENTIFIER_SERVICE. Otherwise the bytes are decoded as
 * UTF-8.
 */
internal fun ScanResult.getIdentifier(): String? {
    // check service data
    val serviceData = serviceData[IDENTIFIER_SERVICE]
    return serviceData?.decodeToString()
}

private fun isScooterButNotEY(scanResult: ScanResult): Boolean {
    return scanResult.getIdentifier() != null
}

fun isEYScooter(scanResult: ScanResult): Boolean {
    return isEYScooterByServiceUUID(scanResult) || isEYScooterByName(scanResult)
}

fun isEYScooterByServiceUUID(scanResult: ScanResult): Boolean {
    return scanResult.serviceUUIDs.contains(EY_SERVICE)
}

/**
 * The upper-cased name must equal a prefix plus the last four address octets without colons. For
 * example, address AA:BB:CC:DD:EE:FF needs the prefix followed by CCDDEEFF.
 */
fun isEYScooterByName(scanResult: ScanResult): Boolean {
    return scanResult.name.uppercase(Locale.getDefault())
        .equals(EY_NAME_PREFIX + scanResult.device.address.split(":").takeLast(4).joinToString("")) || scanResult.name.uppercase(
        Locale.getDefault()
    )
        .equals(EY_NAME_PREFIX_NEW + scanResult.device.address.split(":").takeLast(4).joinToString(""))
}

internal fun potentialScooterFilter(scanResult: ScanResult): Boolean {
    return isScooterButNotEY(scanResult) || isEYScooter(scanResult)
}

/**
 * The EY check decides the type, but the identifier still comes from the service data when it is
 * present.
 */
internal fun ScanResult.toScannedScooter(): ScannedScooter {
    val type = if (isEYScooter(this)) {
        ScooterType.EY
    } else {
        ScooterType.DEFAULT
    }

    return ScannedScooter(
        name,
        device,
        getIdentifier() ?: macToGeneratedIdentifier(device.address),
        device.address,
        type
    )
}
