/*
 * Uploads a firmware file to a device through a request, chunk and end handshake. initializeUpdate
 * loads the file and sends the update request. Each device reply arrives through an onReceived
 * method, which disarms the matching watchdog and sends the next message through EyDataSender.
 * Chunks go out one at a time, and frameCounter advances only after a successful packet response.
 * Progress, completion and errors are pushed to firmwareUpdateStateStream. Timeouts and missing
 * data go through abortWithError, which emits an error and calls reset to cancel the session scope
 * and rebuild the scope and watchdogs.
 */
package de.dallevan.egret.ble.ey.firmware

import android.util.Log
import de.dallevan.egret.ble.business.firmware.FirmwareUpdateState
import de.dallevan.egret.ble.business.firmware.UpdateState
import de.dallevan.egret.ble.core.utils.toHexString
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdateEndData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdatePacketResponseData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdateReadinessData
import de.dallevan.egret.ble.utils.TimeoutWatchdog
import io.reactivex.subjects.PublishSubject
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EyUpdateService(
    private val dataSender: EyDataSender,
) {

    /**
     * Replaced on every reset, so coroutines launched in an earlier session are cancelled with
     * their old job and cannot act on the new session's state.
     */
    private var scope: CoroutineScope
    private var sessionJob = SupervisorJob()

    /**
     * Outgoing messages only; the device's answer to each one is delivered separately to
     * onReceivedReadiness, onReceivedProgress or onReceivedUpdateEndData.
     */
    interface EyDataSender {
        suspend fun sendUpdateRequest(updateTarget: EyFirmwareFile.EyUpdateTarget)
        suspend fun sendUpdateChunk(updateTarget: EyFirmwareFile.EyUpdateTarget, index: Int, chunk: ByteArray)
        suspend fun sendEndUpdate(updateTarget: EyFirmwareFile.EyUpdateTarget, firmwareCrc32Checksum: Int)
    }

    /**
     * Must stay above the init block that builds the watchdogs: Kotlin runs initializers in
     * declaration order, and newWatchdogs passes scope to each TimeoutWatchdog.
     */
    init {
        scope = CoroutineScope(Dispatchers.IO + sessionJob)
    }

    /**
     * One watchdog per outgoing message type. Each is armed just before its send and disarmed when
     * the matching reply arrives; if it expires, its callback aborts the session.
     */
    private var updateRequestWatchdog: TimeoutWatchdog
    private var updateChunkWatchdog: TimeoutWatchdog
    private var endUpdateWatchdog: TimeoutWatchdog

    private var firmwareFile: EyFirmwareFile? = null
    /**
     * Zero-based index of the chunk awaiting confirmation, which also equals the number of chunks
     * confirmed so far.
     */
    private var frameCounter = 0
    /**
     * Cleared only by reset, so the limit of three resends applies across the whole session rather
     * than per chunk.
     */
    private var retryCount = 0

    /**
     * A PublishSubject replays nothing, so only subscribers attached before an emission receive
     * that state.
     */
    val firmwareUpdateStateStream = PublishSubject.create<FirmwareUpdateState>()

    init {
        val triple = newWatchdogs()
        updateRequestWatchdog = triple.first
        updateChunkWatchdog = triple.second
        endUpdateWatchdog = triple.third
    }

    // Watchdogs are bound to the current scope, so they must be recreated whenever the scope is replaced
    private fun newWatchdogs(): Triple<TimeoutWatchdog, TimeoutWatchdog, TimeoutWatchdog> {
        val updateRequestWatchdog = TimeoutWatchdog(
            scope,
            3000L,
            {
                abortWithError("Update request timed out")
            },
            "UpdateRequestWatchdog",
        )

        val updateChunkWatchdog = TimeoutWatchdog(
            scope,
            3000L,
            {
                abortWithError("Sending update chunk timed out")
            },
            "UpdateChunkWatchdog",
        )

        val endUpdateWatchdog = TimeoutWatchdog(
            scope,
            1000L,
            {
                abortWithError("Sending end update timed out")
            },
            "EndUpdateWatchdog",
        )

        return Triple(updateRequestWatchdog, updateChunkWatchdog, endUpdateWatchdog)
    }

    fun initializeUpdate(updateTarget: EyFirmwareFile.EyUpdateTarget, firmwareFilePath: String) {
        // Cancels any running session, its watchdogs and its chunk position before the new file is
        // loaded.
        reset()

        val file = File(firmwareFilePath)
        if (!file.exists()) {
            Log.e(TAG, "Firmware file does not exist, target: $updateTarget, path: $firmwareFilePath")
            // These failures emit the error synchronously, before any coroutine is launched.
            abortWithError("Firmware file does not exist")
            return
        }

        val newFile = EyFirmwareFile.create(
            file,
            updateTarget,
        )

        if (newFile == null) {
            Log.e(TAG, "Error creating firmware file")
            abortWithError("Error creating firmware file")
            return
        }

        firmwareFile = newFile

        scope.launch {
            Log.d(TAG, "Initializing update")
            emitProgress(0)
            sendUpdateRequest()
        }
    }

    fun cleanup() {
        Log.d(TAG, "Cleaning up update service")
        reset()
    }

    fun onReceivedReadiness(readinessData: EyUpdateReadinessData) {
        Log.d(TAG, "Received readiness data: $readinessData")

        // Disarmed before the launch, so the request timeout cannot fire while the readiness reply
        // is being handled.
        updateRequestWatchdog.disarm()

        scope.launch {
            // Local copy, as in sendUpdateRequest: reset() may null the field meanwhile.
            val firmwareFile = this@EyUpdateService.firmwareFile
            if (firmwareFile == null) {
                Log.e(TAG, "Firmware file is null when receiving readiness data")
                abortWithError("Firmware file is null when receiving readiness data")
                return@launch
            }

            // After reset, frameCounter is 0, so the first readiness reply starts with the first
            // chunk.
            if (readinessData.readyToUpdate) {
                Log.d(TAG, "Ready to update, sending $frameCounter chunk, chunk count: ${firmwareFile.getChunkCount()}")
                sendChunk(frameCounter)
            } else {
                // If the device is not ready, the request is resent after a one-second pause. That
                // resend re-arms the request watchdog, so polling repeats until the device reports
                // ready or stops answering.
                delay(1000)
                sendUpdateRequest()
            }

        }
    }

    fun onReceivedProgress(progressData: EyUpdatePacketResponseData) {
        updateChunkWatchdog.disarm()

        scope.launch {
            val firmwareFile = this@EyUpdateService.firmwareFile
            if (firmwareFile == null) {
                Log.e(TAG, "Firmware file is null when receiving progress data")
                abortWithError("Firmware file is null when receiving progress data")
                return@launch
            }

            // Example with 4 chunks: the first success makes frameCounter 1, emits 25 and sends
            // index 1. The fourth success makes it 4, equal to the count, so the end message is
            // sent without a progress emission.
            if (progressData.success) {
                frameCounter++
                val isLastChunk = frameCounter == firmwareFile.getChunkCount()

                Log.d(TAG, "Received progress data, sending $frameCounter chunk, chunk count: ${firmwareFile.getChunkCount()}")

                if (!isLastChunk) {
                    val progress = (frameCounter * 100) / firmwareFile.getChunkCount()
                    emitProgress(progress)
                    sendChunk(frameCounter)
                } else {
                    sendEndUpdate()
                }
            } else {
                // A failed response resends the same index, since frameCounter is unchanged. A
                // fourth failure in the session aborts.
                if (retryCount < 3) {
                    Log.e(TAG, "Error receiving progress data, retrying...")
                    delay(1000)
                    retryCount++
                    sendChunk(frameCounter)
                } else {
                    Log.e(TAG, "Error receiving progress data, retry limit reached")
                    abortWithError("Error receiving progress data, retry limit reached")
                }
            }
        }
    }

    fun onReceivedUpdateEndData(updateEndData: EyUpdateEndData) {
        endUpdateWatchdog.disarm()

        // The three flags are checked independently, so one reply can emit more than one state.
        // The session is not reset here; its state stays until cleanup or the next
        // initializeUpdate.
        if (updateEndData.success) {
            Log.d(TAG, "Update succeeded")
            emitFinished()
        }

        if (updateEndData.error) {
            Log.e(TAG, "Update failed")
            emitError("Update failed")
        }

        if (updateEndData.inProgress) {
            Log.d(TAG, "Update in progress")
            emitProgress(100)
        }
    }

    private suspend fun sendUpdateRequest() {
        val firmwareFile = this.firmwareFile
        if (firmwareFile == null) {
            Log.e(TAG, "Firmware file is null when sending update request")
            abortWithError("Firmware file is null when sending update request")
            return
        }

        Log.d(TAG, "Sending update request")
        updateRequestWatchdog.arm()
        dataSender.sendUpdateRequest(firmwareFile.updateTarget)
    }

    private suspend fun sendChunk(index: Int) {
        val firmwareFile = this.firmwareFile
        if (firmwareFile == null) {
            Log.e(TAG, "Firmware file is null when sending update chunk")
            abortWithError("Firmware file is null when sending update chunk")
            return
        }

        // A null chunk aborts the session instead of sending, for example when the index is
        // outside the file's chunks.
        val chunk = firmwareFile.getChunk(index)
        if (chunk == null) {
            Log.e(TAG, "Error getting chunk at index $index")
            abortWithError("Error getting chunk at index $index")
            return
        }
        Log.d(TAG, "Chunk size: ${chunk.size}, index: $index")
        Log.d(TAG, "Firmware chunk: ${chunk.toHexString()}")

        val updateTarget = firmwareFile.updateTarget

        Log.d(TAG, "Sending chunk $index")
        // Armed before the send, so the three-second limit covers both the transmission and the
        // device's response.
        updateChunkWatchdog.arm()
        // The device numbers chunks starting at 1
        dataSender.sendUpdateChunk(updateTarget, index+1, chunk)
    }

    private suspend fun sendEndUpdate() {
        val firmwareFile = this.firmwareFile
        if (firmwareFile == null) {
            Log.e(TAG, "Firmware file is null when sending update chunk")
            abortWithError("Firmware file is null when sending update chunk")
            return
        }

        val updateTarget = firmwareFile.updateTarget
        // The checksum is computed by EyFirmwareFile and sent with the end message for the device
        // to check against what it received.
        val crc32 = firmwareFile.crc32

        endUpdateWatchdog.arm()
        dataSender.sendEndUpdate(updateTarget, crc32)
    }

    private fun emitProgress(progress: Int) {
        emitFirmwareUpdateState(UpdateState.UPLOADING, progress)
    }

    private fun emitError(message: String) {
        emitFirmwareUpdateState(UpdateState.ERROR, 0, message)
    }

    private fun emitFinished() {
        emitFirmwareUpdateState(UpdateState.FINISHED, 100)
    }

    private fun emitFirmwareUpdateState(state: UpdateState, progress: Int, error: String? = null) {
        firmwareUpdateStateStream.onNext(
            FirmwareUpdateState(
                state,
                progress,
                error,
            )
        )
    }

    /**
     * Emits before reset so subscribers see the message. When called from a coroutine in the
     * session scope, reset cancels that coroutine at its next suspension point.
     */
    private fun abortWithError(message: String) {
        Log.e(TAG, message)
        emitError(message)
        reset()
    }

    private fun reset() {
        // The old watchdogs are disarmed before they are replaced, so a timer from the ended
        // session cannot fire abortWithError later.
        updateRequestWatchdog.disarm()
        updateChunkWatchdog.disarm()
        endUpdateWatchdog.disarm()

        sessionJob.cancel()
        // A cancelled job cannot start new children, so a fresh SupervisorJob and scope are
        // required before anything else is launched.
        sessionJob = SupervisorJob()
        scope = CoroutineScope(Dispatchers.IO + sessionJob)

        firmwareFile = null
        frameCounter = 0
        retryCount = 0

        // Built after the new scope is assigned, since newWatchdogs reads the current scope.
        val triple = newWatchdogs()
        updateRequestWatchdog = triple.first
        updateChunkWatchdog = triple.second
        endUpdateWatchdog = triple.third
    }

    companion object {
        private const val TAG = "EyUpdateService"
    }
}
