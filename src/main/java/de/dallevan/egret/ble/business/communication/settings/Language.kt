/*
 * Decodes the language byte; fromByte throws NoSuchElementException for any byte outside 0..3.
 */
package de.dallevan.egret.ble.business.communication.settings

enum class Language(val byte: Byte) {
    GERMAN(0),
    ENGLISH(1),
    FRENCH(2),
    SPANISH(3);

    companion object {
        fun fromByte(b: Byte): Language {
            return values().first { it.byte == b }
        }
    }
}
