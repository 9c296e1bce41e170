/*
 * Extracts a zip archive into a directory and returns the name of the archive's first entry.
 * Directory entries are recreated and file entries are copied in fixed-size chunks.
 */
package de.dallevan.egret.ble.business.utils

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

object UnzipUtils {
    private const val BUFFER_SIZE = 4096

    @Throws(IOException::class)
    fun unzip(zipFilePath: File, destDirectory: String?): String? {
        var firstFileName: String? = null
        if (destDirectory == null) {
            return null
        }
        ZipFile(zipFilePath).use { zipFile ->
            for (entry in zipFile.entries()) {
                zipFile.getInputStream(entry).use { `is` ->
                    var filePath = destDirectory + File.separator + entry.name
                    // This is recorded before any filter runs, so the returned name may belong to
                    // an entry that was skipped. An empty archive returns null.
                    firstFileName = firstFileName ?: entry.name
                    // Entries resolving outside the destination directory are not written
                    val insideDest = File(filePath).canonicalPath
                        .startsWith(File(destDirectory).canonicalPath + File.separator)
                    if (entry.isDirectory) {
                        if (insideDest) {
                            File(filePath).mkdir()
                        }
                    } else {
                        if (insideDest && !entry.name.contains("__MACOSX")) {
                            extractFile(`is`, filePath)
                        }
                    }
                }
            }
        }
        return firstFileName
    }

    @Throws(IOException::class)
    private fun extractFile(inputStream: InputStream, destFilePath: String) {
        BufferedOutputStream(FileOutputStream(destFilePath)).use { bos ->
            val bytesIn = ByteArray(BUFFER_SIZE)
            var read: Int
            // Copies until read returns -1, writing only the bytes actually read in each pass.
            while (inputStream.read(bytesIn).also { read = it } != -1) {
                bos.write(bytesIn, 0, read)
            }
        }
    }
}
