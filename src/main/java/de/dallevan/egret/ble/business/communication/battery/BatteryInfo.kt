/*
 * Decodes battery information, two 16-bit fields at offsets 0 and 2, into charge cycles and
 * full-charge capacity.
 */
package de.dallevan.egret.ble.business.communication.battery

import de.dallevan.egret.ble.business.communication.uInt16

data class BatteryInfo(
    val chargeCycles: Int,
    val fullChargeCapacity: Int
) {
    /**
     * Checks only charge cycles and ignores capacity.
     */
    fun isEmpty(): Boolean {
        return 0 == chargeCycles
    }

    companion object {
        fun fromBytes(bytes: ByteArray): BatteryInfo {
            return BatteryInfo(
                chargeCycles = bytes.uInt16(0),
                fullChargeCapacity = bytes.uInt16(2)
            )
        }
    }
}
