/*
 * Reads from the first byte whether the device is ready for an update.
 */
package de.dallevan.egret.ble.ey.protocol.eyData.update

import de.dallevan.egret.ble.business.communication.flag

data class EyUpdateReadinessData(
    val readyToUpdate: Boolean
) {
    companion object {
        /**
         * Ready means flag(0) of byte 0 is false.
         */
        fun fromBytes(bytes: ByteArray) = EyUpdateReadinessData(
            !bytes[0].flag(0)
        )
    }
}
