/*
 * Checks the EY wire format from several sides: frame building and parsing with CRC-16,
 * position-dependent scrambling, how long frames are chunked on write, the bits each command
 * carries, the streaming decoder and each data decoder. Command frames are checked by feeding
 * their data back through the decoders, so the encoding and decoding sides must agree.
 */
package de.dallevan.egret.ble.ey

import de.dallevan.egret.ble.EyScooter
import de.dallevan.egret.ble.business.communication.settings.SpeedUnit
import de.dallevan.egret.ble.ey.firmware.EyFirmwareFile.EyUpdateTarget
import de.dallevan.egret.ble.ey.protocol.*
import de.dallevan.egret.ble.ey.protocol.eyData.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

/**
 * A top-level helper shared by the tests below; taking Ints lets literals above 0x7F be written.
 */
private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

/** The rules EY scooters rest on: framing, CRC-16, scrambling, the frames' bits and the decoders. */
@RunWith(RobolectricTestRunner::class)
class EyProtocolTest {
    @Test
    fun framingAndCrc16() {
        assertEquals(0x31C3, EyCrc.crc16Calc("123456789".toByteArray())) // CRC-16/XMODEM's check value
        val head = bytes(0x5A, 0xB1, 0x02, 0x02, 0x01, 0x20)
        // Header bytes: 5A start, B1 address, function 02, the same code again, data length 1,
        // data 20.
        val frame = EyPacket.fromBytesNoCrc(head)!!.toBytes()
        // toBytes appends the CRC of header and data as two bytes, high byte first.
        assertEquals(head.hex() + "%04x".format(EyCrc.crc16Calc(head)), frame.hex())
        val parsed = EyPacket.fromBytesWithCrc(frame)!!
        assertTrue(parsed.crcValid)
        assertArrayEquals(frame, parsed.toBytes())
        // Changing the data byte still parses, but the CRC check fails.
        assertFalse(EyPacket.fromBytesWithCrc(frame.copyOf().also { it[5] = 0 })!!.crcValid)
        // A repeated address byte is dropped.
        assertArrayEquals(frame, EyPacket.fromBytesWithCrc(frame.copyOf(2) + frame.copyOfRange(1, frame.size))!!.toBytes())
        // Too short, another start byte, or shorter than its length says.
        assertNull(EyPacket.fromBytesNoCrc(head.copyOf(4)))
        assertNull(EyPacket.fromBytesNoCrc(bytes(0x5B) + head.copyOfRange(1, 6)))
        assertNull(EyPacket.fromBytesWithCrc(frame.copyOf(frame.size - 1)))
    }

    @Test
    fun scramblingAndLongFramesSplitAsWritten() {
        val plain = ByteArray(300) { 0x5A }
        val scrambled = EyCrc.scrambleData(plain)
        // Scrambling depends on position: the same input byte 0x5A comes out differently at 0, 1,
        // 246 and 247.
        assertEquals(listOf(0x50, 0x51, 0x5A, 0x5B), listOf(0, 1, 246, 247).map { scrambled[it].toInt() })
        // Applying it twice restores the input, so one function serves both directions.
        assertArrayEquals(plain, EyCrc.scrambleData(scrambled))

        // Over 20 bytes, the plain frame goes out in 20-byte chunks, each scrambled on its own.
        val ey = EyScooter()
        val connection = ey.eyConnection()
        // 258 is written as 01 02 ahead of the 30 data bytes, so the data length is 32 (0x20) and
        // the frame is 5 + 32 + 2 = 39 bytes.
        val update = updatePacketFactory(EyUpdateTarget.BMS, 258, ByteArray(30) { it.toByte() })
        runBlocking {
            connection.writeDataPacket(update)
            connection.writeDataPacket(lockScooter)
        }
        // The 39 bytes go out as writes of 20 and 19, and the 8-byte lock frame goes out in one
        // write.
        assertEquals(listOf(20, 19, 8), ey.scooter.writes.map { it.second.size })
        // ey.frames holds what arrived, reassembled and descrambled, which must equal the plain
        // packets.
        assertEquals(listOf(update, lockScooter).map { it.toBytes().hex() }, ey.frames.map { it.hex() })
        // Address 0x22, function E1 twice, length 0x20, then 258 as 01 02.
        assertEquals("5a22e1e1200102", update.toBytes().copyOf(7).hex())
    }

    @Test
    fun framesCarryWhatTheDecodersReadBack() {
        // Builds basic data with only bytes 3 and 5 set, the two bytes the commands write into.
        fun basic(byte3: Byte, byte5: Byte) = EyBasicData.fromBytes(bytes(0, 0, 0, byte3.toInt(), 0, byte5.toInt()))
        val none: Byte = 0
        // Lock and lights share byte 5, so the first two are read back as locked and the last two
        // as lightsOn.
        assertEquals(listOf(true, false, true, false), listOf(lockScooter, unlockScooter, lightsOn, lightsOff)
            .mapIndexed { i, it -> basic(none, it.data.single()).let { b -> if (i < 2) b.locked else b.lightsOn } })
        // Speed unit and cruise control live in byte 3.
        assertEquals(listOf(SpeedUnit.MPH, SpeedUnit.KMH), listOf(setMiles, setKilometers).map { basic(it.data.single(), none).unit })
        assertEquals(listOf(true, false), listOf(cruiseOn, cruiseOff).map { basic(it.data.single(), none).cruiseControl })
        // The top bit sets X mode and the low bits give the gear, so 0x83 decodes to X mode with
        // gear 3.
        assertEquals(EyGearSwitchData(true, 0, 3), EyGearSwitchData.fromBytes(enableXModeAndGear3.data))
        assertEquals(EyGearSwitchData(true, 0, 0), EyGearSwitchData.fromBytes(enableXMode.data))
        assertEquals(EyGearSwitchData(false, 0, 5), EyGearSwitchData.fromBytes(setGearCommandFactory(5).data))
        // Gears the factory does not accept fall back to the shared setGear1 instance, above and
        // below the range alike.
        assertSame(setGear1, setGearCommandFactory(8))
        assertSame(setGear1, setGearCommandFactory(-1))
        // The three serial queries differ only in their single data byte.
        assertEquals(listOf(1, 2, 3), listOf(serialQuery1, serialQuery2, serialQuery3).map { it.data.single().toInt() })

        // Queries carry no data; each goes to its component, with its function code twice.
        val queries = mapOf(vendorCodeControllerQuery to EyComponent.CONTROLLER, vendorCodeMeterQuery to EyComponent.DISPLAY,
            vendorCodeBatteryQuery to EyComponent.BATTERY, bmsVersionQuery to EyComponent.BATTERY,
            totalCapacityQuery to EyComponent.BATTERY, totalMilesDriven to EyComponent.DISPLAY)
        queries.forEach { (query, component) ->
            assertEquals(component, EyComponent.fromByte(query.deviceAddress))
            assertTrue(query.data.isEmpty() && query.reserved == query.functionCode && query.crcValid)
        }
    }

