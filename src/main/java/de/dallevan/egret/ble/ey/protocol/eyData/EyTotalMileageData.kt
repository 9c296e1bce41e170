/*
 * Builds total mileage from a four-byte big-endian count of tenths of a kilometre.
 */
package de.dallevan.egret.ble.ey.protocol.eyData

data class EyTotalMileageData(
    val totalMileageKm: Float,
) {
    companion object {
        fun fromBytes(bytes: ByteArray): EyTotalMileageData {
            // Any length other than four returns 0 km instead of throwing.
            if (bytes.size != 4) {
                return EyTotalMileageData(0f)
            }
            var totalMileageInTenthsOfKm = 0
            for (byte in bytes) {
                // Each step shifts in the next byte, so 00 00 04 D3 gives 1235, which is 123.5 km.
                // A top byte of 0x80 or more overflows to a negative value.
                totalMileageInTenthsOfKm = (totalMileageInTenthsOfKm shl 8) or (byte.toInt() and 0xff)
            }
            return EyTotalMileageData(totalMileageInTenthsOfKm.toFloat() / 10)
        }
    }
}
