/*
 * Reads capacity in mAH as a big-endian unsigned 16-bit value from bytes 1 and 2, skipping byte 0.
 */
package de.dallevan.egret.ble.ey.protocol.eyData

data class EyBatteryCapacity(
    val capacityMAH: Int,
) {
    companion object {
        fun fromBytes(data: ByteArray): EyBatteryCapacity {
            // For example, 0x0F, 0xA0 gives 4000. Arrays shorter than three bytes throw.
            return EyBatteryCapacity(
                ((data[1].toInt() and 0xff shl 8) or (data[2].toInt() and 0xff))
            )
        }
    }
}
