/*
 * Builds and writes the frames of an over-the-air firmware update, with responses read as
 * FirmwareCommandsResponse through notifyOta. setWriteTypeOfOTACharacteristic must run first,
 * because it fills the shared characteristic that every later write uses. The handshake, firmware
 * name, program chunks and end-of-program commands then follow the order given in their log
 * messages. Each write is the command byte followed by a payload that starts with a frame-length
 * byte.
 */
package de.dallevan.egret.ble.business.communication.firmware

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log

import de.dallevan.egret.ble.business.communication.toByteArrayUInt32LE
import de.dallevan.egret.ble.business.firmware.FirmwareFile
import de.dallevan.egret.ble.core.connector.Connection
import de.dallevan.egret.ble.core.utils.toHexString

import io.reactivex.Observable

import java.util.UUID

private val OTA_WRITE = UUID.fromString("25102b51-8710-4602-a91a-5f279cb3b17c")

private val OTA_NOTIFY = UUID.fromString("25102b51-8710-4602-a91a-5f279cb3b17c")

/**
 * Each notification's bytes go through the information extension below.
 */
suspend fun Connection.notifyOta(): Observable<FirmwareCommandsResponse> =
    setupOtaNotification(OTA_NOTIFY).map { it.information }

// Commands
const val SET_PROGRAM_COMMAND: Byte = 0x01

const val SET_END_OF_PROGRAM_COMMAND: Byte = 0x02

private const val FIRMWARE_NAME_FRAME_LENGTH: Byte = 0x14
private const val FIRMWARE_NAME_SIZE = 18
private const val HANDSHAKE_FRAME_LENGTH: Byte = 0x09
private const val END_OF_PROGRAM_FRAME_LENGTH: Byte = 0x02
private const val PROGRAM_FRAME_LENGTH: Byte = 0x14
const val PROGRAM_CHUNK_SIZE: Int = 16

const val SET_HANDSHAKE_COMMAND: Byte = 0x43
const val SET_FIRMWARE_NAME_COMMAND: Byte = 0x23
const val RESULT_OF_UPDATE_COMMAND: Byte = 0x03

private const val TAG = "FirmwareInstall"

/**
 * Shared by all writes in this file and set only by setWriteTypeOfOTACharacteristic. Sending
 * before that call throws UninitializedPropertyAccessException.
 */
private lateinit var characteristic: BluetoothGattCharacteristic

suspend fun Connection.setWriteTypeOfOTACharacteristic() {
    Log.d(TAG, "0. setWriteTypeOfOTACharacteristic")
    characteristic =
            getCharacteristic(OTA_WRITE)

    // Write-without-response means each write does not wait for a per-write acknowledgement from
    // the peripheral.
    characteristic.writeType =
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
}

suspend fun Connection.setHandshakeCommand(firmwareFile: FirmwareFile) {
    Log.d(TAG, "1. Write: setHandshakeCommand: ${SET_HANDSHAKE_COMMAND.toHexString()}, ${buildHandshakePayload(firmwareFile).toHexString()}")

    sendFirmwareCommand(SET_HANDSHAKE_COMMAND, buildHandshakePayload(firmwareFile))
}

suspend fun Connection.setFirmwareNameCommand(firmwareFile: FirmwareFile) {
    Log.d(TAG, "2. Write: setFirmwareNameCommand: ${SET_FIRMWARE_NAME_COMMAND.toHexString()}, ${buildFirmwareNamePayload(firmwareFile).toHexString()}")

    sendFirmwareCommand(SET_FIRMWARE_NAME_COMMAND, buildFirmwareNamePayload(firmwareFile))
}

/**
 * This step is not logged. frameIndex and chunk are appended after the fixed length byte without
 * any size check.
 */
suspend fun Connection.setProgramCommand(frameIndex: ByteArray, chunk: ByteArray) {
    sendFirmwareCommand(SET_PROGRAM_COMMAND, byteArrayOf(PROGRAM_FRAME_LENGTH) + frameIndex + chunk)
}

suspend fun Connection.setEndOfProgramCommand() {
    Log.d(TAG, "3. Write: setEndOfProgramCommand: ${SET_END_OF_PROGRAM_COMMAND.toHexString()}, ${END_OF_PROGRAM_FRAME_LENGTH.toHexString()}")

    // Uses the single-byte overload, so the frame is command 0x02 followed by length 0x02.
    sendFirmwareCommand(SET_END_OF_PROGRAM_COMMAND, END_OF_PROGRAM_FRAME_LENGTH)
}

/**
 * Layout: length byte 0x09, the update-target byte, the size as four bytes from
 * toByteArrayUInt32LE, then the CRC16 low byte before the high byte.
 */
private fun buildHandshakePayload(firmwareFile: FirmwareFile) =
        byteArrayOf(HANDSHAKE_FRAME_LENGTH) +
                byteArrayOf(firmwareFile.updateTarget.byte) +
                firmwareFile.size.toByteArrayUInt32LE() +
                byteArrayOf(firmwareFile.getCRC16L(), firmwareFile.getCRC16H())

/**
 * A name shorter than FIRMWARE_NAME_SIZE is padded with zero bytes, so the frame has its length.
 */
private fun buildFirmwareNamePayload(firmwareFile: FirmwareFile) =
        if (firmwareFile.file.name.length < FIRMWARE_NAME_SIZE) {
            // substring keeps the whole name, and copyOf pads the ASCII bytes to 18. For example,
            // a 10-character name gives 10 name bytes plus 8 zero bytes.
            byteArrayOf(FIRMWARE_NAME_FRAME_LENGTH) +
                    "${firmwareFile.file.name.substring(0, firmwareFile.file.name.length)}".toByteArray(Charsets.US_ASCII)
                            .copyOf(FIRMWARE_NAME_SIZE)
        } else {
            // Names of 18 or more characters are cut to their first 18. With the padding branch,
            // the payload is therefore always 19 bytes.
            byteArrayOf(FIRMWARE_NAME_FRAME_LENGTH) +
                    "${firmwareFile.file.name.substring(0, FIRMWARE_NAME_SIZE)}".toByteArray(Charsets.US_ASCII)
        }

private suspend fun Connection.sendFirmwareCommand(command: Byte, payload: ByteArray = byteArrayOf()) {
    writeCharacteristic(characteristic, byteArrayOf(command) + payload)
}

private suspend fun Connection.sendFirmwareCommand(command: Byte, payload: Byte) {
    writeCharacteristic(characteristic, byteArrayOf(command) + payload)
}

val ByteArray.information: FirmwareCommandsResponse
    get() = FirmwareCommandsResponse.fromBytes(this)
