/*
 * Loads a firmware image from a file, computes one CRC-32 over the whole image, and splits it into
 * CHUNK_SIZE-byte chunks that are handed out by index. Each update target carries two byte codes.
 * create returns null when the file cannot be read.
 */
package de.dallevan.egret.ble.ey.firmware

import de.dallevan.egret.ble.business.utils.fileToByteArray
import de.dallevan.egret.ble.core.utils.partition
import de.dallevan.egret.ble.ey.protocol.EyCrc
import java.io.File

const val CHUNK_SIZE = 128

class EyFirmwareFile private constructor(
    private val chunks: Array<ByteArray>,
    val updateTarget: EyUpdateTarget,
    val crc32: Int
) {

    enum class EyUpdateTarget(val requestByte: Byte, val transferByte: Byte) {
        Controller(0x01, 0x21),
        BMS(0x02, 0x22),
        DisplayMCU(0x03, 0x23)
    }

    fun getChunk(index: Int): ByteArray? {
        // An index at or past the chunk count yields null rather than an exception, but a negative
        // index still throws.
        if (index >= chunks.size) return null
        return chunks[index]
    }

    fun getChunkCount(): Int = chunks.size

    companion object {

        fun create(file: File, updateTarget: EyUpdateTarget): EyFirmwareFile? {
            val data = fileToByteArray(file)
            if (data == null) {
                return null
            }
            // The checksum covers the full image before it is split.
            val crc32 = EyCrc.crc32Calc(data).toInt()
            val chunks = data.partition(CHUNK_SIZE)
            return EyFirmwareFile(chunks, updateTarget, crc32)
        }

    }

}
