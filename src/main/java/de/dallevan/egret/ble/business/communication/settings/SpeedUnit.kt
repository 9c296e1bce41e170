/*
 * Speed unit codes sent to or read from the device, with lookups from a boolean flag, a byte code
 * or the constant name.
 */
package de.dallevan.egret.ble.business.communication.settings

enum class SpeedUnit(val byte: Byte) {
    KMH(0),
    MPH(1);

    companion object {
        fun fromFlag(
                flag: Boolean,
        ): SpeedUnit {
            return when (flag) {
                // A true flag selects KMH, and false selects MPH.
                true -> KMH
                false -> MPH
            }
        }

        fun fromByte(
                byte: Byte,
        ): SpeedUnit {
            // Any byte other than 0 or 1 makes first throw NoSuchElementException.
            return values().first { it.byte == byte }
        }

        fun fromName(
                name: String,
        ): SpeedUnit? {
            // Matching is case-sensitive, so "kmh" returns null.
            return values().firstOrNull { it.name == name }
        }
    }
}
