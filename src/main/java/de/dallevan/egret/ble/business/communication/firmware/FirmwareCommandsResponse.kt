/*
 * Splits a firmware command reply into its first four bytes, each of which may be null.
 */
package de.dallevan.egret.ble.business.communication.firmware

data class FirmwareCommandsResponse(
    val command: Byte?,
    val frameLength: Byte?,
    val state: Byte?,
    val updateResult: Byte?
) {
    companion object {
        /**
         * Bytes 0 to 3 fill the fields in order, so a two-byte array leaves state and updateResult
         * null.
         */
        fun fromBytes(bytes: ByteArray): FirmwareCommandsResponse {
            return FirmwareCommandsResponse(
                bytes.getOrNull(0),
                bytes.getOrNull(1),
                bytes.getOrNull(2),
                bytes.getOrNull(3)
            )
        }
    }
}
