/*
 * Splits a serial record into a type from byte 0 and an ASCII serial number from the remaining
 * bytes.
 */
package de.dallevan.egret.ble.ey.protocol.eyData

data class EySerialData(
    val type: Int,
    val serialNumber: String,
) {
    companion object {
        fun fromBytes(data: ByteArray): EySerialData {
            return EySerialData(
                data[0].toInt(),
                String(data.sliceArray(1 until data.size), Charsets.US_ASCII)
            )
        }
    }
}
