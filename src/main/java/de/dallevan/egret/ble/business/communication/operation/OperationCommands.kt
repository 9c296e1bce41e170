/*
 * Sends operation commands to a connected device over BLE and reads or watches its operation
 * status and odometer values. Every command is one write to the command characteristic: a command
 * byte, then any payload bytes. Status and odometer bytes come from two other characteristics,
 * either by a single read or by notification, and are parsed by OperationStatus and OdoStatus.
 * Setting free display text takes several writes in a fixed order.
 */
package de.dallevan.egret.ble.business.communication.operation

import de.dallevan.egret.ble.business.communication.toPayload
import de.dallevan.egret.ble.core.connector.Connection
import java.util.UUID

private const val SET_POWERED_ON: Byte = 1

private const val SET_LOCKED: Byte = 2

private const val SET_LIGHTS: Byte = 3

private const val SET_FREE_DISPLAY_TEXT: Byte = 4

private const val SET_DRIVING_MODE: Byte = 6

private const val SET_TEMPERATURE_WARNING: Byte = 7

private const val SET_RANGE_CORRECTION_FACTOR: Byte = 8

private const val RESET_ODO_TRIP: Byte = 9

private const val RESET_ODO_DRIVING_MODE: Byte = 10

private const val RESET_ODO_TOTAL: Byte = 11

private const val CLEAR_FREE_DISPLAY_TEXT: Byte = 12

private const val SHOW_FREE_DISPLAY_TEXT: Byte = 13

/**
 * Each text frame holds up to 18 bytes plus a leading index byte. If the encoded text payload is
 * 288 bytes, it splits into 16 frames with indexes 0 to 15.
 */
private const val FREE_TEXT_FRAME_SIZE = 18

private val OPERATION_COMMAND = UUID.fromString("7D971CD1-8EBD-4684-B771-B2362B7E922A")
private val OPERATION_STATUS = UUID.fromString("7D971CD2-8EBD-4684-B771-B2362B7E922A")
private val OPERATION_ODO = UUID.fromString("7D971CD3-8EBD-4684-B771-B2362B7E922A")

private suspend fun Connection.sendOperationCommand(command: Byte, payload: Byte) =
    sendOperationCommand(command, byteArrayOf(payload))

/**
 * With the default empty payload, only the command byte is written, so resetOdoTrip writes the
 * single byte 9.
 */
private suspend fun Connection.sendOperationCommand(command: Byte, payload: ByteArray = byteArrayOf()) {
    writeCharacteristic(OPERATION_COMMAND, byteArrayOf(command) + payload)
}

suspend fun Connection.setPoweredOn(on: Boolean) =
    sendOperationCommand(SET_POWERED_ON, on.toPayload())

suspend fun Connection.setLocked(locked: Boolean) =
    sendOperationCommand(SET_LOCKED, locked.toPayload())

suspend fun Connection.setLights(on: Boolean) =
    sendOperationCommand(SET_LIGHTS, on.toPayload())

/**
 * The order of steps is clear, then every indexed frame in index order, then show, so the text is
 * shown only after all its frames are written.
 */
suspend fun Connection.setFreeDisplayText(text: String) {
    sendOperationCommand(CLEAR_FREE_DISPLAY_TEXT)
    text.toFreeDisplayTextFrames().forEach {
        sendOperationCommand(SET_FREE_DISPLAY_TEXT, it)
    }
    sendOperationCommand(SHOW_FREE_DISPLAY_TEXT)
}

suspend fun Connection.setDrivingMode(mode: DrivingMode) =
    sendOperationCommand(SET_DRIVING_MODE, mode.byte)

suspend fun Connection.setTemperatureWarning(warning: TemperatureWarning) =
    sendOperationCommand(SET_TEMPERATURE_WARNING, warning.byte)

suspend fun Connection.setRangeFactor(factor: Int) =
    sendOperationCommand(SET_RANGE_CORRECTION_FACTOR, factor.toPayload())

suspend fun Connection.resetOdoTrip() =
    sendOperationCommand(RESET_ODO_TRIP)

suspend fun Connection.resetOdoDrivingMode(mode: DrivingMode) =
    sendOperationCommand(RESET_ODO_DRIVING_MODE, mode.byte)

suspend fun Connection.resetOdoTotal() =
    sendOperationCommand(RESET_ODO_TOTAL)

/**
 * Reads the status characteristic once and parses the returned bytes.
 */
suspend fun Connection.getOperationStatus() =
    getOpStatus(readCharacteristic(OPERATION_STATUS))

/**
 * This does not suspend. Each notified value is parsed into an OperationStatus as it arrives.
 */
fun Connection.notifyOperationStatus() =
    setupNotification(OPERATION_STATUS).map(::getOpStatus)

suspend fun Connection.getOperationOdo() =
    getOdo(readCharacteristic(OPERATION_ODO))

/**
 * Works like notifyOperationStatus, but parses each notified value as odometer data.
 */
fun Connection.notifyOperationOdo() =
    setupNotification(OPERATION_ODO).map(::getOdo)

private fun getOpStatus(opStatus: ByteArray) = OperationStatus.fromBytes(opStatus)

private fun getOdo(odo: ByteArray) = OdoStatus.fromBytes(odo)

// Each frame is prefixed with its index byte.
private fun String.toFreeDisplayTextFrames() = toPayload(288, Charsets.UTF_8)
    .toList()
    .chunked(FREE_TEXT_FRAME_SIZE)
    .mapIndexed { index, data -> byteArrayOf(index.toByte()) + data }
