/*
 * Decodes a settings payload into Settings by fixed byte offsets. Byte 0 carries four flags, bytes
 * 1, 11, 13 and 14 go through enum lookups, and two four-byte ranges become strings.
 */
package de.dallevan.egret.ble.business.communication.settings

import de.dallevan.egret.ble.business.communication.flag

/**
 * brightness holds the raw signed byte as an Int, not a DisplayBrightness entry.
 */
data class Settings(
    val isActivated: Boolean,
    val displayLockEnabled: Boolean,
    val speedLimitEnabled: Boolean,
    val bluetoothAlwaysOn: Boolean,
    val language: Language,
    val brightness: Int,
    val unlockCodeDisplay: String,
    val activationCode: String,
    val speedLimit: SpeedLimit,
    val speedUnit: SpeedUnit,
    val automaticHeadlights: AutomaticHeadlights,
) {
    companion object {
        /**
         * Needs at least 14 bytes because index 13 is read directly; only byte 14 may be absent.
         * An enum byte with no match throws NoSuchElementException.
         */
        fun fromBytes(bytes: ByteArray): Settings {
            // Ranges 3..6 and 7..10 are inclusive, so each code string is four bytes decoded as
            // UTF-8.
            return Settings(
                isActivated = bytes[0].flag(0),
                displayLockEnabled = bytes[0].flag(1),
                speedLimitEnabled = bytes[0].flag(2),
                bluetoothAlwaysOn = bytes[0].flag(3),
                language = Language.fromByte(bytes[1]),
                brightness = bytes[2].toInt(),
                unlockCodeDisplay = bytes.sliceArray(3..6).decodeToString(),
                activationCode = bytes.sliceArray(7..10).decodeToString(),
                speedLimit = SpeedLimit.fromByte(bytes[11]),
                speedUnit = SpeedUnit.fromByte(bytes[13]),
                // A payload without byte 14 maps to UNSUPPORTED
                automaticHeadlights = AutomaticHeadlights.fromByte(
                    bytes.getOrNull(14) ?: AutomaticHeadlights.UNSUPPORTED.value
                )
            )
        }
    }
}
