/*
 * Parses the device's reply to one update packet into a success flag and a packet number.
 */
package de.dallevan.egret.ble.ey.protocol.eyData.update

import de.dallevan.egret.ble.business.communication.flag
import de.dallevan.egret.ble.business.communication.uInt8

data class EyUpdatePacketResponseData(
    val success: Boolean,
    val packetNumber: Int
) {
    companion object {
        /**
         * Success is true when flag(0) of byte 0 is false; bytes 1 and 2 form a big-endian number,
         * so uInt8 values 1 and 2 give 1*256+2 = 258.
         */
        fun fromBytes(bytes: ByteArray) = EyUpdatePacketResponseData(
            !bytes[0].flag(0),
            (bytes.uInt8(1) shl 8) + bytes.uInt8(2)
        )
    }
}
