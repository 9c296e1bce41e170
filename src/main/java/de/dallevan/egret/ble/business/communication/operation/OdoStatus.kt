/*
 * Decodes the raw odometer payload: four 24-bit little-endian totals at offsets 0, 3, 6 and 9,
 * then a 16-bit trip value at offset 12, so a payload spans at least 14 bytes.
 */
package de.dallevan.egret.ble.business.communication.operation

import de.dallevan.egret.ble.business.communication.uInt16LE
import de.dallevan.egret.ble.business.communication.uInt24LE

/**
 * Odometer readings in hectometres, kept raw and unscaled.
 */
data class OdoStatus(
    val total: Int,
    val totalEco: Int,
    val totalTour: Int,
    val totalSport: Int,
    val tripHectoMeters: Int
) {
    /**
     * True whenever total is 0.
     */
    fun isEmpty(): Boolean {
        return 0 == total
    }

    companion object {
        /**
         * E.g. 01 00 00, then zeros, then 07 00 at offset 12 give total 1 and tripHectoMeters 7.
         */
        fun fromBytes(bytes: ByteArray) = OdoStatus(
            total = bytes.uInt24LE(0),
            totalEco = bytes.uInt24LE(3),
            totalTour = bytes.uInt24LE(6),
            totalSport = bytes.uInt24LE(9),
            tripHectoMeters = bytes.uInt16LE(12)
        )
    }
}
