package de.dallevan.egret.ble.business.firmware.h810x

import java.util.zip.CRC32

/**
 * CRC-32 of the complete binary; the Int keeps the 32 bits of the unsigned value.
 */
fun getCrc32New(data: ByteArray): Int {
    val crc = CRC32()
    crc.update(data)
    return crc.value.toInt()
}
