package de.dallevan.egret.ble.ey.protocol

import de.dallevan.egret.ble.business.communication.settings.SpeedUnit
import de.dallevan.egret.ble.ey.connector.EyConnection
import de.dallevan.egret.ble.ey.firmware.EyFirmwareFile

/**
 * Each wrapper builds one packet and writes it; none of them return a response.
 */
suspend inline fun EyConnection.ackConnected() {
    writeDataPacket(getBluetoothConnected())
}

suspend inline fun EyConnection.ackDisconnected() {
    writeDataPacket((getBluetoothDisconnected()))
}

suspend inline fun EyConnection.setLocked(locked: Boolean) {
    writeDataPacket(if (locked) getLockScooter() else getUnlockScooter())
}

/**
 * The mode goes to the factory unchecked; this wrapper does no range check.
 */
suspend inline fun EyConnection.setDrivingMode(mode: Int) {
    writeDataPacket(setGearCommandFactory(mode))
}

suspend inline fun EyConnection.enableXMode() {
    writeDataPacket(getEnableXMode())
}

/**
 * Unlike enableXMode, this sends the X-mode-and-gear-3 packet.
 */
suspend inline fun EyConnection.setXMode() {
    writeDataPacket(getEnableXModeAndGear3())
}

suspend inline fun EyConnection.requestGearData() {
    writeDataPacket(getGearQuery())
}

suspend inline fun EyConnection.requestTotalMileage() {
    writeDataPacket(getTotalMilesDriven())
}

suspend inline fun EyConnection.requestSingleMileage() {
    writeDataPacket(getSingleMilesDriven())
}

suspend inline fun EyConnection.setSpeedUnit(unit: SpeedUnit) {
    // The when is exhaustive over SpeedUnit, so a new unit will not compile until it is mapped
    // here.
    writeDataPacket(when(unit) {
        SpeedUnit.KMH -> getSetKilometers()
        SpeedUnit.MPH -> getSetMiles()
    })
}

suspend inline fun EyConnection.setLights(on: Boolean) {
    writeDataPacket(if (on) getLightsOn() else getLightsOff())
}

suspend inline fun EyConnection.requestSerial(ord: Int) {
    // Any ord other than 1 or 2, including 0 or a negative value, sends the third serial query.
    writeDataPacket(when(ord) {
        1 -> getSerialQuery1()
        2 -> getSerialQuery2()
        else -> getSerialQuery3()
    })
}

suspend inline fun EyConnection.requestControllerVersion() {
    writeDataPacket(getVendorCodeControllerQuery())
}

suspend inline fun EyConnection.requestMeterVersion() {
    writeDataPacket(getVendorCodeMeterQuery())
}

suspend inline fun EyConnection.requestBmsVersion() {
    writeDataPacket(getBmsVersionQuery())
}

suspend inline fun EyConnection.requestTotalBatteryCapacity() {
    writeDataPacket(getTotalCapacityQuery())
}

suspend inline fun EyConnection.requestRemainingBatteryCapacity() {
    writeDataPacket(getRemainingCapacityQuery())
}

suspend inline fun EyConnection.requestBatteryCycles() {
    writeDataPacket(getBatteryCyclesQuery())
}

suspend inline fun EyConnection.sendUpdateRequest(target: EyFirmwareFile.EyUpdateTarget) {
    writeDataPacket(requestUpdatePacketFactory(target))
}

suspend inline fun EyConnection.sendUpdatePacket(target: EyFirmwareFile.EyUpdateTarget, index: Int, chunk: ByteArray) {
    writeDataPacket(updatePacketFactory(target, index, chunk))
}

/**
 * The checksum goes out as a signed Int, the same form in which EyFirmwareFile.crc32 holds the CRC
 * bits.
 */
suspend inline fun EyConnection.sendUpdateEnd(target: EyFirmwareFile.EyUpdateTarget, firmwareCrc32Checksum: Int) {
    writeDataPacket(updateEndPacketFactory(target, firmwareCrc32Checksum))
}
