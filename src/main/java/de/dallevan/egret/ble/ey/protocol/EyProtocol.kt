package de.dallevan.egret.ble.ey.protocol

import de.dallevan.egret.ble.ey.firmware.EyFirmwareFile

val bluetoothConnected = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val bluetoothDisconnected = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val queryBasicData = bluetoothConnected
val lockScooter = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val unlockScooter = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val singleMilesDriven = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val totalMilesDriven = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val enableXMode = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val enableXModeAndGear3 = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val gearQuery = enableXMode
val setGear1 = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")

fun setGearCommandFactory(
    gear: Int
): EyPacket {
    if (gear < 0 || gear >= 8) return setGear1
    return EyPacket.fromBytesNoCrc(
        byteArrayOf()
    ) ?: throw Exception("Invalid packet")
}

//TODO figure out if this actually does anything
val setKilometers = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")

//TODO figure out if this actually does anything
val setMiles = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val lightsOn = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val lightsOff = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val vendorCodeControllerQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val vendorCodeBatteryQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val vendorCodeMeterQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val bmsVersionQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val serialQuery1 = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val serialQuery2 = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val serialQuery3 = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val cruiseOff = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val cruiseOn = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val temperatureQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val totalCapacityQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val remainingCapacityQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val batteryCyclesQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val voltageQuery = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")
val drivingCurrent = EyPacket.fromBytesNoCrc(
    byteArrayOf()
) ?: throw Exception("Invalid packet")

fun requestUpdatePacketFactory(
    target: EyFirmwareFile.EyUpdateTarget
): EyPacket {
    return EyPacket.fromBytesNoCrc(
        byteArrayOf(
            90, target.requestByte,
            EyFunction.UPDATE_READINESS_QUERY.byte, EyFunction.UPDATE_READINESS_QUERY.byte,
            0
        )
    ) ?: throw Exception("Invalid packet")
}

fun updatePacketFactory(
    target: EyFirmwareFile.EyUpdateTarget,
    index: Int,
    chunk: ByteArray
): EyPacket {
    //Payload length covers the two big-endian index bytes plus the chunk
    val startIndex = index.toUShort()
    return EyPacket.fromBytesNoCrc(
        byteArrayOf(
            90, target.transferByte,
            EyFunction.UPDATE_TRANSFER.byte, EyFunction.UPDATE_TRANSFER.byte,
            (chunk.size + 2).toByte(),
            ((startIndex.toInt() shr 8) and 0xFF).toByte(),
            (startIndex.toInt() and 0xFF).toByte()
        ) + chunk
    ) ?: throw Exception("Invalid packet")
}

fun updateEndPacketFactory(
    target: EyFirmwareFile.EyUpdateTarget,
    crc32: Int
): EyPacket {
    val crc =
        byteArrayOf(
            (crc32 shr 24).toByte(), (crc32 shr 16).toByte(),
            (crc32 shr 8).toByte(), crc32.toByte()
        )
    return EyPacket.fromBytesNoCrc(
        byteArrayOf(
            90, target.transferByte,
            EyFunction.UPDATE_END.byte, EyFunction.UPDATE_END.byte,
            4
        ) + crc
    ) ?: throw Exception("Invalid packet")
}
