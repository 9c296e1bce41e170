/*
 * Runs the three firmware updates through the module as the JS side calls them (initializeOta,
 * initializeOtaUnit and initializeOtaEy) and checks both the frames each one writes and the state
 * events it sends. The scooter answers every frame it receives on the OTA and H810x
 * characteristics through answers, which a test swaps to make a step succeed, fail or go silent.
 * For EY updates a separate EyScooter answers. States are compared against uploading, updating,
 * finished and error, with progress as a percentage.
 */
package de.dallevan.egret.ble

import android.bluetooth.BluetoothDevice.BOND_BONDED
import de.dallevan.egret.ble.business.firmware.FirmwareFile
import de.dallevan.egret.ble.ey.protocol.EY_WRITE_CHARACTERISTIC
import de.dallevan.egret.ble.ey.protocol.EyCrc
import de.dallevan.egret.ble.ey.protocol.EyFunction.UPDATE_END
import de.dallevan.egret.ble.wrapper.H810X_OTA_TX
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scooter.standin.StandInBleClient
import java.util.zip.CRC32

/** The three firmware updates from the module as the JS side calls it, and their errors. */
@RunWith(RobolectricTestRunner::class)
class OtaTest {
    /**
     * A fresh folder per test holds the firmware files and is removed afterwards.
     */
    @get:Rule val dir = TemporaryFolder()
    private val uploading = 0
    private val updating = 1
    private val finished = 2
    private val error = 3
    /**
     * The scooter's lambdas call answers on each write, so a new value set by a test takes effect
     * on the next frame.
     */
    private var answers: (ByteArray) -> List<ByteArray> = { emptyList() }
    // paired before: the updates don't pair
    private val scooter = defaultScooter().withOta { answers(it) }.withH810x { answers(it) }.apply { bondState = BOND_BONDED }
    private val ey = EyScooter().withUpdate()
    private val host = BleHost(StandInBleClient(scooter, ey.scooter))

    /**
     * Disconnecting first leaves no link open when the host closes.
     */
    @After fun close() {
        host.call("disconnect")
        host.close()
    }

    private fun written(uuid: java.util.UUID) = scooter.writes.filter { it.first == uuid }.map { it.second }
    /**
     * The state and progress of each OTA state event, in order.
     */
    private fun states() = host.otaStates().map { it["state"] to it["progress"] }
    private fun errors() = host.otaStates().filter { it["state"] == error }.map { it["error"] }
    /**
     * Little-endian in size bytes: le(0x10000, 4) is 00 00 01 00, and be gives the same bytes
     * reversed.
     */
    private fun le(value: Int, size: Int) = ByteArray(size) { (value shr 8 * it).toByte() }
    private fun be(value: Int, size: Int) = le(value, size).reversedArray()

    @Test fun defaultUpdateUploadsTheFileAndFinishes() {
        answers = ::otaAnswers
        host.connectTo()
        val file = firmwareFile(dir.root, "controller_v2.bin", 100)

        // The call resolves true; the update itself is followed through the state events.
        assertEquals(true, host.call("initializeOta", 3.0, file.path))
        assertNotNull(host.awaitOta(finished))
        host.call("cleanupOta")
        host.call("disconnect")

        val frames = written(OTA_CHARACTERISTIC)
        // CRC16, low byte first, then high byte.
        val crc = FirmwareFile(file, FirmwareFile.UpdateTarget.Controller).run { byteArrayOf(getCRC16L(), getCRC16H()) }
        // Header: the size 100 as four little-endian bytes, then the CRC; 3 is the target passed
        // to initializeOta.
        assertArrayEquals(bytesOf(0x43, 9, 3) + le(100, 4) + crc, frames[0])
        // the name, padded with zero bytes to its 18
        assertArrayEquals(bytesOf(0x23, 0x14) + "controller_v2.bin".toByteArray() + bytesOf(0), frames[1])
        // The chunks lie between the name frame and the closing 02 02 frame.
        val chunks = frames.subList(2, frames.size - 1)
        // Byte 2 holds the chunk index, counting from 0.
        chunks.forEachIndexed { i, frame -> assertArrayEquals(bytesOf(0x01, 0x14, i, 0), frame.copyOf(4)) }
        // Payloads start at byte 4; joined in order, they must equal the file.
        assertArrayEquals(file.readBytes(), chunks.fold(byteArrayOf()) { all, frame -> all + frame.copyOfRange(4, frame.size) })
        assertArrayEquals(bytesOf(0x02, 0x02), frames.last())
        // progress counts the acknowledged bytes; the target's own progress follows as UPDATING
        assertEquals(listOf(16, 32, 48, 64, 80, 96).map { uploading to it } + listOf(updating to 50, finished to 100), states())
    }

