/*
 * Holds one protocol frame: start byte, device address, function code, reserved byte, length byte,
 * payload and two CRC bytes. fromBytesWithCrc parses a received frame as given, and fromBytesNoCrc
 * builds one from a header and payload by computing the CRC. toBytes writes the frame back in the
 * same order, and toBytesScrambled passes that through EyCrc.scrambleData. crcValid recomputes the
 * CRC from the stored fields.
 */
package de.dallevan.egret.ble.ey.protocol

data class EyPacket(
    val frameHead: Byte,
    val deviceAddress: Byte,
    val functionCode: Byte,
    val reserved: Byte,
    val dataLength: Byte,
    val data: ByteArray,
    val crcMsb: Byte,
    val crcLsb: Byte
) {
    companion object {
        /**
         * Five header bytes plus two CRC bytes, the size of a frame with an empty payload.
         */
        const val MIN_PACKET_SIZE = 7
        const val MIN_PACKET_SIZE_NO_CRC = 5

        /**
         * Parses a frame including CRC.
         */
        fun fromBytesWithCrc(input: ByteArray): EyPacket? {
            if (input.size < MIN_PACKET_SIZE) return null

            // head validations
            val head = input[0]
            if (head != EY_PACKET_START_BYTE) return null

            // a repeated second byte is removed before parsing
            val normalized = if (input[1] == input[2] && input[2] != input[3]) {
                // Keeps byte 0 and drops byte 1, so [start, A, A, F, ...] becomes [start, A, F,
                // ...].
                input.copyOfRange(0, 1) + input.copyOfRange(2, input.size)
            } else {
                input
            }

            val dataLength = normalized[4]
            val dataLengthValue = dataLength.toUByte().toInt()
            // The length is unsigned, so 0x80 requires 128 payload bytes plus seven.
            if (normalized.size < dataLengthValue + MIN_PACKET_SIZE) return null

            // --- Extract fields ---
            val frameHead = normalized[0]
            val deviceAddress   = normalized[1]
            val functionCode   = normalized[2]
            val reserved   = normalized[3]
            val data = normalized.sliceArray(5 until 5 + dataLengthValue)
            // The CRC comes from the end of the array rather than right after the payload, so the
            // input must hold exactly one frame.
            val crcMsb = normalized[normalized.size - 2]
            val crcLsb = normalized[normalized.size - 1]

            // The CRC bytes are stored as read; they are checked only when crcValid is queried.
            return EyPacket(frameHead, deviceAddress, functionCode, reserved, dataLength, data, crcMsb, crcLsb)
        }

        /**
         * Parses a frame without CRC and computes the CRC over the input.
         */
        fun fromBytesNoCrc(input: ByteArray): EyPacket? {
            if (input.size < MIN_PACKET_SIZE_NO_CRC) return null

            // head validations
            val head = input[0]
            if (head != EY_PACKET_START_BYTE) return null

            val dataLength = input[4]
            val dataLengthValue = dataLength.toUByte().toInt()
            // Without a CRC, only the five header bytes and the payload are required.
            if (input.size < dataLengthValue + MIN_PACKET_SIZE_NO_CRC) return null

            val frameHead = head
            val deviceAddress = input[1]
            val functionCode = input[2]
            val reserved = input[3]
            val data = input.sliceArray(5 until 5 + dataLengthValue)

            // The CRC is computed over the whole input array and split high byte first, so 0x1234
            // becomes 0x12 and 0x34.
            val crc = EyCrc.crc16Calc(input)
            return EyPacket(frameHead, deviceAddress, functionCode, reserved, dataLength, data, (crc shr 8).toByte(), (crc and 0xFF).toByte())
        }
    }

    val crcValid: Boolean
        get() {
            // The CRC covers the five header bytes and the payload, never the CRC bytes
            // themselves.
            val bytes = byteArrayOf( frameHead, deviceAddress, functionCode, reserved, dataLength
            ) + data
            val crc = EyCrc.crc16Calc(bytes)
            return crcMsb == (crc shr 8).toByte() && crcLsb == (crc and 0xFF).toByte()
        }

    /**
     * Outputs raw bytes including CRC.
     */
    fun toBytes(): ByteArray {
        // The CRC is written high byte first, the same order fromBytesNoCrc uses when filling
        // crcMsb and crcLsb.
        return byteArrayOf(
            frameHead,
            deviceAddress,
            functionCode,
            reserved,
            dataLength
        ) + data + byteArrayOf(
            crcMsb,
            crcLsb
        )
    }

    /**
     * Scrambling is applied to the complete frame, CRC included.
     */
    fun toBytesScrambled(): ByteArray {
        return EyCrc.scrambleData(this.toBytes())
    }

}
