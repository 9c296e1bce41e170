/*
 * Maps driving mode bytes 0 to 3 to named modes.
 */
package de.dallevan.egret.ble.business.communication.operation

enum class DrivingMode(val byte: Byte) {
    OFF_OR_6KM(0),
    ECO_MODE(1),
    TOUR_MODE(2),
    SPORT_MODE(3);

    companion object {
        /**
         * Any byte outside 0 to 3 throws NoSuchElementException.
         */
        fun fromByte(b: Byte) = values().first { it.byte == b }
    }
}
