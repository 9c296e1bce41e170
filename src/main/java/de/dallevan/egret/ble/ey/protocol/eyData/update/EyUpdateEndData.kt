/*
 * Decodes an update-end status from byte 0, where 0 means success, 1 means error and 2 means still
 * in progress.
 */
package de.dallevan.egret.ble.ey.protocol.eyData.update

import de.dallevan.egret.ble.business.communication.uInt8

data class EyUpdateEndData(
    val inProgress: Boolean,
    val success: Boolean,
    val error: Boolean
) {
    companion object {
        /**
         * Any other value of byte 0 leaves all three flags false.
         */
        fun fromBytes(bytes: ByteArray) = EyUpdateEndData(
            bytes.uInt8(0) == 2,
            bytes.uInt8(0) == 0,
            bytes.uInt8(0) == 1
        )
    }
}
