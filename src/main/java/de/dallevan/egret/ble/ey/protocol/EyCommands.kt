/*
 * Suspending extension functions on EyConnection, each of which writes exactly one packet through
 * writeDataPacket. Fixed commands send a constant packet, while boolean, enum or int arguments
 * pick one of several constants. The three update calls build their packet from the target
 * together with either nothing, a chunk index and chunk bytes, or the image checksum. Because they
 * are inline, each call site expands to the single write, and none of them waits for or reads a
 * reply.
 */
package de.dallevan.egret.ble.ey.protocol

import de.dallevan.egret.ble.business.communication.settings.SpeedUnit
import de.dallevan.egret.ble.ey.connector.EyConnection
import de.dallevan.egret.ble.ey.firmware.EyFirmwareFile

suspend inline fun EyConnection.ackConnected() {
    writeDataPacket(bluetoothConnected)
}

suspend inline fun EyConnection.ackDisconnected() {
    writeDataPacket(bluetoothDisconnected)
}

suspend inline fun EyConnection.setLocked(locked: Boolean) {
    writeDataPacket(if (locked) lockScooter else unlockScooter)
}

suspend inline fun EyConnection.setDrivingMode(mode: Int) {
    writeDataPacket(setGearCommandFactory(mode))
}

suspend inline fun EyConnection.enableXMode() {
    writeDataPacket(enableXMode)
}

/**
 * Sends enableXModeAndGear3, not the enableXMode packet that enableXMode() sends.
 */
suspend inline fun EyConnection.setXMode() {
    writeDataPacket(enableXModeAndGear3)
}

suspend inline fun EyConnection.requestGearData() {
    writeDataPacket(gearQuery)
}

suspend inline fun EyConnection.requestTotalMileage() {
    writeDataPacket(totalMilesDriven)
}

suspend inline fun EyConnection.requestSingleMileage() {
    writeDataPacket(singleMilesDriven)
}

suspend inline fun EyConnection.setSpeedUnit(unit: SpeedUnit) {
    // The when has no else branch, so it must cover every SpeedUnit, and adding a unit breaks
    // compilation here until that unit is mapped to a packet.
    writeDataPacket(when(unit) {
        SpeedUnit.KMH -> setKilometers
        SpeedUnit.MPH -> setMiles
    })
}

suspend inline fun EyConnection.setLights(on: Boolean) {
    writeDataPacket(if (on) lightsOn else lightsOff)
}

suspend inline fun EyConnection.requestSerial(ord: Int) {
    // Any ord other than 1 or 2, including 0 or a negative value, falls through to serialQuery3.
    writeDataPacket(when(ord) {
        1 -> serialQuery1
        2 -> serialQuery2
        else -> serialQuery3
    })
}

suspend inline fun EyConnection.requestControllerVersion() {
    writeDataPacket(vendorCodeControllerQuery)
}

suspend inline fun EyConnection.requestMeterVersion() {
    writeDataPacket(vendorCodeMeterQuery)
}

suspend inline fun EyConnection.requestBmsVersion() {
    writeDataPacket(bmsVersionQuery)
}

suspend inline fun EyConnection.requestTotalBatteryCapacity() {
    writeDataPacket(totalCapacityQuery)
}

suspend inline fun EyConnection.requestRemainingBatteryCapacity() {
    writeDataPacket(remainingCapacityQuery)
}

suspend inline fun EyConnection.requestBatteryCycles() {
    writeDataPacket(batteryCyclesQuery)
}

suspend inline fun EyConnection.sendUpdateRequest(target: EyFirmwareFile.EyUpdateTarget) {
    writeDataPacket(requestUpdatePacketFactory(target))
}

/**
 * Index and chunk are passed to the factory unchanged, with no bounds or size checks here.
 */
suspend inline fun EyConnection.sendUpdatePacket(target: EyFirmwareFile.EyUpdateTarget, index: Int, chunk: ByteArray) {
    writeDataPacket(updatePacketFactory(target, index, chunk))
}

suspend inline fun EyConnection.sendUpdateEnd(target: EyFirmwareFile.EyUpdateTarget, firmwareCrc32Checksum: Int) {
    writeDataPacket(updateEndPacketFactory(target, firmwareCrc32Checksum))
}
