/*
 * Pins the checksums, the H810x OTA frames and the zip extraction that firmware updates depend on,
 * each against fixed expected bytes. crc16 writes its content to a temporary file so that
 * FirmwareFile computes over real file content. The TemporaryFolder rule creates the files and
 * fixtures for each test and deletes them afterwards.
 */
package de.dallevan.egret.ble.business.firmware

import de.dallevan.egret.ble.business.firmware.h810x.H810xOtaPackets
import de.dallevan.egret.ble.business.firmware.h810x.H810xOtaResponse
import de.dallevan.egret.ble.business.firmware.h810x.getCrc32New
import de.dallevan.egret.ble.business.firmware.h810x.toH810xOtaResponse
import de.dallevan.egret.ble.business.utils.UnzipUtils
import de.dallevan.egret.ble.ey.protocol.EyCrc
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The checksums, the H810x frames and the unzipping that the firmware updates rest on. */
@RunWith(RobolectricTestRunner::class)
class FirmwareRulesTest {
    @get:Rule val dir = TemporaryFolder()

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun crc16(content: ByteArray) = dir.newFile().apply { writeBytes(content) }
        .let { FirmwareFile(it, FirmwareFile.UpdateTarget.BMS) }.run { getCRC16H() to getCRC16L() }

    @Test fun checksums() {
        // FirmwareFile: CRC-16/XMODEM (check value 0x31C3), high and low byte
        assertEquals(0x31.toByte() to 0xC3.toByte(), crc16("123456789".toByteArray()))
        assertEquals(0x58.toByte() to 0xE5.toByte(), crc16("A".toByteArray()))
        // An empty file yields 0x0000, the initial register value.
        assertEquals(0.toByte() to 0.toByte(), crc16(byteArrayOf()))
        // EyCrc: CRC-32/MPEG-2 over the data padded with 0xFF to whole 32-bit words
        assertEquals(0x49E3C2FBu, EyCrc.crc32Calc("12345678".toByteArray()))
        assertEquals(0xE6409D9Du, EyCrc.crc32Calc("123456789".toByteArray()))
        // Three extra 0xFF bytes leave the result unchanged, since nine bytes are padded with 0xFF
        // to twelve anyway.
        assertEquals(EyCrc.crc32Calc("123456789".toByteArray() + bytes(0xFF, 0xFF, 0xFF)), EyCrc.crc32Calc("123456789".toByteArray()))
        // With no data, the register stays at its initial value 0xFFFFFFFF.
        assertEquals(0xFFFFFFFFu, EyCrc.crc32Calc(byteArrayOf()))
        // H810x: CRC-32 (check value 0xCBF43926) of the whole binary
        assertEquals(0xCBF43926u.toInt(), getCrc32New("123456789".toByteArray()))
    }

    @Test fun h810xPacketsAndResponses() {
        assertArrayEquals(bytes(0x01, 3, 0), H810xOtaPackets.storageBase)
        // Frames begin with the opcode and a two-byte little-endian length. The erase address
        // 0x00012000 follows little-endian as 00 20 01 00.
        assertArrayEquals(bytes(0x03, 7, 0, 0x00, 0x20, 0x01, 0x00), H810xOtaPackets.erasePage(0x00012000))
        // Address 0x100EB goes out as EB 00 01 00, then the data length 3 as two bytes, then the
        // data itself.
        assertArrayEquals(bytes(0x05, 9, 0, 0xEB, 0x00, 0x01, 0x00, 3, 0, 7, 8, 9), H810xOtaPackets.writeData(0x100EB, bytes(7, 8, 9)))
        // 65535 data bytes plus nine bytes of framing give 65544.
        assertEquals(65544, H810xOtaPackets.writeData(0, ByteArray(65535))!!.size)
        // 65536 no longer fits the two-byte data length, so no frame is built and null comes back.
        assertNull(H810xOtaPackets.writeData(0, ByteArray(65536)))
        // 5000 = 0x1388 goes out as 88 13 00 00, then the CRC 0xCBF43926 little-endian as 26 39 F4
        // CB.
        assertArrayEquals(bytes(0x09, 0x0B, 0, 0x88, 0x13, 0, 0, 0x26, 0x39, 0xF4, 0xCB), H810xOtaPackets.finalizeAndReboot(5000, 0xCBF43926u.toInt()))

        // status byte 0 means success; opcode at 1; fields little-endian from 4
        assertEquals(H810xOtaResponse.StorageBase(true, 0x00010000), bytes(0, 0x01, 0, 0, 0, 0, 1, 0).toH810xOtaResponse())
        assertEquals(H810xOtaResponse.ErasePage(false, 0x00012000), bytes(1, 0x03, 0, 0, 0, 0x20, 1, 0).toH810xOtaResponse())
        assertEquals(H810xOtaResponse.WriteData(true, 0x10000, 0xFFFF), bytes(0, 0x05, 0, 0, 0, 0, 1, 0, 0xFF, 0xFF).toH810xOtaResponse())
        assertEquals(H810xOtaResponse.Finalize(false), bytes(2, 0x09, 0, 0).toH810xOtaResponse())
        // too short for its opcode, too short at all, or an unknown opcode
        for (raw in listOf(bytes(0, 0x01, 0, 0, 0, 0, 1), bytes(0, 0x05, 0, 0, 0, 0, 1, 0, 1), bytes(0, 0x09, 0), bytes(0, 0x07, 0, 0))) {
            assertArrayEquals(raw, (raw.toH810xOtaResponse() as H810xOtaResponse.Unknown).raw)
        }
    }

    @Test fun unzipExtractsTheEntriesAndNamesTheFirst() {
        val zip = dir.newFile("fw.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("controller.bin", "notes.txt")) {
                out.putNextEntry(ZipEntry(name))
                out.write(name.toByteArray())
            }
        }
        val target = dir.newFolder()
        // unzip returns the first entry's name and writes every entry under the target folder.
        assertEquals("controller.bin", UnzipUtils.unzip(zip, target.path))
        assertEquals("notes.txt", target.resolve("notes.txt").readText())
    }
}
