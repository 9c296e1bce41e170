/*
 * Builds the request frames the app sends to the scooter's controller, battery and meter. Fixed
 * frames are top-level values; factories build gear frames and firmware-update frames on demand.
 * Each frame is assembled as raw bytes and handed to EyPacket.fromBytesNoCrc, and a null result is
 * turned into an exception, which for the fixed values happens when this file's top-level
 * properties are first initialized. The firmware factories send the readiness query to the
 * target's requestByte, and the chunk transfers and the closing CRC frame to its transferByte.
 */
package de.dallevan.egret.ble.ey.protocol

import de.dallevan.egret.ble.ey.firmware.EyFirmwareFile

/**
 * Frames are 0x5A, the device address, the function code twice and the data length, then the
 * data; queries carry no data.
 */
private const val CONTROLLER_ADDRESS: Byte = 0xB1.toByte()
/**
 * The battery address is used by the vendor, BMS version, capacity, cycle and voltage queries.
 */
private const val BATTERY_ADDRESS: Byte = 0xB2.toByte()
/**
 * The meter address is used by the connection, basic data, mileage and meter vendor frames.
 */
private const val METER_ADDRESS: Byte = 0xB3.toByte()

/**
 * Set commands carry the bits at the places EyBasicData and EyGearSwitchData read them back.
 */
private const val LOCKED_BIT: Byte = 0x20
private const val LIGHTS_BIT: Byte = 0x08
private const val CRUISE_BIT: Byte = 0x40
private const val MILES_BIT: Byte = 0x20
private const val X_MODE_BIT: Byte = 0x80.toByte()

/**
 * EyFunction names no code for these two queries; they take the unnamed codes between
 * TEMPERATURE_QUERY and BATTERY_TOTAL_CAPACITY_QUERY.
 */
private const val VOLTAGE_QUERY: Byte = 0x0B
private const val DRIVING_CURRENT_QUERY: Byte = 0x0C

/**
 * A BASIC_DATA frame to the meter with one data byte: 1 here, 0 in bluetoothDisconnected.
 */
val bluetoothConnected = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, METER_ADDRESS, EyFunction.BASIC_DATA.byte, EyFunction.BASIC_DATA.byte, 1, 1)
) ?: throw Exception("Invalid packet")
val bluetoothDisconnected = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, METER_ADDRESS, EyFunction.BASIC_DATA.byte, EyFunction.BASIC_DATA.byte, 1, 0)
) ?: throw Exception("Invalid packet")
/**
 * This is the same object as bluetoothConnected, so sending the basic data query also sends the
 * connected flag.
 */
val queryBasicData = bluetoothConnected
/**
 * Each STATUS_SET frame writes a whole status byte holding just one bit, so lockScooter carries
 * the lights bit as zero and lightsOn carries the locked bit as zero.
 */
val lockScooter = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.STATUS_SET.byte, EyFunction.STATUS_SET.byte, 1, LOCKED_BIT)
) ?: throw Exception("Invalid packet")
/**
 * Data byte 0 clears every status bit, which gives the same bytes as lightsOff.
 */
val unlockScooter = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.STATUS_SET.byte, EyFunction.STATUS_SET.byte, 1, 0)
) ?: throw Exception("Invalid packet")
/**
 * Mileage queries go to the meter with a data length of 0 and no data.
 */
val singleMilesDriven = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, METER_ADDRESS, EyFunction.MILEAGE_QUERY.byte, EyFunction.MILEAGE_QUERY.byte, 0)
) ?: throw Exception("Invalid packet")
val totalMilesDriven = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, METER_ADDRESS, EyFunction.TOTAL_MILEAGE_QUERY.byte, EyFunction.TOTAL_MILEAGE_QUERY.byte, 0)
) ?: throw Exception("Invalid packet")
/**
 * Data 0x80 sets the X mode bit and leaves the gear bits at 0.
 */
val enableXMode = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.GEAR_SET.byte, EyFunction.GEAR_SET.byte, 1, X_MODE_BIT)
) ?: throw Exception("Invalid packet")
/**
 * The X mode bit combined with gear 3 gives a data byte of 0x80 or 3 = 0x83.
 */
