/*
 * Pairs one start payload and one end payload into a single trip record.
 */
package de.dallevan.egret.ble.business.communication.trips

import de.dallevan.egret.ble.business.communication.uInt8

data class Trip(
    val index: Int,
    val start: TripStart,
    val end: TripEnd
) {
    companion object {
        /**
         * The index is read only from byte 0 of the start payload.
         */
        fun fromBytes(start: ByteArray, end: ByteArray) = Trip(
            start.uInt8(0),
            TripStart.fromBytes(start),
            TripEnd.fromBytes(end)
        )
    }
}
