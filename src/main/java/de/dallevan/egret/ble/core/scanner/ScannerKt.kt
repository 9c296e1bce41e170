@file:JvmName("ScannerKt")

package de.dallevan.egret.ble.core.scanner

import com.polidea.rxandroidble2.internal.util.ScanRecordParser
import com.polidea.rxandroidble2.scan.ScanRecord

internal const val TAG = "Scanner"

/**
 * Reparses the raw advertisement bytes with the library's internal parser rather than using the
 * result's own record.
 */
internal fun getScanRecordCompat(scanResult: com.polidea.rxandroidble2.scan.ScanResult): ScanRecord? {
    return ScanRecordParser().parseFromBytes(scanResult.scanRecord.bytes)
}
