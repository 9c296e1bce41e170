/*
 * Pairs each brightness byte with a percentage; AUTO uses -1 as its percentage.
 */
package de.dallevan.egret.ble.business.communication.settings

enum class DisplayBrightness(val byte: Byte, val value: Int) {
    AUTO(0, -1),
    PERCENT_25(1, 25),
    PERCENT_50(2, 50),
    PERCENT_75(3, 75),
    PERCENT_100(4, 100);

    companion object {
        /**
         * Throws NoSuchElementException for bytes outside 0..4.
         */
        fun fromByte(b: Byte): DisplayBrightness {
            return values().first { it.byte == b }
        }

        /**
         * Returns null instead of throwing when no entry has that percentage, e.g. 30.
         */
        fun fromValue(value: Int): DisplayBrightness? {
            return entries.firstOrNull { it.value == value }
        }
    }
}