    @Test fun defaultUpdateSendsEachChunkOnceWhenAcknowledgedBeforeItsWriteReturns() {
        host.connectTo()
        // The scooter answers inside the write and returns 50 ms later, so each acknowledgement
        // arrives before its write completes.
        scooter.onWrite = { uuid, frame ->
            if (uuid == OTA_CHARACTERISTIC) {
                otaAnswers(frame).forEach { scooter.notify(OTA_CHARACTERISTIC, it) }
                Thread.sleep(50)
            }
        }
        val file = firmwareFile(dir.root, "fw.bin", 100)

        host.call("initializeOta", 3.0, file.path)
        assertNotNull(host.awaitOta(finished))
        val chunks = written(OTA_CHARACTERISTIC).filter { it[0] == 0x01.toByte() }
        // Indexes 0 to 6 appear once each: an early acknowledgement must not cause a resend.
        assertEquals((0..6).toList(), chunks.map { it[2].toInt() })
        assertArrayEquals(file.readBytes(), chunks.fold(byteArrayOf()) { all, frame -> all + frame.copyOfRange(4, frame.size) })
    }

    @Test fun h810xUpdateErasesWritesFinalizesAndFinishes() {
        answers = ::h810xAnswers
        host.connectTo()
        val file = firmwareFile(dir.root, "unit.bin", 5000)

        host.call("initializeOtaUnit", 2.0, file.path)
        assertNotNull(host.awaitOta(finished))
        host.call("cleanupOtaUnit")

        val frames = written(H810X_OTA_TX)
        // The first frame is the one asking for the storage base, which a later test refuses.
        assertArrayEquals(bytesOf(0x01, 3, 0), frames[0])
        // Two erase frames, at 0x10000 and 0x11000, for the 5000-byte file.
        assertArrayEquals(bytesOf(0x03, 7, 0) + le(0x10000, 4), frames[1])
        assertArrayEquals(bytesOf(0x03, 7, 0) + le(0x11000, 4), frames[2])
        val writes = frames.subList(3, frames.size - 1)
        // 235 bytes per write: 21 full writes carry 4935 bytes, and the 22nd carries the remaining
        // 65.
        assertEquals(22, writes.size)
        writes.forEachIndexed { i, frame ->
            assertArrayEquals(bytesOf(0x05, 9, 0) + le(0x10000 + i * 235, 4) + le(frame.size - 9, 2), frame.copyOf(9))
        }
        assertArrayEquals(file.readBytes(), writes.fold(byteArrayOf()) { all, frame -> all + frame.copyOfRange(9, frame.size) })
        val crc32 = CRC32().apply { update(file.readBytes()) }.value.toInt()
        // Finalize frame: the file length and its CRC32, each as four little-endian bytes.
        assertArrayEquals(bytesOf(0x09, 0x0B, 0) + le(5000, 4) + le(crc32, 4), frames.last())
        // erasing maps onto 0-10 and writing onto 10-100 of the overall progress
        val writing = listOf(13, 18, 21, 26, 29, 34, 37, 42, 46, 50, 55, 58, 63, 66, 71, 74, 79, 82, 87, 91, 95, 100)
        // Erasing reports 0, 5 and 10; writing ends at 100, which is sent once more before
        // FINISHED.
        assertEquals((listOf(0, 5, 10) + writing + 100).map { updating to it } + (finished to 100), states())
    }

    @Test fun eyUpdateSendsPacketsAndEndAndFinishes() {
        host.connectTo(ey.selection())
        // Waits up to 15 s for the EY digital twin before the update starts.
        assertNotNull(host.awaitEvent("sync_digital_twin", 15_000))
        val file = firmwareFile(dir.root, "bms.bin", 300)

        host.call("initializeOtaEy", 4.0, file.path)
        assertNotNull(host.awaitOta(finished))
        host.call("cleanupOta")

        // Keeps only the update frames, those whose third byte has E in its high nibble.
        val frames = ey.frames.filter { (it[2].toInt() and 0xF0) == 0xE0 }
        assertArrayEquals(bytesOf(0x5A, 0x02, 0xE0, 0xE0, 0), frames[0].copyOf(5))
        val packets = frames.subList(1, frames.size - 1)
        // 300 bytes go out as 128, 128 and 44; each frame adds 9 bytes, seven in front and two
        // behind.
        assertEquals(listOf(128, 128, 44), packets.map { it.size - 9 })
        packets.forEachIndexed { i, frame ->
            assertArrayEquals(bytesOf(0x5A, 0x22, 0xE1, 0xE1, frame.size - 7, 0, i + 1), frame.copyOf(7))
        }
        assertArrayEquals(file.readBytes(), packets.fold(byteArrayOf()) { all, frame -> all + frame.copyOfRange(7, frame.size - 2) })
        // The end frame carries EyCrc's CRC32 of the file in four big-endian bytes.
        assertArrayEquals(bytesOf(0x5A, 0x22, 0xE2, 0xE2, 4) + be(EyCrc.crc32Calc(file.readBytes()).toInt(), 4), frames.last().copyOf(9))
        // every frame went out scrambled, in writes of at most 20 bytes
        assertTrue(ey.scooter.writes.all { it.first == EY_WRITE_CHARACTERISTIC && it.second.size <= 20 && it.second[0] != 0x5A.toByte() })
        // Progress goes 0, 1/3 and 2/3 of the three packets, cut to whole percent, then 100 on
        // finishing.
        assertEquals(listOf(uploading to 0, uploading to 33, uploading to 66, finished to 100), states())
    }

