/*
 * Drives an over-the-air firmware upload to the connected device as a chain of notify-and-reply
 * steps. startUpdate raises connection priority, subscribes a response handler and then sends the
 * handshake. After that, every command goes out only in reply to a notification: an accepted
 * handshake leads to the firmware name, an accepted name to the first chunk, and each chunk
 * acknowledgement to the next chunk or, after the last one, to end-of-program. The read offset,
 * frame counter and end flag live in locals captured by the subscription and shared by the
 * coroutines it launches. Progress and failures reach listeners through firmwareUpdateStateStream.
 */
package de.dallevan.egret.ble.business.firmware

import android.bluetooth.BluetoothGatt.CONNECTION_PRIORITY_BALANCED
import android.bluetooth.BluetoothGatt.CONNECTION_PRIORITY_HIGH
import android.util.Log
import de.dallevan.egret.ble.business.communication.toByteArrayUInt16
import de.dallevan.egret.ble.business.communication.toByteArrayUInt32LE
import de.dallevan.egret.ble.business.communication.firmware.PROGRAM_CHUNK_SIZE
import de.dallevan.egret.ble.business.communication.firmware.RESULT_OF_UPDATE_COMMAND
import de.dallevan.egret.ble.business.communication.firmware.SET_END_OF_PROGRAM_COMMAND
import de.dallevan.egret.ble.business.communication.firmware.SET_FIRMWARE_NAME_COMMAND
import de.dallevan.egret.ble.business.communication.firmware.SET_HANDSHAKE_COMMAND
import de.dallevan.egret.ble.business.communication.firmware.SET_PROGRAM_COMMAND
import de.dallevan.egret.ble.business.communication.firmware.notifyOta
import de.dallevan.egret.ble.business.communication.firmware.setEndOfProgramCommand
import de.dallevan.egret.ble.business.communication.firmware.setFirmwareNameCommand
import de.dallevan.egret.ble.business.communication.firmware.setHandshakeCommand
import de.dallevan.egret.ble.business.communication.firmware.setProgramCommand
import de.dallevan.egret.ble.business.communication.firmware.setWriteTypeOfOTACharacteristic
import de.dallevan.egret.ble.core.connector.AutoConnector
import de.dallevan.egret.ble.core.connector.Connection
import de.dallevan.egret.ble.core.utils.toHexString
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val TAG = "Updater"

/**
 * One instance handles one upload at a time, because starting again replaces the single response
 * subscription.
 */
