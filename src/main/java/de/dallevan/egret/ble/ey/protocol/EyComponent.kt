/*
 * Maps a component byte to one of three known parts and returns UNKNOWN for any other byte instead
 * of failing.
 */
package de.dallevan.egret.ble.ey.protocol

enum class EyComponent {
    CONTROLLER, DISPLAY, BATTERY, UNKNOWN;

    companion object {
        fun fromByte(byte: Byte): EyComponent {
            return when(byte) {
                0xB1.toByte() -> CONTROLLER
                0xB2.toByte() -> BATTERY
                0xB3.toByte() -> DISPLAY
                else -> UNKNOWN
            }
        }
    }
}