val enableXModeAndGear3 = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.GEAR_SET.byte, EyFunction.GEAR_SET.byte, 1, (X_MODE_BIT.toInt() or 3).toByte())
) ?: throw Exception("Invalid packet")
/**
 * This is the same object as enableXMode, so a gear query also sends the X mode bit.
 */
val gearQuery = enableXMode
/**
 * A fixed gear-1 frame, also returned by setGearCommandFactory for out-of-range gears.
 */
val setGear1 = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.GEAR_SET.byte, EyFunction.GEAR_SET.byte, 1, 1)
) ?: throw Exception("Invalid packet")

/**
 * Builds a GEAR_SET frame whose single data byte is the gear number, with the X mode bit clear.
 */
fun setGearCommandFactory(
    gear: Int
): EyPacket {
    // Only 0 to 7 are sent as given: gear 3 gives data byte 3, while gear 9 or -1 returns the
    // shared setGear1 frame.
    if (gear < 0 || gear >= 8) return setGear1
    return EyPacket.fromBytesNoCrc(
        byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.GEAR_SET.byte, EyFunction.GEAR_SET.byte, 1, gear.toByte())
    ) ?: throw Exception("Invalid packet")
}

//TODO figure out if this actually does anything
val setKilometers = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.PARAMETER_SET.byte, EyFunction.PARAMETER_SET.byte, 1, 0)
) ?: throw Exception("Invalid packet")

//TODO figure out if this actually does anything
val setMiles = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.PARAMETER_SET.byte, EyFunction.PARAMETER_SET.byte, 1, MILES_BIT)
) ?: throw Exception("Invalid packet")
/**
 * The lights frames use the same STATUS_SET function as lock and unlock, with LIGHTS_BIT 0x08 as
 * the only bit.
 */
val lightsOn = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.STATUS_SET.byte, EyFunction.STATUS_SET.byte, 1, LIGHTS_BIT)
) ?: throw Exception("Invalid packet")
val lightsOff = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.STATUS_SET.byte, EyFunction.STATUS_SET.byte, 1, 0)
) ?: throw Exception("Invalid packet")
/**
 * One vendor info query for each of the three addresses, each with no data.
 */
val vendorCodeControllerQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.VENDOR_INFO_QUERY.byte, EyFunction.VENDOR_INFO_QUERY.byte, 0)
) ?: throw Exception("Invalid packet")
val vendorCodeBatteryQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, BATTERY_ADDRESS, EyFunction.VENDOR_INFO_QUERY.byte, EyFunction.VENDOR_INFO_QUERY.byte, 0)
) ?: throw Exception("Invalid packet")
val vendorCodeMeterQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, METER_ADDRESS, EyFunction.VENDOR_INFO_QUERY.byte, EyFunction.VENDOR_INFO_QUERY.byte, 0)
) ?: throw Exception("Invalid packet")
val bmsVersionQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, BATTERY_ADDRESS, EyFunction.BMS_VERSION_INFO.byte, EyFunction.BMS_VERSION_INFO.byte, 0)
) ?: throw Exception("Invalid packet")
/**
 * The three serial number queries differ only in their data byte: 1, 2 or 3.
 */
val serialQuery1 = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.SERIAL_NUMBER_QUERY.byte, EyFunction.SERIAL_NUMBER_QUERY.byte, 1, 1)
) ?: throw Exception("Invalid packet")
val serialQuery2 = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.SERIAL_NUMBER_QUERY.byte, EyFunction.SERIAL_NUMBER_QUERY.byte, 1, 2)
) ?: throw Exception("Invalid packet")
val serialQuery3 = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.SERIAL_NUMBER_QUERY.byte, EyFunction.SERIAL_NUMBER_QUERY.byte, 1, 3)
) ?: throw Exception("Invalid packet")
/**
 * Data 0 gives the same bytes as setKilometers, since both write PARAMETER_SET.
 */
val cruiseOff = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.PARAMETER_SET.byte, EyFunction.PARAMETER_SET.byte, 1, 0)
) ?: throw Exception("Invalid packet")
/**
 * CRUISE_BIT 0x40 is the only bit set, so this frame carries MILES_BIT as zero.
 */
