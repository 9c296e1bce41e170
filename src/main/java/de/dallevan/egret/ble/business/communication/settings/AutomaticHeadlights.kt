/*
 * Maps the headlight byte to a level, where -1 marks UNSUPPORTED.
 */
package de.dallevan.egret.ble.business.communication.settings

enum class AutomaticHeadlights(val value: Byte) {
    OFF(0),
    LEVEL_1(1),
    LEVEL_2(2),
    LEVEL_3(3),
    LEVEL_4(4),
    UNSUPPORTED(-1);

    companion object {
        /**
         * Throws NoSuchElementException for any byte outside -1..4.
         */
        fun fromByte(b: Byte): AutomaticHeadlights {
            return values().first { it.value == b }
        }
    }
}
