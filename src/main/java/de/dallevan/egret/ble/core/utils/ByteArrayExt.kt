/*
 * Byte-array helpers for hex logging, length checks and fixed-size chunking of BLE payloads.
 */
package de.dallevan.egret.ble.core.utils

import java.util.Locale

fun Byte.toHexString() = String.format(Locale.ENGLISH, "%02X", this)

/**
 * Uses joinToString's default ", " separator, so bytes 0x0A and -1 print as "0A, FF".
 */
fun ByteArray.toHexString() = this.joinToString { it.toHexString() }

fun ByteArray.isLongerThan(length: Int) = this.size > length

/**
 * Seven bytes split with size 3 give pieces of 3, 3 and 1 bytes, and an empty array gives no
 * pieces.
 */
fun ByteArray.partition(size: Int): Array<ByteArray> {
    val list = mutableListOf<ByteArray>()
    var i = 0
    while (i < this.size) {
        list.add(this.sliceArray(i until minOf(i + size, this.size)))
        i += size
    }
    return list.toTypedArray()
}
