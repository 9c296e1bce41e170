/*
 * Decodes a trip's start payload into a time, a battery level and an odometer total.
 */
package de.dallevan.egret.ble.business.communication.trips

import de.dallevan.egret.ble.business.communication.date
import de.dallevan.egret.ble.business.communication.uInt24
import de.dallevan.egret.ble.business.communication.uInt32
import de.dallevan.egret.ble.business.communication.uInt8
import java.util.Date

data class TripStart(val timestamp: Date, val batteryLevel: Int, val odoTotal: Int) {
    companion object {
        /**
         * Fields sit at fixed offsets: a 32-bit time at byte 2, the battery byte at 6 and a 24-bit
         * odometer at 7, so at least 10 bytes are read.
         */
        fun fromBytes(bytes: ByteArray) = TripStart(
            bytes.uInt32(2).date(),
            bytes.uInt8(6),
            bytes.uInt24(7)
        )
    }
}
