/*
 * Bridges the device's operation state to React. After onConnected, status notifications from the
 * connection are deduplicated, moved to the Android main thread and emitted as
 * operation_status_changed, and stream errors are emitted as operation_error. onDisconnected
 * disposes that subscription. The lock, lights and driving-mode setters each launch a coroutine
 * that writes to the connector's current connection and does nothing when there is none.
 * getOperationStatus reads the status once and converts it to a React map, or returns null without
 * a connection.
 */
package de.dallevan.egret.ble.wrapper

import android.util.Log
import de.dallevan.egret.ble.ReactEmitter
import de.dallevan.egret.ble.business.communication.operation.OperationStatus
import de.dallevan.egret.ble.business.communication.operation.getOperationStatus
import de.dallevan.egret.ble.business.communication.operation.notifyOperationStatus
import de.dallevan.egret.ble.business.communication.operation.setDrivingMode
import de.dallevan.egret.ble.business.communication.operation.setLights
import de.dallevan.egret.ble.business.communication.operation.setLocked
import de.dallevan.egret.ble.core.connector.AutoConnector
import de.dallevan.egret.ble.core.connector.Connection
import de.dallevan.egret.ble.utils.toDrivingMode
import de.dallevan.egret.ble.utils.toReactRepresentation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class OperationWrapper(reactEmitter: ReactEmitter, private val connector: AutoConnector) :
    BaseWrapper(reactEmitter) {

    /**
     * Holds the one active status subscription. onConnected replaces it and onDisconnected
     * disposes it.
     */
    private var operationDisposable: Disposable? = null

    fun onConnected(connection: Connection): Job {

        // The subscription is created inside the launched coroutine, so it exists only once the
        // returned Job has run.
        return coroutineScope.launch {

            // reset
            if (operationDisposable != null) {
                // Dropping the previous subscription keeps a reconnect from leaving two listeners
                // that emit for different connections.
                operationDisposable?.dispose()
                operationDisposable = null
            }

            // listener
            operationDisposable = connection.notifyOperationStatus()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Because of distinctUntilChanged, a status received twice in a row is emitted
                    // only once.
                    emitNewDeviceOperationStatus(it)
                }, {
                    // An error ends the Rx stream, so after operation_error no more status events
                    // arrive until the next onConnected.
                    onError(it)
                })
        }
    }

    fun onDisconnected() {
        // The handle is disposed but not cleared. The next onConnected disposes it again, which Rx
        // treats as a no-op.
        operationDisposable?.dispose()
    }

    // region async setters

    fun setLocked(locked: Boolean): Job {
        return coroutineScope.launch {
            Log.d(TAG, "setLocked: $locked, connection is there: ${connector.connection != null}")
            // Without a connection, the safe call skips the write and the job completes normally,
            // so the caller gets no sign that nothing was sent.
            connector.connection?.setLocked(locked)
        }
    }

    fun setLights(enabled: Boolean): Job {
        return coroutineScope.launch {
            Log.d(TAG, "setLights: $enabled, connection is there: ${connector.connection != null}")
            connector.connection?.setLights(enabled)
        }
    }

    fun setDrivingMode(drivingMode: Int): Job {
        return coroutineScope.launch {
            Log.d(TAG, "setDrivingMode: $drivingMode, connection is there: ${connector.connection != null}")
            // toDrivingMode converts the integer received from React into the device's mode type
            // before the write.
            connector.connection?.setDrivingMode(drivingMode.toDrivingMode())
        }
    }

    // endregion

    // region async accessors

    suspend fun getOperationStatus(): Map<String, Any?>? {
        // The elvis returns null whenever the safe-call chain yields null, as it does when there
        // is no connection.
        val status =
            connector.connection?.getOperationStatus() ?: return null
        return status.toReactRepresentation()
    }

    // endregion

    private fun emitNewDeviceOperationStatus(status: OperationStatus) {
        emitState(
            "operation_status_changed", mapOf(
                "status" to status.toReactRepresentation()
            )
        )
    }

    private fun onError(error: Throwable) {
        // message can be null, and toString then produces the text "null" instead of leaving the
        // field out.
        emitState(
            "operation_error", mapOf(
                "error" to error.message.toString()
            )
        )
    }

    /**
     * These names must match the strings passed to emitState above.
     */
    override fun getSupportedEvents(): Array<String> {
        return arrayOf("operation_status_changed", "operation_error")
    }

    companion object {
        private const val TAG = "OperationWrapper"
    }
}