    @Test fun defaultUpdateRejectsMissingFileAndBadTargetAndReportsAFailedUpdate() {
        // Frames starting with 02, the closing frame of a default update, get a failure reply; all
        // others get the normal answers.
        answers = { if (it[0] == 0x02.toByte()) listOf(bytesOf(0x03, 4, 0, 3)) else otaAnswers(it) }
        val file = firmwareFile(dir.root, "fw.bin", 40)
        // A missing file and the target 5.0 both reject the call with "Failed to initialize OTA"
        // and send no state.
        for ((target, path) in listOf(3.0 to dir.root.path + "/missing.bin", 5.0 to file.path)) {
            try {
                host.call("initializeOta", target, path)
                fail("initializeOta($target, $path) resolved")
            } catch (e: Exception) {
                assertEquals("Failed to initialize OTA", e.message)
            }
        }
        assertEquals(emptyList<Any>(), states())

        host.connectTo()
        host.call("initializeOta", 1.0, file.path)
        // With the closing frame refused, the update ends in error.
        assertNotNull(host.awaitOta(error))
        // the link drops during the next update
        answers = { emptyList() }
        host.call("initializeOta", 1.0, file.path)
        scooter.loseConnection()
        host.await { errors().size == 2 }
        // The refused end gives "Firmware update failed", and the lost link gives "OTA
        // notification failed".
        assertEquals(listOf("Firmware update failed", "OTA notification failed"), errors())
    }

    @Test fun h810xUpdateReportsMissingFileFailingAndSilentDevice() {
        val file = firmwareFile(dir.root, "unit.bin", 500)
        host.call("initializeOtaUnit", 3.0, file.path)
        host.call("initializeOtaUnit", 1.0, file.path)
        host.call("initializeOtaUnit", 2.0, dir.root.path + "/missing.bin")
        // Only the missing file reports an error; the calls with targets 3.0 and 1.0 add none.
        assertEquals(listOf("Firmware file does not exist"), errors())

        host.connectTo()
        // storage base refused: three retries, then the update aborts
        answers = { if (it[0] == 0x01.toByte()) listOf(bytesOf(1, 0x01, 0, 0, 0, 0, 1, 0)) else h810xAnswers(it) }
        host.call("initializeOtaUnit", 2.0, file.path)
        host.await { errors().size == 2 }
        // One first try plus three retries, and then the update aborts.
        assertEquals(4, written(H810X_OTA_TX).size)
        // page erase never answered: the watchdog aborts after 10 s
        answers = { if (it[0] == 0x03.toByte()) emptyList() else h810xAnswers(it) }
        host.call("initializeOtaUnit", 2.0, file.path)
        // 15 s leaves room for the 10 s watchdog.
        host.await(15_000) { errors().size == 3 }
        // finalize refused, then never answered: no FINISHED, the watchdog aborts after 10 s
        answers = { if (it[0] == 0x09.toByte()) listOf(bytesOf(1, 0x09, 0, 0)) else h810xAnswers(it) }
        host.call("initializeOtaUnit", 2.0, file.path)
        host.await { errors().size == 4 }
        answers = { if (it[0] == 0x09.toByte()) emptyList() else h810xAnswers(it) }
        host.call("initializeOtaUnit", 2.0, file.path)
        host.await(15_000) { errors().size == 5 }
        assertEquals(listOf("Firmware file does not exist", "Get storage base failed. Retry limit reached", "Erase timed out",
            "Finalize failed", "Finalize timed out"), errors())
        // No update reached FINISHED, not even after the refused finalize.
        assertTrue(states().none { it.first == finished })
    }

    @Test fun eyUpdateReportsMissingFileFailingAndSilentDevice() {
        val file = firmwareFile(dir.root, "display.bin", 200)
        host.call("initializeOtaEy", 1.0, file.path)
        host.call("initializeOtaEy", 2.0, dir.root.path + "/missing.bin")
        // Only the missing file reports an error; target 1.0 adds none.
        assertEquals(listOf("Firmware file does not exist"), errors())

        host.connectTo(ey.selection())
        host.awaitEvent("sync_digital_twin", 15_000)
        // With end = 1, the next update fails with "Update failed".
        ey.withUpdate(end = 1)
        host.call("initializeOtaEy", 2.0, file.path)
        host.await { errors().size == 2 }
        // the end is never answered: the watchdog aborts after 1 s
        ey.answers.remove(UPDATE_END.byte)
        host.call("initializeOtaEy", 2.0, file.path)
        host.await { errors().size == 3 }
        assertEquals(listOf("Firmware file does not exist", "Update failed", "Sending end update timed out"), errors())
    }
}
