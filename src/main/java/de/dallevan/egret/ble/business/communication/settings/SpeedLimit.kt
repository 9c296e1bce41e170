/*
 * Maps speed-limit byte codes to km/h. Legacy codes 0–2 stand for 25, 35 and 45 km/h, while newer
 * codes equal the speed itself.
 */
package de.dallevan.egret.ble.business.communication.settings

enum class SpeedLimit (val byte: Byte) {
    KM25OLD(0),
    KM35OLD(1),
    KM45OLD(2),
    KM10(10),
    KM15(15),
    KM20(20),
    KM25(25),
    KM30(30),
    KM35(35),
    KM40(40),
    KM45(45);

    fun toKmH(): Int {
        return when (this) {
            KM25OLD -> 25
            KM35OLD -> 35
            KM45OLD -> 45
            else -> byte.toInt()
        }
    }

    companion object {
        fun fromByte(
                byte: Byte,
        ): SpeedLimit {
            // Unknown codes fall back to KM45, so byte 50 gives KM45.
            return values().firstOrNull { it.byte == byte } ?: KM45
        }
    }
}
