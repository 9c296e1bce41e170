/*
 * Runs a low-latency BLE scan through RxBleClient, optionally filtered by device name, advertised
 * service UUID and service data, and converts each hit into the app's ScanResult. Every raw result
 * is logged, then its advertisement bytes are parsed again with ScanRecordParser to read service
 * data and service UUIDs. Results whose parsed record has no service data are dropped from the
 * stream.
 */
package de.dallevan.egret.ble.core.scanner

import android.os.ParcelUuid
import android.util.Log
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.internal.util.ScanRecordParser
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanRecord
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Maybe
import io.reactivex.Observable
import java.util.UUID

class Scanner(private val bleClient: RxBleClient) {
    /**
     * Each null argument adds no criterion to the single filter built here.
     */
    fun scanBleDevices(deviceName: String? = null, serviceListUuid: UUID? = null, serviceData: ByteArray? = null): Observable<ScanResult> {
        val scanFiltersBuilder = ScanFilter.Builder()

        if (deviceName != null) {
            scanFiltersBuilder.setDeviceName(deviceName)
        }

        if (serviceListUuid != null) {
            serviceListUuid.parcel()?.let { scanFiltersBuilder.setServiceUuid(it) }
        }

        if (serviceData != null) {
            scanFiltersBuilder.setServiceData(if (serviceListUuid != null) serviceListUuid.parcel() else null, serviceData)
        }

        val scanFilter = scanFiltersBuilder.build()

        return bleClient.scanBleDevices(scanSettings, scanFilter)
                .doOnNext { result -> result.scanRecord.logRecord() }
                // A result that converts to null (no readable service data) is skipped.
                .flatMapMaybe { scanResult -> Maybe.fromCallable<ScanResult> { scanResult.toScanResult() } }
    }

    /**
     * Parses the raw record twice, once for service data and once for service UUIDs; ParcelUuid
     * keys become plain UUIDs, a missing device name becomes an empty string and missing UUIDs an
     * empty list.
     */
    private fun com.polidea.rxandroidble2.scan.ScanResult.toScanResult(): ScanResult? {
        return getScanRecordCompat(this)?.serviceData?.let { serviceData ->
            ScanResult(
                    name = this.bleDevice.name ?: "",
                    device = this.bleDevice.bluetoothDevice,
                    serviceData = serviceData.entries.associate { it.key.uuid to it.value },
                    serviceUUIDs = getScanRecordCompat(this)?.serviceUuids?.map { it.uuid }
                            ?: listOf())
        }
    }

    /**
     * Built on first use and shared by every scan; CALLBACK_TYPE_FIRST_MATCH reports a device when
     * it first matches the filter.
     */
    private val scanSettings: ScanSettings by lazy {
        ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
                .build()
    }


    private fun UUID.parcel(): ParcelUuid? {
        return ParcelUuid(this)
    }

    private fun ScanRecord?.logRecord() {
        val deviceName = this?.deviceName
        val serviceUuids = this?.serviceUuids
        val advertiseFlags = this?.advertiseFlags

        val serviceData = this?.serviceData
        val txPowerLevel = this?.txPowerLevel

        // toString on a possibly null value, so a missing record logs as the text null.
        val manufacturerSpecificData = this?.manufacturerSpecificData.toString()

        Log.i(TAG, """${if (deviceName == "escooter") "=--------------->SCOOTER" else "OTHER"}
                |device found: { name: $deviceName, uuids: $serviceUuids, serviceData: $serviceData, txPowerLevel: $txPowerLevel, flags: $advertiseFlags}
                |manufacturerSpecificData: $manufacturerSpecificData
            """.trimMargin())
    }
}

internal const val TAG = "Scanner"

/**
 * Builds the record from the raw advertisement bytes rather than using the scanRecord object the
 * library already attached to the result.
 */
internal fun getScanRecordCompat(scanResult: com.polidea.rxandroidble2.scan.ScanResult): ScanRecord? {
    return ScanRecordParser().parseFromBytes(scanResult.scanRecord.bytes)
}
