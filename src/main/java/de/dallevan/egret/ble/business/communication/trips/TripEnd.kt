package de.dallevan.egret.ble.business.communication.trips

import de.dallevan.egret.ble.business.communication.date
import de.dallevan.egret.ble.business.communication.uInt24
import de.dallevan.egret.ble.business.communication.uInt32
import de.dallevan.egret.ble.business.communication.uInt8
import java.util.Date

data class TripEnd(val timestamp: Date, val batteryLevel: Int, val odoTotal: Int) {
    companion object {
        /**
         * Same layout as TripStart: timestamp from byte 2, battery at byte 6, odometer from byte 7.
         */
        fun fromBytes(bytes: ByteArray) = TripEnd(
            bytes.uInt32(2).date(),
            bytes.uInt8(6),
            bytes.uInt24(7)
        )
    }
}
