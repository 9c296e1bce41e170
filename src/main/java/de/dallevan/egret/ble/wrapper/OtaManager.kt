/*
 * Starts a firmware update from a file on disk and relays the updater's state changes to React as
 * ota_state_changed events. initialize checks the path, wraps the file in a FirmwareFile for the
 * given target, subscribes to the updater's state stream, then starts the update and returns true.
 * deinitialize drops the subscription and the stored file. Events keep arriving after initialize
 * returns, until deinitialize runs or a later initialize replaces the subscription.
 */
package de.dallevan.egret.ble.wrapper

import android.util.Log
import de.dallevan.egret.ble.ReactEmitter
import de.dallevan.egret.ble.business.firmware.FirmwareFile
import de.dallevan.egret.ble.business.firmware.FirmwareUpdateState
import de.dallevan.egret.ble.business.firmware.Updater
import de.dallevan.egret.ble.utils.toReactRepresentation
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileNotFoundException

class OtaManager(private val reactEmitter: ReactEmitter, private val updater: Updater) : BaseWrapper(reactEmitter) {

    private var currentFirmwareFile: FirmwareFile? = null
    private var updateStateStreamDisposable: Disposable? = null

    @Throws(FileNotFoundException::class)
    suspend fun initialize(updateTarget: FirmwareFile.UpdateTarget, firmwareFilePath: String): Boolean {
        // check if file exists
        val fileExists = File(firmwareFilePath).exists()
        // A missing file only logs and returns false. Nothing is subscribed and no update starts, so no
        // ota_state_changed events follow.
        if (!fileExists) {
            Log.e(
                TAG,
                "Firmware file does not exist, target: $updateTarget, path: $firmwareFilePath"
            )
            return false
        } else {
            // The length is read only for the log message.
            val fileSize = File(firmwareFilePath).length()
            Log.d(
                TAG,
                "Firmware file exists, target: $updateTarget, path: $firmwareFilePath, size: $fileSize bytes"
            )
        }

        val firmwareFile = FirmwareFile(File(firmwareFilePath), updateTarget)
        // The listener is subscribed before startUpdate so that states emitted once the update
        // begins reach it. A listener of an earlier initialize is dropped first.
        updateStateStreamDisposable?.dispose()
        // distinctUntilChanged drops repeated identical states, so consecutive events always carry
        // different states.
        updateStateStreamDisposable = updater.firmwareUpdateStateStream
            .distinctUntilChanged()
            .subscribe {
                Log.d(TAG, "Firmware update state: $it")
                emitOtaStateChanged(it)
            }

        currentFirmwareFile = firmwareFile
        updater.startUpdate(firmwareFile)
        return true
    }

    fun deinitialize() {
        // The handle is only disposed, not cleared. A later initialize disposes it again before
        // replacing it, which Rx treats as a no-op.
        updateStateStreamDisposable?.dispose()
        currentFirmwareFile = null
    }

    fun startUpdate() {

    }

    fun stopUpdate() {

    }

    private fun emitOtaStateChanged(state: FirmwareUpdateState) {
        // This emits through reactEmitter directly and nests the converted state under the key
        // "event".
        reactEmitter.emit(
            "ota_state_changed",
            mapOf("event" to state.toReactRepresentation())
        )
    }

    /**
     * This name must match the one emitted in emitOtaStateChanged.
     */
    override fun getSupportedEvents(): Array<String> {
        return arrayOf("ota_state_changed")
    }

    companion object {
        private const val TAG = "OtaManager"
    }
}
