/*
 * Typed results of parsed OTA replies, with one subclass per recognised opcode.
 */
package de.dallevan.egret.ble.business.firmware.h810x

sealed class H810xOtaResponse {
    data class StorageBase(
        val success: Boolean,
        val baseAddress: Int
    ) : H810xOtaResponse()

    data class ErasePage(
        val success: Boolean,
        val address: Int
    ) : H810xOtaResponse()

    data class WriteData(
        val success: Boolean,
        val address: Int,
        val length: Int
    ) : H810xOtaResponse()

    data class Finalize(
        val success: Boolean
    ) : H810xOtaResponse()

    /**
     * Unknown keeps the bytes of replies that are too short or unrecognised. Its equals compares
     * the array by reference, as with any array in a data class.
     */
    data class Unknown(
        val raw: ByteArray
    ) : H810xOtaResponse()
}