val cruiseOn = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.PARAMETER_SET.byte, EyFunction.PARAMETER_SET.byte, 1, CRUISE_BIT)
) ?: throw Exception("Invalid packet")
val temperatureQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, EyFunction.TEMPERATURE_QUERY.byte, EyFunction.TEMPERATURE_QUERY.byte, 0)
) ?: throw Exception("Invalid packet")
val totalCapacityQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, BATTERY_ADDRESS, EyFunction.BATTERY_TOTAL_CAPACITY_QUERY.byte, EyFunction.BATTERY_TOTAL_CAPACITY_QUERY.byte, 0)
) ?: throw Exception("Invalid packet")
val remainingCapacityQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, BATTERY_ADDRESS, EyFunction.BATTERY_REMAINING_CAPACITY_QUERY.byte, EyFunction.BATTERY_REMAINING_CAPACITY_QUERY.byte, 0)
) ?: throw Exception("Invalid packet")
val batteryCyclesQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, BATTERY_ADDRESS, EyFunction.BATTERY_CYCLES_QUERY.byte, EyFunction.BATTERY_CYCLES_QUERY.byte, 0)
) ?: throw Exception("Invalid packet")
/**
 * The voltage query goes to the battery and the driving current query to the controller; both use
 * the codes defined above.
 */
val voltageQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, BATTERY_ADDRESS, VOLTAGE_QUERY, VOLTAGE_QUERY, 0)
) ?: throw Exception("Invalid packet")
val drivingCurrent = EyPacket.fromBytesNoCrc(
    byteArrayOf(EY_PACKET_START_BYTE, CONTROLLER_ADDRESS, DRIVING_CURRENT_QUERY, DRIVING_CURRENT_QUERY, 0)
) ?: throw Exception("Invalid packet")

/**
 * The readiness query carries no data and is addressed by the target's requestByte, not its
 * transferByte.
 */
fun requestUpdatePacketFactory(
    target: EyFirmwareFile.EyUpdateTarget
): EyPacket {
    return EyPacket.fromBytesNoCrc(
        byteArrayOf(
            EY_PACKET_START_BYTE, target.requestByte,
            EyFunction.UPDATE_READINESS_QUERY.byte, EyFunction.UPDATE_READINESS_QUERY.byte,
            0
        )
    ) ?: throw Exception("Invalid packet")
}

/**
 * Builds one firmware chunk frame whose data is a two-byte big-endian chunk index followed by the
 * chunk bytes.
 */
fun updatePacketFactory(
    target: EyFirmwareFile.EyUpdateTarget,
    index: Int,
    chunk: ByteArray
): EyPacket {
    //Payload length covers the two big-endian index bytes plus the chunk
    val startIndex = index.toUShort()
    // toUShort keeps the low 16 bits, so index 300 gives 0x01 then 0x2C. toByte on the length
    // keeps the low 8 bits, so a 100-byte chunk gives a length of 102.
    return EyPacket.fromBytesNoCrc(
        byteArrayOf(
            EY_PACKET_START_BYTE, target.transferByte,
            EyFunction.UPDATE_TRANSFER.byte, EyFunction.UPDATE_TRANSFER.byte,
            (chunk.size + 2).toByte(),
            ((startIndex.toInt() shr 8) and 0xFF).toByte(),
            (startIndex.toInt() and 0xFF).toByte()
        ) + chunk
    ) ?: throw Exception("Invalid packet")
}

/**
 * Closes a transfer with an UPDATE_END frame carrying the four-byte checksum.
 */
fun updateEndPacketFactory(
    target: EyFirmwareFile.EyUpdateTarget,
    crc32: Int
): EyPacket {
    // Each shift followed by toByte keeps one byte, most significant first, so 0x12345678 gives 12
    // 34 56 78.
    val crc =
        byteArrayOf(
            (crc32 shr 24).toByte(), (crc32 shr 16).toByte(),
            (crc32 shr 8).toByte(), crc32.toByte()
        )
    // The data length is fixed at 4 to match the checksum bytes appended after the header.
    return EyPacket.fromBytesNoCrc(
        byteArrayOf(
            EY_PACKET_START_BYTE, target.transferByte,
            EyFunction.UPDATE_END.byte, EyFunction.UPDATE_END.byte,
            4
        ) + crc
    ) ?: throw Exception("Invalid packet")
}
