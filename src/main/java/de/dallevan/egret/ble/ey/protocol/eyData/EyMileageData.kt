/*
 * Converts a big-endian 16-bit count of tenths of a kilometre into whole kilometres.
 */
package de.dallevan.egret.ble.ey.protocol.eyData

data class EyMileageData(
    val mileageKm: Int,
) {
    companion object {
        fun fromBytes(bytes: ByteArray): EyMileageData {
            return EyMileageData(
                ((bytes[0].toInt() and 0xff shl 8) or (bytes[1].toInt() and 0xff)) / 10
            )
        }
    }
}
