/*
 * Reads a firmware file fully into memory when constructed and computes a 16-bit CRC over its
 * bytes once. It exposes the low and high CRC bytes alongside the target it was built with.
 * Construction order matters: inputStream is opened by its initializer, the init block copies it
 * into bytes, and then calculateCrcFromFile fills crcLow and crcHigh.
 */
package de.dallevan.egret.ble.business.firmware

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.experimental.and

class FirmwareFile(
    val file: File,
    val updateTarget: UpdateTarget
) {
    val bytes: ByteArray

    private val inputStream: FileInputStream = file.inputStream()
    /**
     * These null initializers run before init only because they sit above it; placed below, they
     * would wipe the computed CRC and both getters would return 0.
     */
    private var crcLow: Byte? = null
    private var crcHigh: Byte? = null

    init {
        bytes = copyStreamToBytes()
        calculateCrcFromFile()
    }

    val size: Int
        get() = bytes.size

    fun getCRC16L(): Byte = crcLow ?: 0

    fun getCRC16H(): Byte = crcHigh ?: 0

    private fun copyStreamToBytes(): ByteArray {
        val bytes = ByteArray(inputStream.available())
        inputStream.read(bytes)
        inputStream.close()
        return bytes
    }

    private fun calculateCrcFromFile() {
        var crc: Short = 0
        bytes.forEach {
            crc = calculateCrc(crc, it)
        }
        // two trailing zero bytes flush the CRC register
        crc = calculateCrc(crc, 0)
        crc = calculateCrc(crc, 0)

        // For crc 0x1234 the little-endian buffer holds 0x34 then 0x12, giving crcLow 0x34 and
        // crcHigh 0x12.
        crcLow = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(crc).get(0)
        crcHigh = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(crc).get(1)
    }

    // Bitwise CRC-16 step with polynomial 0x1021, most significant bit first
    private fun calculateCrc(crcCode: Short, byteValue: Byte): Short {
        val lastCmask = 0x8000.toShort()
        val lastBmask = 0x80.toByte()
        var crcCode = crcCode
        var byteValue = byteValue

        for (i in 0..7) {
            val crcTopBit: Boolean = crcCode and lastCmask != 0.toShort()
            crcCode = (crcCode.toInt() shl 1).toShort()
            if (byteValue and lastBmask != 0.toByte()) {
                crcCode = (crcCode.toInt() or 1).toShort()
            }
            if (crcTopBit) {
                crcCode = (crcCode.toInt() xor 0x1021).toShort()
            }
            byteValue = (byteValue.toInt() shl 1).toByte()
        }
        return crcCode
    }

    enum class UpdateTarget(val byte: Byte) {
        BLEChip(0x01),
        DisplayMCU(0x02),
        Controller(0x03),
        BMS(0x04)
    }
}
