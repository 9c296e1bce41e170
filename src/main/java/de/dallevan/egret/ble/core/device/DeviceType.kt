/*
 * Sorts a device serial into a DeviceType by its "WUE" or "WUEEY" prefix and fixed code lists.
 */
package de.dallevan.egret.ble.core.device

enum class DeviceType {
    NONE, DEFAULT, EY, EY_NO_PAIRING;

    fun isEY() = this == EY || this == EY_NO_PAIRING

    companion object {
        fun fromSerial(serial: String): DeviceType {
            if (serial.startsWith("WUEEY")) {
                // Takes the two characters after "WUEEY", so "WUEEY10…" gives EY_NO_PAIRING; a
                // serial shorter than 7 characters throws here.
                val modelYear: String = serial.substring(5, 7)
                return when {
                    arrayOf("00").contains(modelYear) -> EY
                    arrayOf("10", "20", "30", "23", "60", "63", "70", "71").contains(
                        modelYear
                    ) -> EY_NO_PAIRING
                    else -> NONE
                }
            }

            if (serial.startsWith("WUE")) {
                val modelCode: String = serial.substring(3)
                // Prefix match on the characters after "WUE", e.g. "WUEX12" or "WUEGT0012" gives DEFAULT.
                arrayOf("X", "PR0", "1NE", "GT00", "GT31", "GT1", "XGT", "GT01", "XU", "XC").forEach { modelPrefix ->
                    if (modelCode.startsWith(modelPrefix)) {
                        return DEFAULT
                    }
                }
            }

            return NONE
        }
    }
}
