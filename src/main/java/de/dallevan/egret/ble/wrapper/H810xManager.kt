/*
 * Drives an H810x firmware update over BLE. A service object decides the steps and calls back
 * through an inline Sender, whose methods build packets and write them to the OTA TX
 * characteristic of the current connection, or log when there is none. Device replies arrive as
 * notifications on the RX characteristic, are parsed and fed back into the service. Each state the
 * service publishes is mapped to a 0–100 overall progress and emitted to React as
 * ota_state_changed. Call initializeOta to start and cleanupOta to stop.
 */
package de.dallevan.egret.ble.wrapper

import android.util.Log
import de.dallevan.egret.ble.ReactEmitter
import de.dallevan.egret.ble.business.firmware.FirmwareUpdateState
import de.dallevan.egret.ble.business.firmware.UpdateState
import de.dallevan.egret.ble.business.firmware.h810x.H810xOtaPackets
import de.dallevan.egret.ble.business.firmware.h810x.H810xOtaResponse
import de.dallevan.egret.ble.business.firmware.h810x.H810xOtaService
import de.dallevan.egret.ble.business.firmware.h810x.H810xOtaState
import de.dallevan.egret.ble.business.firmware.h810x.toH810xOtaResponse
import de.dallevan.egret.ble.core.connector.AutoConnector
import de.dallevan.egret.ble.core.connector.Connection
import de.dallevan.egret.ble.utils.toReactRepresentation
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.UUID

class H810xManager(
    reactEmitter: ReactEmitter,
    private val connector: AutoConnector
) : BaseWrapper(reactEmitter) {

    override fun getSupportedEvents(): Array<String> = arrayOf("ota_state_changed")

    /**
     * Both subscriptions are replaced on each initializeOta call and disposed in cleanupOta.
     */
    private var otaNotificationDisposable: Disposable? = null
    private var otaStateDisposable: Disposable? = null

    private val otaService = H810xOtaService(object : H810xOtaService.Sender {
        override suspend fun sendGetStorageBase() {
            getH810xConnection()?.writeH810xOta(H810xOtaPackets.storageBase)
                ?: Log.e(TAG, "H810x connection is null [get storage]")
        }

        override suspend fun sendErasePage(address: Int) {
            getH810xConnection()?.writeH810xOta(H810xOtaPackets.erasePage(address))
                ?: Log.e(TAG, "H810x connection is null [erase]")
        }

        override suspend fun sendWriteData(address: Int, chunk: ByteArray) {
            val packet = H810xOtaPackets.writeData(address, chunk)
            // A null packet means the chunk was too large for one packet; it is logged and
            // dropped, not split.
            if (packet != null) {
                getH810xConnection()?.writeH810xOta(packet)
                    ?: Log.e(TAG, "H810x connection is null [write]")
            } else {
                Log.e(TAG, "Failed to create write data packet: chunk size ${chunk.size} exceeds maximum allowed")
            }
        }

        override suspend fun sendFinalize(imageLength: Int, crc32: Int) {
            getH810xConnection()?.writeH810xOta(H810xOtaPackets.finalizeAndReboot(imageLength, crc32))
                ?: Log.e(TAG, "H810x connection is null [finalize]")
        }
    })

    /**
     * Read on every send, so each packet goes to whatever connection is current at that moment.
     */
    private fun getH810xConnection(): Connection? = connector.connection

    fun initializeOta(firmwareFilePath: String) {
        // Disposing first keeps a repeated start from leaving the previous run's subscriptions
        // active alongside the new ones.
        otaNotificationDisposable?.dispose()
        otaStateDisposable?.dispose()

        otaStateDisposable = otaService.stateStream.subscribe(this::emitOtaState)

        subscribeToOtaNotifications()

        otaService.start(firmwareFilePath)
    }

    fun cleanupOta() {
        otaNotificationDisposable?.dispose()
        otaStateDisposable?.dispose()
        otaService.cleanup()
    }

    private fun subscribeToOtaNotifications() {
        // If there is no connection at this moment, the disposable stays null and no device
        // replies reach the service.
        otaNotificationDisposable = getH810xConnection()?.notifyH810xOta()?.subscribe(
            this::onOtaNotification,
            { e -> Log.e(TAG, "Error in OTA notification stream", e) }
        )
    }

    private fun onOtaNotification(response: H810xOtaResponse) {
        otaService.onResponse(response)
    }

    private fun emitOtaState(state: H810xOtaState) {
        emitState(
            event = "ota_state_changed",
            data = mapOf("event" to toFirmwareUpdateState(state).toReactRepresentation())
        )
    }

    private fun toFirmwareUpdateState(state: H810xOtaState): FirmwareUpdateState = when (state) {
        is H810xOtaState.Progress -> {
            // Erasing fills 0–10 and writing fills 10–100 of overall progress; for example, write
            // progress 50 maps to 50*90/100+10 = 55.
            val overall = when (state.phase) {
                H810xOtaState.Phase.REQUEST_BASE -> 0
                H810xOtaState.Phase.ERASING -> mapRange(state.progress.toFloat(), 0f, 100f, 0f, 10f).toInt()
                H810xOtaState.Phase.WRITING -> mapRange(state.progress.toFloat(), 0f, 100f, 10f, 100f).toInt()
                H810xOtaState.Phase.FINALIZING -> 100
            }
            FirmwareUpdateState(state = UpdateState.UPDATING, progress = overall, error = null)
        }

        is H810xOtaState.Error -> FirmwareUpdateState(state = UpdateState.ERROR, progress = 0, error = state.message)
        H810xOtaState.Finished -> FirmwareUpdateState(state = UpdateState.FINISHED, progress = 100, error = null)
    }

    companion object {
        private const val TAG = "H810xManager"
        /**
         * Linear rescale from one range to another; values outside the input range are
         * extrapolated, not clamped.
         */
        private fun mapRange(x: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
            (x - inMin) * (outMax - outMin) / (inMax - inMin) + outMin
    }
}

/**
 * UUIDs of the OTA service and of the characteristics that are written (TX) and notified (RX).
 */
val H810X_OTA_SERVICE: UUID = UUID.fromString("02f00000-0000-0000-0000-00000000fe00")
val H810X_OTA_TX: UUID = UUID.fromString("02f00000-0000-0000-0000-00000000ff01")
val H810X_OTA_RX: UUID = UUID.fromString("02f00000-0000-0000-0000-00000000ff02")

/**
 * Writes the payload to the TX characteristic; the default is an empty payload.
 */
suspend fun Connection.writeH810xOta(payload: ByteArray = byteArrayOf()) {
    writeCharacteristic(H810X_OTA_TX, payload)
}

/**
 * Each RX notification is converted to an H810xOtaResponse.
 */
fun Connection.notifyH810xOta(): Observable<H810xOtaResponse> {
    return setupNotification(H810X_OTA_RX).map { it.toH810xOtaResponse() }
}
