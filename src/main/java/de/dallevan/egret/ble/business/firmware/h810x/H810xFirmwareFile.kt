/*
 * Holds a firmware image in memory with its CRC-32 and splits it into fixed-size pieces for
 * upload. Instances come only from the create factories, which compute the CRC once.
 */
package de.dallevan.egret.ble.business.firmware.h810x

import android.util.Log
import de.dallevan.egret.ble.business.utils.fileToByteArray
import java.io.File
import java.util.zip.CRC32
import kotlin.math.ceil
import kotlin.math.min

class H810xFirmwareFile private constructor(val bytes: ByteArray, val crc: Int) {

    val size: Int
        get() = bytes.size

    /**
     * Rounds up, so a partial last page still counts; for example, 1000 bytes with 256-byte pages
     * gives 4.
     */
    fun getNumberOfPagesToErase(pageSize: Int): Int = ceil(bytes.size.toDouble() / pageSize).toInt()

    fun getChunkCount(chunkSize: Int): Int = ceil(bytes.size.toDouble() / chunkSize).toInt()

    /**
     * Chunks are numbered from zero. For 1000 bytes and chunkSize 256, index 3 covers bytes 768 to
     * 999 (232 bytes).
     */
    fun getChunk(index: Int, chunkSize: Int): ByteArray? {
        val offset = index * chunkSize
        // An index past the end gives null, for example index 4 above, whose offset is 1024.
        if (offset >= bytes.size) return null
        val toIndex = min(chunkSize + offset, bytes.size)
        return bytes.copyOfRange(offset, toIndex)
    }

    companion object {
        val TAG = H810xFirmwareFile::class.simpleName

        fun create(file: File): H810xFirmwareFile? {
            // Returns null when fileToByteArray yields null.
            return fileToByteArray(file)?.let { create(it) }
        }

        fun create(data: ByteArray): H810xFirmwareFile {
            // CRC32 of the complete binary
            val crc = getCrc32New(data)
            Log.d(TAG, "Creating H810x firmware file with size: ${data.size}}, CRC32: ${crc.toString(16)}")
            return H810xFirmwareFile(data, crc)
        }
    }
}

/**
 * CRC-32 of the complete binary; the Int keeps the 32 bits of the unsigned value.
 */
fun getCrc32New(data: ByteArray): Int {
    val crc = CRC32()
    crc.update(data)
    return crc.value.toInt()
}
