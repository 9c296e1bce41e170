/*
 * Decodes one status byte array into power, speed, cruise control, driving mode, speed unit, lock,
 * push mode and lights. The array needs at least six bytes, or indexing throws; byte 4 is never
 * read.
 */
package de.dallevan.egret.ble.ey.protocol.eyData

import de.dallevan.egret.ble.business.communication.flag
import de.dallevan.egret.ble.business.communication.settings.SpeedUnit
import de.dallevan.egret.ble.business.communication.uInt8

data class EyBasicData(
    val powerPercentage: Int,
    val speed: Float,
    val cruiseControl: Boolean,
    val drivingMode: Int,
    val unit: SpeedUnit,
    val locked: Boolean,
    val pushModeOn: Boolean,
    val lightsOn: Boolean,
) {
    companion object {
        /**
         * Speed shifts byte 1 by 7, not 8, before OR-ing byte 2, then divides by ten. For example,
         * 1 and 20 give 148, which is 14.8. Driving mode is the low three bits of byte 3, so 0..7.
         * The unit is chosen from the inverted bit 5.
         */
        fun fromBytes(bytes: ByteArray): EyBasicData {
            return EyBasicData(
                bytes.uInt8(0),
                ((bytes.uInt8(1) shl 7) or bytes.uInt8(2)) / 10f,
                bytes[3].flag(6),
                bytes[3].toInt() and 7,
                SpeedUnit.fromFlag(!bytes[3].flag(5)),
                bytes[5].flag(5),
                bytes[5].flag(4),
                bytes[5].flag(3)
            )
        }
    }
}