class Updater(
    private val connector: AutoConnector
) {

    /**
     * Holds the current OTA notification subscription, so starting or stopping an update can end
     * the previous handler before anything else happens.
     */
    private var otaNotifyDisposable: Disposable? = null

    private val job = SupervisorJob()
    /**
     * SupervisorJob keeps one failing launched send from cancelling the other coroutines in this
     * scope. A failed send (e.g. the link dropped) ends the update with ERROR instead of crashing.
     */
    private val scope = CoroutineScope(Dispatchers.IO + job + CoroutineExceptionHandler { _, error ->
        Log.e(TAG, "Sending firmware failed", error)
        // A send that throws reports progress 0, like every other ERROR state emitted here.
        emitFirmwareUpdateState(UpdateState.ERROR, 0, "Sending firmware failed")
    })

    /**
     * A PublishSubject replays nothing, so a listener sees only states emitted after it
     * subscribes.
     */
    val firmwareUpdateStateStream = PublishSubject.create<FirmwareUpdateState>()

    suspend fun startUpdate(file: FirmwareFile) {
        // Without a connection this returns quietly and emits no state, so listeners hear nothing.
        val conn = connector.connection ?: return
        conn.requestConnectionPriority(CONNECTION_PRIORITY_HIGH, 100, MILLISECONDS)
        conn.setWriteTypeOfOTACharacteristic()
        // The handler is subscribed before the handshake is sent, so it is already in place when
        // the handshake response arrives.
        processResponse(conn, file)
        conn.setHandshakeCommand(file)
    }

    suspend fun stopUpdate() {
        // Disposing first means acknowledgements that arrive during teardown no longer launch
        // further chunk sends.
        otaNotifyDisposable?.dispose()
        val conn = connector.connection ?: return
        conn.setEndOfProgramCommand()
        // Puts the connection priority back to balanced after the high priority requested in
        // startUpdate.
        conn.requestConnectionPriority(CONNECTION_PRIORITY_BALANCED, 100, MILLISECONDS)
    }

    private suspend fun processResponse(conn: Connection, firmwareFile: FirmwareFile) {
        // Ends any earlier handler, so a repeated start does not leave two handlers sending chunks
        // from separate counters.
        otaNotifyDisposable?.dispose()

        val bytes = firmwareFile.bytes
        // These three locals are fresh for each call and are changed only by the handler below and
        // the coroutines it launches.
        var byteArrayIndex = 0
        var frameCounter = 0
        var endOfOta = false

        // The subscription goes through connector.connection rather than conn; if that is null
        // here, no handler is set and the field becomes null.
        otaNotifyDisposable = connector.connection?.notifyOta()?.subscribe({ resp ->
            if (resp.command == SET_HANDSHAKE_COMMAND) {
                // Handshake response
                if (resp.state == 0x00.toByte()) {
                    // Handshake states other than 0x00, 0x01 and 0x03 fall through with no action
                    // and no emitted state.
                    scope.launch {
                        conn.setFirmwareNameCommand(firmwareFile)
                    }
                } else if (resp.state == 0x01.toByte()) {
                    Log.e(TAG, "Firmware too large")
                    emitFirmwareUpdateState(UpdateState.ERROR, 0, "Firmware too large")
                } else if (resp.state == 0x03.toByte()) {
                    Log.e(TAG, "Target is not ready")
                    emitFirmwareUpdateState(UpdateState.ERROR, 0, "Target is not ready")
                }
            } else if (resp.command == SET_FIRMWARE_NAME_COMMAND) {
                // Firmware name response: start sending chunks
                if (resp.state == 0x00.toByte()) {
                    // The first chunk is sent in reply to the accepted firmware name, not to a
                    // chunk acknowledgement.
                    scope.launch {

                        // The strict < sends a remainder of exactly 16 bytes as the last chunk.
                        // For 32 bytes: chunk 0..16, then 16..32 as the last one. An empty file
                        // sends one empty last chunk. The counters advance before the send, so an
                        // acknowledgement that comes before the send returns reads the next chunk.
                        if (byteArrayIndex + PROGRAM_CHUNK_SIZE < bytes.size) {
                            val chunkOffset = byteArrayIndex
                            byteArrayIndex += PROGRAM_CHUNK_SIZE
                            sendChunk(conn, chunkOffset, frameCounter++, bytes)
                        } else {
                            endOfOta = true
                            sendLastChunk(conn, byteArrayIndex, frameCounter, bytes)
                        }
                    }
                } else if (resp.state == 0x01.toByte()) {
                    Log.e(TAG, "Firmware name invalid")
                    emitFirmwareUpdateState(UpdateState.ERROR, 0, "Firmware name invalid")
                }
            } else if (resp.command == SET_PROGRAM_COMMAND) {
                // Chunk acknowledged: send the next one or finish programming
                if (resp.state == 0x00.toByte()) {
                    scope.launch {
                        // endOfOta is set when the last chunk is sent, so the acknowledgement for
                        // that chunk takes the else branch.
                        if (!endOfOta) {

                            // byteArrayIndex stands after the acknowledged chunk, so this counts
                            // only acknowledged bytes. For example, 48 of 160 gives 30.
                            val progress =
                                (byteArrayIndex.toFloat() / bytes.size.toFloat() * 100).toInt()
                            emitFirmwareUpdateState(UpdateState.UPLOADING, progress = progress)

                            if (byteArrayIndex + PROGRAM_CHUNK_SIZE < bytes.size) {
                                val chunkOffset = byteArrayIndex
                                byteArrayIndex += PROGRAM_CHUNK_SIZE
                                sendChunk(conn, chunkOffset, frameCounter++, bytes)

                            } else {
                                endOfOta = true
                                sendLastChunk(conn, byteArrayIndex, frameCounter, bytes)
                            }
                        } else {

                            // Programming ends only after the last chunk is acknowledged. The
                            // SET_END_OF_PROGRAM_COMMAND response is ignored, and completion is
                            // reported through RESULT_OF_UPDATE_COMMAND.
                            conn.setEndOfProgramCommand()
                        }
                    }
                } else if (resp.state == 0x01.toByte()) {
                    Log.e(TAG, "Firmware chunk sending failed")
                    emitFirmwareUpdateState(UpdateState.ERROR, 0, "Firmware chunk sending failed")
                }
            } else if (resp.command == SET_END_OF_PROGRAM_COMMAND) {
                // no action
            } else if (resp.command == RESULT_OF_UPDATE_COMMAND) {
                // Result of the update on the target
                if (resp.updateResult == 0x00.toByte()) {
                    // The update is over, so the link that ends afterwards (the target restarts, or
                    // the app disconnects) is no failure of it.
                    otaNotifyDisposable?.dispose()
                    // FINISHED is the only state emitted with progress 100.
                    emitFirmwareUpdateState(UpdateState.FINISHED, progress = 100)
                } else if (resp.updateResult == 0x01.toByte()) {
                    // During UPDATING the progress value is taken from the response state byte,
                    // falling back to 0 when it is null.
                    emitFirmwareUpdateState(UpdateState.UPDATING, progress = resp.state?.toInt() ?: 0)
                } else if (resp.updateResult == 0x02.toByte()) {
                    Log.e(TAG, "RESULT_OF_UPDATE_COMMAND Target did not respond")
                    emitFirmwareUpdateState(UpdateState.ERROR, 0, "Target did not respond to update command")
                } else if (resp.updateResult == 0x03.toByte()) {
                    Log.e(TAG, "RESULT_OF_UPDATE_COMMAND Failed")
                    emitFirmwareUpdateState(UpdateState.ERROR, 0, "Firmware update failed")
                }
            } else {
                // An unrecognised command emits ERROR but keeps the subscription, so later
                // responses are still handled.
                Log.e(TAG, "Unknown FirmwareCommandsResponse: ${resp.command?.toHexString()}")
                emitFirmwareUpdateState(UpdateState.ERROR, 0, "Unknown FirmwareCommandsResponse: ${resp.command?.toHexString()}")
            }
        }, { error ->
            // The notifications end with the link, e.g. when it drops during the update.
            Log.e(TAG, "OTA notification failed", error)
            emitFirmwareUpdateState(UpdateState.ERROR, 0, "OTA notification failed")
        })
    }

    /**
     * Called from both the Rx callback and IO coroutines, and each call pushes one new state
     * object to current subscribers.
     */
    private fun emitFirmwareUpdateState(
        state: UpdateState,
        progress: Int,
        error: String? = null
    ) {
        firmwareUpdateStateStream.onNext(
            FirmwareUpdateState(
                state = state,
                progress = progress,
                error = error
            )
        )
    }

    /**
     * The copy spans a full PROGRAM_CHUNK_SIZE, so callers send through here only when the index
     * plus one chunk is below bytes.size. Otherwise copyOfRange would throw, and the scope handler
     * would report ERROR.
     */
    private suspend fun sendChunk(
        conn: Connection,
        byteArrayIndex: Int,
        frameCounter: Int,
        bytes: ByteArray
    ) {
        // Wraps the bytes from toByteArrayUInt32LE and reads their first two as a big-endian
        // short, ByteBuffer's default order, which toByteArrayUInt16 then turns into the frame
        // index.
        val frameIndexUInt16 =
            ByteBuffer.wrap(frameCounter.toByteArrayUInt32LE()).short.toByteArrayUInt16()
        val payload = bytes.copyOfRange(byteArrayIndex, byteArrayIndex + PROGRAM_CHUNK_SIZE)
        conn.setProgramCommand(frameIndexUInt16, payload)
    }

    /**
     * The payload runs from the index to the end of the file, so it holds between zero and
     * PROGRAM_CHUNK_SIZE bytes. The frame counter passed here is not advanced afterwards.
     */
    private suspend fun sendLastChunk(
        conn: Connection,
        byteArrayIndex: Int,
        frameCounter: Int,
        bytes: ByteArray
    ) {
        val frameIndexUInt16 =
            ByteBuffer.wrap(frameCounter.toByteArrayUInt32LE()).short.toByteArrayUInt16()
        // copyOfRange with equal bounds yields an empty array, which is how an empty file produces
        // an empty last chunk.
        val payload = bytes.copyOfRange(byteArrayIndex, bytes.size)
        conn.setProgramCommand(frameIndexUInt16, payload)
    }
}
