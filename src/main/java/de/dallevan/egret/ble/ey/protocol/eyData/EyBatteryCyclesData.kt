/*
 * Reads the battery cycle count as a big-endian unsigned 16-bit value from bytes 1 and 2.
 */
package de.dallevan.egret.ble.ey.protocol.eyData

data class EyBatteryCyclesData(
    val cycles: Int
) {
    companion object {
        fun fromBytes(data: ByteArray): EyBatteryCyclesData {
            // Masking with 0xff stops negative bytes from sign-extending, so 0x01, 0xFF gives 511.
            val cycles = (data[1].toInt() and 0xff shl 8) or (data[2].toInt() and 0xff)
            return EyBatteryCyclesData(cycles)
        }
    }
}
