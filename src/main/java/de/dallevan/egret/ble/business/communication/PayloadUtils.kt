/*
 * Converts values to and from byte payloads: encoders turn booleans, numbers and strings into
 * bytes, and readers take unsigned integers from a byte array at an index, big-endian unless the
 * name ends in LE.
 */
package de.dallevan.egret.ble.business.communication

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.Date

import kotlin.text.Charsets

const val BOOLEAN_FALSE: Byte = 0
const val BOOLEAN_TRUE: Byte = 1

fun Boolean.toPayload(): Byte = if (this) BOOLEAN_TRUE else BOOLEAN_FALSE

fun Int.toPayload(): Byte = this.toByte()

/**
 * Scales by ten and truncates, so 2.37 becomes 23; results above 127 wrap to negative bytes.
 */
fun Float.toPayload(): Byte = (this * 10).toInt().toByte()

fun Byte.flag(index: Int) = this.toInt() and (1 shl index) > 0

fun Short.toByteArrayUInt16(): ByteArray = ByteBuffer.allocate(2).putShort(this).array()

fun Int.toByteArrayUInt32LE(): ByteArray = ByteBuffer.allocate(4)
    .order(ByteOrder.LITTLE_ENDIAN).putInt(this).array()

fun Long.date(): Date = Date(this)

fun ByteArray.uInt32(index: Int): Long = ByteBuffer.wrap(this).getInt(index).toLong() and 0xFFFFFFFF

/**
 * Puts the lowest byte at index, so bytes 01 02 03 give 0x030201.
 */
fun ByteArray.uInt24LE(index: Int): Int = (
        this.uInt8(index + 2).shl(16) or
                this.uInt8(index + 1).shl(8) or
                this.uInt8(index))

fun ByteArray.uInt24(index: Int): Int = (
        this.uInt8(index).shl(16) or
                this.uInt8(index + 1).shl(8) or
                this.uInt8(index + 2))


fun ByteArray.uInt16LE(index: Int): Int = ByteBuffer.wrap(this, index, 2)
    .order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0x0000FFFF

fun ByteArray.uInt16(index: Int): Int = ByteBuffer.wrap(this).getShort(index).toInt() and 0x0000FFFF

fun ByteArray.uInt8(index: Int): Int = this[index].toInt().and(0xFF)

fun String.toPayload(maxLength: Int, encoding: Charset = Charsets.UTF_8): ByteArray {
    // Cuts characters before encoding, so UTF-8 output can hold more than maxLength bytes.
    return take(maxLength).toByteArray(encoding)
}