    @Test
    fun decoderSkipsToTheStartByteAndJoinsSplitFrames() {
        val got = mutableListOf<Pair<String, Any?>>()
        // A dynamic proxy records every handler call as its method name and first argument, so no
        // handler method has to be written out.
        val handler = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EyMessageHandler::class.java)) { _, method, args ->
            got += method.name to args?.get(0)
            null
        } as EyMessageHandler
        val decoder = EyFunctionDecoder(handler)
        val mileage = EyScooter.frame(0xB3.toByte(), EyFunction.MILEAGE_QUERY, 0x04, 0xD7)
        val total = EyScooter.frame(0xB3.toByte(), EyFunction.TOTAL_MILEAGE_QUERY, 0, 0, 0x30, 0x39)

        // The leading 00 13 is skipped, and only four bytes of the frame have arrived, so nothing
        // is decoded yet.
        decoder.decodeFunction(bytes(0x00, 0x13) + mileage.copyOf(4))
        assertTrue(got.isEmpty())
        // The rest of the first frame and a whole second frame arrive in one chunk; both decode,
        // in order.
        decoder.decodeFunction(mileage.copyOfRange(4, mileage.size) + total)
        // Total 0x3039 = 12345 decodes to 1234.5 km.
        assertEquals(listOf("onMileageReceived" to EyMileageData(123), "onTotalMileageReceived" to EyTotalMileageData(1234.5f)), got)
    }

    @Test
    fun eyDataDecoders() {
        // 0x42 in byte 3 gives driving mode 2 and km/h, while 0x27 on the next line gives mode 7
        // and mph.
        assertEquals(EyBasicData(76, 17.2f, true, 2, SpeedUnit.KMH, true, true, true), EyBasicData.fromBytes(bytes(76, 1, 0x2C, 0x42, 0, 0x38)))
        assertEquals(EyBasicData(0, 0f, false, 7, SpeedUnit.MPH, false, false, false), EyBasicData.fromBytes(bytes(0, 0, 0, 0x27, 0, 0xC7)))
        // 0x8A: the top bit sets X mode, gear type 1, gear 2.
        assertEquals(EyGearSwitchData(true, 1, 2), EyGearSwitchData.fromBytes(bytes(0x8A)))
        // 0x04D7 = 1239 tenths truncates to 123.
        assertEquals(123, EyMileageData.fromBytes(bytes(0x04, 0xD7)).mileageKm)
        // Only a four-byte payload decodes; three or five bytes give 0.
        assertEquals(listOf(1234.5f, 0f, 0f), listOf(bytes(0, 0, 0x30, 0x39), bytes(0, 0x30, 0x39), bytes(0, 0, 0, 0x30, 0x39))
            .map { EyTotalMileageData.fromBytes(it).totalMileageKm })
        // The first byte is skipped; 0x0FA0 = 4000 mAh.
        assertEquals(4000, EyBatteryCapacity.fromBytes(bytes(0xFF, 0x0F, 0xA0)).capacityMAH)
        // Cycles read unsigned: 0xFFFF = 65535.
        assertEquals(65535, EyBatteryCyclesData.fromBytes(bytes(0x01, 0xFF, 0xFF)).cycles)
        // The type byte is signed, so 0xFF becomes -1; the rest is the ASCII serial.
        assertEquals(EySerialData(-1, "WUE"), EySerialData.fromBytes(bytes(0xFF) + "WUE".toByteArray()))
        // Four ASCII bytes name the vendor. Bytes 1, 2 give hardware 1.2.0, and 3, 0xFF give
        // software 3.-1.0 because the bytes are read signed. Address 0xB1 maps to CONTROLLER.
        assertEquals(EyVersionData("EYCT", "1.2.0", "3.-1.0", EyComponent.CONTROLLER),
            EyVersionData.fromBytes("EYCT".toByteArray() + bytes(1, 2, 3, 0xFF), 0xB1.toByte()))
        // A payload that is too short gives empty and zero fields and an UNKNOWN component,
        // despite the address.
        assertEquals(EyVersionData("", "0.0.0", "0.0.0", EyComponent.UNKNOWN), EyVersionData.fromBytes(bytes(1, 2), 0xB1.toByte()))
        // BMS versions come from two bytes, with a fixed vendor code and an empty hardware
        // version.
        assertEquals(EyVersionData("bms", "", "5.1.0", EyComponent.BATTERY), EyVersionData.fromBmsVersionBytes(bytes(5, 1)))
    }
}
