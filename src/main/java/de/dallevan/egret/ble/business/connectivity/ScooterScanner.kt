package de.dallevan.egret.ble.business.connectivity

import de.dallevan.egret.ble.core.scanner.Scanner
import de.dallevan.egret.ble.utils.macToGeneratedIdentifier
import io.reactivex.Observable

class ScooterScanner(
    private val scanner: Scanner
) {
    /**
     * No deduplication is done here, so one scooter may be emitted many times.
     */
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
                // The generated-identifier check finds scooters whose identifier came from the MAC
                // fallback in toScannedScooter.
                it.getIdentifier() == identifier || macToGeneratedIdentifier(it.device.address) == identifier
            }
            .map { it.toScannedScooter() }
    }
}
