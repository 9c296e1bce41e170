/*
 * Reads a whole file into memory as a byte array. It returns null for a null or missing file, and
 * logs read errors instead of throwing them.
 */
package de.dallevan.egret.ble.business.utils

import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

fun fileToByteArray(file: File?): ByteArray? {
    var bytes: ByteArray? = null
    if (file != null && file.exists()) {
        try {
            FileInputStream(file).use { `is`: InputStream ->
                bytes = ByteArray(`is`.available())
                `is`.read(bytes)
            }
        } catch (e: Exception) {
            Log.e("FileUtils", "Error reading file", e)
        }
    }
    return bytes
}
