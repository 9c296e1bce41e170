/*
 * Turns one fixed-layout charge record from the device into its index, its timestamp, and its
 * start and end levels.
 */
package de.dallevan.egret.ble.business.communication.diagnostics

import de.dallevan.egret.ble.business.communication.date
import de.dallevan.egret.ble.business.communication.uInt32
import de.dallevan.egret.ble.business.communication.uInt8

import java.util.Date

data class ChargeHistory(
    val index: Int,
    val timestamp: Date,
    val levelStart: Int,
    val levelEnd: Int
) {
    companion object {
        /**
         * Byte 0 holds the index and bytes 1 to 4 hold a 32-bit value that date() converts. Byte 5
         * is the start level and byte 6 is the end level.
         */
        fun fromBytes(bytes: ByteArray): ChargeHistory {
            return ChargeHistory(
                bytes.uInt8(0),
                bytes.uInt32(1).date(),
                bytes.uInt8(5),
                bytes.uInt8(6)
            )
        }
    }
}
