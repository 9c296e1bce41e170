/*
 * Checksum and scrambling helpers over byte arrays: a 16-bit CRC built from per-byte shifts and
 * XORs, a table-driven MSB-first CRC-32 over data padded to whole 4-byte words, and an XOR
 * scramble keyed by byte position. All three are pure functions with no shared mutable state.
 */
package de.dallevan.egret.ble.ey.protocol

object EyCrc {

    /**
     * Table of the MSB-first CRC-32 with polynomial 0x04C11DB7, one entry per top byte.
     */
    private val crc32Lookup: Array<UInt> = Array(256) { index ->
        var entry = index.toUInt() shl 24
        repeat(8) {
            entry = if (entry and 0x80000000u != 0u) (entry shl 1) xor 0x04C11DB7u else entry shl 1
        }
        entry
    }

    fun crc16Calc(dataArr: ByteArray): Int {
        var crc = 0
        for (byteData in dataArr) {
            // The bytes of crc are swapped but the bits above 16 are left in place; the final mask
            // clears them, so crc stays in 0..65535, starting at 0 with no final XOR.
            val i2 = (crc shr 8) or (crc shl 8) xor (byteData.toInt() and 255)
            val i3 = i2 xor ((i2 and 255) shr 4)
            val i4 = i3 xor (i3 shl 12)
            crc = (i4 xor ((i4 and 255) shl 5)) and 65535
        }
        return crc
    }
    
    fun crc32Calc(dataArr: ByteArray): UInt {
        var length = dataArr.size
        // Example: 5 bytes give remainder 1, so length becomes 8 and three 0xFF bytes follow the
        // data. An empty array stays at length 0 and returns the initial 0xFFFFFFFF.
        val remainder = length % 4
        if (remainder != 0) {
            length = (length + 4) - remainder
        }

        var crc = 0xFFFFFFFFu

        // Data is padded with 0xFF up to a multiple of 4 bytes
        for (idx in 0 until length) {
            val byte = if (idx < dataArr.size) dataArr[idx].toUByte().toUInt() else 0xFFu
            crc = (crc shl 8) xor crc32Lookup[((crc shr 24 xor byte) and 0xFFu).toInt()]
        }

        return crc
    }

    fun scrambleData(data: ByteArray): ByteArray {
        val scrambledData = ByteArray(data.size)
        for (i in data.indices) {
            // Byte i is XORed with i+10 truncated to 8 bits, so index 246 uses key 0 and the keys
            // repeat every 256 bytes. Applying the function twice restores the input.
            scrambledData[i] = (data[i].toInt() xor (i + 10)).toByte()
        }
        return scrambledData
    }
}
