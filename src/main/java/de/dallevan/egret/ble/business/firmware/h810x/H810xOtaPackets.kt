/*
 * Builds OTA request frames. Each frame starts with an opcode byte, a length byte and a zero byte.
 * The length byte equals the frame size excluding any appended chunk: 3, 7, 9 and 11 bytes.
 * Multi-byte fields follow, low byte first.
 */
package de.dallevan.egret.ble.business.firmware.h810x

object H810xOtaPackets {
    /**
     * The getter builds a new array on each access, so callers may change the result.
     */
    val storageBase: ByteArray
        get() {
            return byteArrayOf(
                H810xOtaOpcode.STORAGE_BASE.value, // opcode
                0x03,                              // length
                0x00
            )
        }

    /**
     * For example, address 0x00012000 is encoded as 00 20 01 00.
     */
    fun erasePage(address: Int): ByteArray {
        return byteArrayOf(
            H810xOtaOpcode.PAGE_ERASE.value,
            0x07,
            0x00,

            (address and 0xFF).toByte(),
            (address shr 8 and 0xFF).toByte(),
            (address shr 16 and 0xFF).toByte(),
            (address shr 24 and 0xFF).toByte()
        )
    }

    fun writeData(address: Int, chunk: ByteArray): ByteArray? {
        val len = chunk.size
        // The length field holds only 16 bits, so a larger chunk gives null instead of a frame.
        if (len > 65535) return null

        return byteArrayOf(
            H810xOtaOpcode.WRITE_DATA.value,
            0x09,
            0x00,

            (address and 0xFF).toByte(),
            (address shr 8 and 0xFF).toByte(),
            (address shr 16 and 0xFF).toByte(),
            (address shr 24 and 0xFF).toByte(),

            (len and 0xFF).toByte(),
            (len shr 8 and 0xFF).toByte()
        ) + chunk
    }

    /**
     * A negative crc32 still gives its full 32 bits, because each byte is masked.
     */
    fun finalizeAndReboot(imageLength: Int, crc32: Int): ByteArray {
        return byteArrayOf(
            H810xOtaOpcode.FINALIZE_AND_REBOOT.value,
            0x0B,
            0x00,

            (imageLength and 0xFF).toByte(),
            (imageLength shr 8 and 0xFF).toByte(),
            (imageLength shr 16 and 0xFF).toByte(),
            (imageLength shr 24 and 0xFF).toByte(),

            (crc32 and 0xFF).toByte(),
            (crc32 shr 8 and 0xFF).toByte(),
            (crc32 shr 16 and 0xFF).toByte(),
            (crc32 shr 24 and 0xFF).toByte()
        )
    }
}
