/*
 * Unpacks one gear byte. Bit 7 sets xActivated, bits 3–5 give gearType and bits 0–2 give gear.
 */
package de.dallevan.egret.ble.ey.protocol.eyData

import de.dallevan.egret.ble.business.communication.flag

data class EyGearSwitchData(
    val xActivated: Boolean,
    val gearType: Int,
    val gear: Int,
) {
    companion object {
        fun fromBytes(bytes: ByteArray): EyGearSwitchData {
            return EyGearSwitchData(
                bytes[0].flag(7),
                bytes[0].toInt() shr 3 and 7,
                bytes[0].toInt() and 7
            )
        }
    }
}
