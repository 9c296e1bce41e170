/*
 * Parses one error-history record from a byte frame: byte 0 is the index, byte 1 the error code,
 * and four bytes from offset 2 are read with uInt32 and converted to a Date.
 */
package de.dallevan.egret.ble.business.communication.diagnostics

import de.dallevan.egret.ble.business.communication.date
import de.dallevan.egret.ble.business.communication.uInt32
import de.dallevan.egret.ble.business.communication.uInt8

import java.util.Date

data class ErrorHistory(
        val index: Int,
        val errorCode: ErrorCode,
        val timestamp: Date) {

    companion object {
        fun fromBytes(bytes: ByteArray): ErrorHistory =
            ErrorHistory(
                    bytes.uInt8(0),
                    ErrorCode.fromByte(bytes[1]),
                    bytes.uInt32(2).date()
            )
    }
}
