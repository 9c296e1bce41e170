/*
 * Decodes OTA reply bytes into H810xOtaResponse. Byte 0 is the status, byte 1 the opcode, and
 * fields begin at offset 4 in little-endian order. Each opcode branch checks its own minimum
 * length and falls back to Unknown when the reply is shorter.
 */
package de.dallevan.egret.ble.business.firmware.h810x

import android.util.Log
import de.dallevan.egret.ble.core.utils.toHexString
import java.nio.ByteBuffer
import java.nio.ByteOrder

object H810xOtaResponseParser {
    fun parse(bytes: ByteArray): H810xOtaResponse {
        Log.d("H810xOtaResponseParser", "Parsing response: ${bytes.toHexString()}")
        // Fewer than 4 bytes cannot hold the status, the opcode and the start of a field, so the
        // raw reply is kept as Unknown.
        if (bytes.size < 4) return H810xOtaResponse.Unknown(bytes)

        // Only a zero status counts as success, and any other value is a failure.
        val status = bytes[0].toInt() == 0x00
        val opcode = H810xOtaOpcode.fromByte(bytes[1])

        return when (opcode) {

            H810xOtaOpcode.STORAGE_BASE -> {
                if (bytes.size < 8) return H810xOtaResponse.Unknown(bytes)

                H810xOtaResponse.StorageBase(
                    success = status,
                    baseAddress = leI32(bytes, 4)
                )
            }

            H810xOtaOpcode.PAGE_ERASE -> {
                if (bytes.size < 8) return H810xOtaResponse.Unknown(bytes)

                H810xOtaResponse.ErasePage(
                    success = status,
                    address = leI32(bytes, 4)
                )
            }

            H810xOtaOpcode.WRITE_DATA -> {
                // WRITE_DATA needs a 4-byte address at offset 4 and a 2-byte length at offset 8,
                // which is 10 bytes in all.
                if (bytes.size < 10) return H810xOtaResponse.Unknown(bytes)

                H810xOtaResponse.WriteData(
                    success = status,
                    address = leI32(bytes, 4),
                    length = leU16(bytes, 8)
                )
            }

            // Finalize reads only the status, so no length check beyond the first 4 bytes applies.
            H810xOtaOpcode.FINALIZE_AND_REBOOT -> {
                H810xOtaResponse.Finalize(success = status)
            }

            else -> H810xOtaResponse.Unknown(bytes)
        }
    }

    /**
     * The mask turns the signed short into an unsigned value; for example, bytes 34 FF read as
     * -204, which becomes 65332.
     */
    private fun leU16(bytes: ByteArray, offset: Int): Int =
        ByteBuffer.wrap(bytes, offset, 2)
            .order(ByteOrder.LITTLE_ENDIAN)
            .short.toInt() and 0xFFFF

    /**
     * The result is signed; for example, bytes 00 20 01 00 give 0x00012000.
     */
    private fun leI32(bytes: ByteArray, offset: Int): Int =
        ByteBuffer.wrap(bytes, offset, 4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .int
}

/**
 * Shorthand so raw replies can be parsed as bytes.toH810xOtaResponse().
 */
fun ByteArray.toH810xOtaResponse(): H810xOtaResponse = H810xOtaResponseParser.parse(this)
