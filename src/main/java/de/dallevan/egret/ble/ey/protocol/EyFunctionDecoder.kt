/*
 * Reassembles frames from a stream of byte chunks and hands each decoded payload to an
 * EyMessageHandler. decodeFunction appends each chunk to a persistent accumulator, then
 * tryParsingPackets scans it: bytes before a start byte are discarded, a frame of length byte plus
 * seven bytes is cut out and parsed by EyPacket.fromBytesWithCrc, and dispatchPacket picks the
 * payload parser by function code. Partial frames stay buffered until a later chunk completes
 * them.
 */
package de.dallevan.egret.ble.ey.protocol

import de.dallevan.egret.ble.ey.protocol.eyData.EyBasicData
import de.dallevan.egret.ble.ey.protocol.eyData.EyBatteryCapacity
import de.dallevan.egret.ble.ey.protocol.eyData.EyBatteryCyclesData
import de.dallevan.egret.ble.ey.protocol.eyData.EyGearSwitchData
import de.dallevan.egret.ble.ey.protocol.eyData.EyMileageData
import de.dallevan.egret.ble.ey.protocol.eyData.EySerialData
import de.dallevan.egret.ble.ey.protocol.eyData.EyTotalMileageData
import de.dallevan.egret.ble.ey.protocol.eyData.EyVersionData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdateEndData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdatePacketResponseData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdateReadinessData

import java.io.ByteArrayOutputStream

class EyFunctionDecoder(private val dataHandler: EyMessageHandler) {

    private val accumulator: ByteArrayOutputStream = ByteArrayOutputStream()

    /**
     * Callbacks for every complete frame in the buffer fire synchronously, before this call
     * returns.
     */
    fun decodeFunction(data: ByteArray) {
        accumulator.write(data)
        tryParsingPackets()
    }

    private fun tryParsingPackets() {
        while (true) {
            // A fresh snapshot is taken on each pass because dropBytesFromAccumulator rewrites the
            // accumulator.
            val buffer = accumulator.toByteArray()
            // Seven bytes are the five header bytes plus the two CRC bytes, with an empty payload.
            if (buffer.size < EyPacket.MIN_PACKET_SIZE) return // need more data

            val start = buffer[0]
            // Resynchronises on a stream that starts mid-frame by discarding bytes until one
            // equals the start byte.
            if (start != EY_PACKET_START_BYTE) {
                // Drop first byte and continue searching
                dropBytesFromAccumulator(1)
                continue
            }

            val firstByte = buffer[1]
            val secondByte = buffer[2]
            // When bytes 1 and 2 are equal and byte 3 differs, the length is read one position
            // later, matching the repeated-byte removal in fromBytesWithCrc; for example, in
            // [start, 01, 01, 20, 00, len] the length is at index 5.
            val potentialLengthByte = if (firstByte == secondByte && secondByte != buffer[3]) {
                buffer[5]
            } else {
                buffer[4]
            }
            // Read as unsigned, so a length byte of 0xFF means 255 rather than -1.
            val dataLength = potentialLengthByte.toInt() and 0xFF

            // Example: a length byte of 3 needs 3 + 7 = 10 buffered bytes before parsing is tried.
            if (buffer.size < dataLength+EyPacket.MIN_PACKET_SIZE) {
                // Wait for the rest of the packet
                return
            }

            // The candidate is cut to exactly one frame because fromBytesWithCrc reads the CRC
            // from the last two bytes of its input.
            val candidate = buffer.take(dataLength+EyPacket.MIN_PACKET_SIZE).toByteArray()
            val packet = EyPacket.fromBytesWithCrc(candidate)

            if (packet != null) {
                // Valid frame (in either form) → pass to decoder + remove from accumulator
                dispatchPacket(packet)
                // Dispatch runs before the drop, so if a payload parser throws, the frame stays in
                // the accumulator.
                dropBytesFromAccumulator(dataLength+EyPacket.MIN_PACKET_SIZE)
            } else {
                // Invalid frame → skip one byte and keep searching
                dropBytesFromAccumulator(1)
            }
        }
    }

    private fun dispatchPacket(packet: EyPacket) {
        // The payload parser is chosen by the raw function-code byte compared with each EyFunction
        // entry.
        when (packet.functionCode) {
            EyFunction.BASIC_DATA.byte -> {
                val basicData = EyBasicData.fromBytes(packet.data)
                dataHandler.onBasicDataReceived(basicData)
            }
            EyFunction.VENDOR_INFO_QUERY.byte -> {
                // Vendor info is the only payload parsed together with the frame's device address.
                val vendorInfo = EyVersionData.fromBytes(packet.data, packet.deviceAddress)
                dataHandler.onVendorInfoReceived(vendorInfo)
            }
            EyFunction.BMS_VERSION_INFO.byte -> {
                val bmsVersion = EyVersionData.fromBmsVersionBytes(packet.data)
                dataHandler.onBmsVersionReceived(bmsVersion)
            }
            EyFunction.BATTERY_REMAINING_CAPACITY_QUERY.byte -> {
                val capacityMAH = EyBatteryCapacity.fromBytes(packet.data)
                // Both capacity callbacks receive only the capacityMAH value, not the parsed
                // object.
                dataHandler.onBatteryRemainingCapacityReceived(capacityMAH.capacityMAH)
            }
            EyFunction.BATTERY_TOTAL_CAPACITY_QUERY.byte -> {
                val capacityMAH = EyBatteryCapacity.fromBytes(packet.data)
                dataHandler.onBatteryTotalCapacityReceived(capacityMAH.capacityMAH)
            }
            EyFunction.BATTERY_CYCLES_QUERY.byte -> {
                val cycles = EyBatteryCyclesData.fromBytes(packet.data)
                dataHandler.onBatteryCyclesReceived(cycles.cycles)
            }
            EyFunction.SERIAL_NUMBER_QUERY.byte -> {
                val serial = EySerialData.fromBytes(packet.data)
                dataHandler.onSerialNumberReceived(serial)
            }
            EyFunction.GEAR_SET.byte -> {
                val gearSwitch = EyGearSwitchData.fromBytes(packet.data)
                dataHandler.onGearSwitchReceived(gearSwitch)
            }
            EyFunction.MILEAGE_QUERY.byte -> {
                val mileage = EyMileageData.fromBytes(packet.data)
                dataHandler.onMileageReceived(mileage)
            }
            EyFunction.TOTAL_MILEAGE_QUERY.byte -> {
                val totalMileage = EyTotalMileageData.fromBytes(packet.data)
                dataHandler.onTotalMileageReceived(totalMileage)
            }
            EyFunction.UPDATE_READINESS_QUERY.byte -> {
                val updateReadiness = EyUpdateReadinessData.fromBytes(packet.data)
                dataHandler.onUpdateReadinessReceived(updateReadiness)
            }
            EyFunction.UPDATE_TRANSFER.byte -> {
                val updateResponse = EyUpdatePacketResponseData.fromBytes(packet.data)
                dataHandler.onUpdatePacketResponseReceived(updateResponse)
            }
            EyFunction.UPDATE_END.byte -> {
                val updateResponse = EyUpdateEndData.fromBytes(packet.data)
                dataHandler.onUpdateEndReceived(updateResponse)
            }
            else -> println("Unknown function code: ${packet.functionCode}")
        }
    }

    /**
     * count must not exceed the buffered size; callers pass 1 or a frame length already checked
     * against the buffer size.
     */
    private fun dropBytesFromAccumulator(count: Int) {
        val tmp = accumulator.toByteArray()
        accumulator.reset()
        accumulator.write(tmp, count, tmp.size - count)
    }
}
