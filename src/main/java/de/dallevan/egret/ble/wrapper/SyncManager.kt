/*
 * Connects the app's BLE scooter layer to the React side by turning BLE adapter state, the
 * selected-scooter stream and per-connection notifications into named events. On a standard
 * connection it subscribes to battery and odometer notifications, writes activation and the serial
 * number, then reads settings, status, revisions and battery and odometer values in sequence into
 * a copied Scooter, which it stores and emits. For an Ey connection it hands the reading to
 * EyDataRequester and receives the results through the listener callbacks. Subscriptions are kept
 * as Disposable fields so disableSync and onDisconnected can cancel them.
 */
package de.dallevan.egret.ble.wrapper

import android.util.Log
import com.polidea.rxandroidble2.RxBleClient
import de.dallevan.egret.ble.ReactEmitter
import de.dallevan.egret.ble.ReactLogger
import de.dallevan.egret.ble.business.communication.battery.getBatteryFirmwareRevision
import de.dallevan.egret.ble.business.communication.battery.getBatteryInformation
import de.dallevan.egret.ble.business.communication.battery.getBatteryLevelVendor
import de.dallevan.egret.ble.business.communication.battery.notifyBatteryLevelVendor
import de.dallevan.egret.ble.business.communication.device.getFirmwareRevision
import de.dallevan.egret.ble.business.communication.device.getHardwareRevision
import de.dallevan.egret.ble.business.communication.device.getModel
import de.dallevan.egret.ble.business.communication.device.getSoftwareRevision
import de.dallevan.egret.ble.business.communication.operation.OdoStatus
import de.dallevan.egret.ble.business.communication.operation.getOperationOdo
import de.dallevan.egret.ble.business.communication.operation.getOperationStatus
import de.dallevan.egret.ble.business.communication.operation.notifyOperationOdo
import de.dallevan.egret.ble.business.communication.scooter.getBluetoothChipSoftwareRevision
import de.dallevan.egret.ble.business.communication.scooter.getBluetoothChipType
import de.dallevan.egret.ble.business.communication.settings.getSettingsStatus
import de.dallevan.egret.ble.business.communication.settings.setActivation
import de.dallevan.egret.ble.business.communication.settings.setSerialNumber
import de.dallevan.egret.ble.business.scooter.Scooter
import de.dallevan.egret.ble.business.scooter.ScooterRepository
import de.dallevan.egret.ble.core.connector.Connection
import de.dallevan.egret.ble.core.utils.subscribeForever
import de.dallevan.egret.ble.ey.connector.EyConnection
import de.dallevan.egret.ble.ey.connector.EyDataRequester
import de.dallevan.egret.ble.ey.connector.EyDataRequesterListener
import de.dallevan.egret.ble.utils.fetchWithRetries
import de.dallevan.egret.ble.utils.toReactRepresentation
import de.dallevan.egret.ble.utils.toScooter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Optional
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Implements EyDataRequesterListener so the Ey requester can report results back through
 * onReadEyScooterData and onReadEyOdo.
 */
class SyncManager(
    reactEmitter: ReactEmitter,
    private val scooterRepo: ScooterRepository,
    private val eyDataRequester: EyDataRequester,
    private val reactLogger: ReactLogger,
    private val bleClient: RxBleClient
) : BaseWrapper(reactEmitter), EyDataRequesterListener {

    companion object {
        private val TAG = "SyncManager"
        /**
         * Used only by the three fetchWithRetries calls in updateDigitalTwin, which wait four
         * seconds between attempts, up to MAX_RETRIES.
         */
        private val RETRY_DELAY = 4.toDuration(DurationUnit.SECONDS)
        private const val MAX_RETRIES = 5
    }

    private var scooterSyncDisposable: Disposable? = null
    private var batterySyncDisposable: Disposable? = null
    private var connectionSyncDisposable: Disposable? = null
    /**
     * Starts at -1 so the first real reading differs and is emitted. It is not reset on
     * disconnect, so reconnecting at the same percentage emits nothing until the level changes.
     */
    private var previousBatteryLevel = -1
    private var scooterOdoSyncDisposable: Disposable? = null
    /**
     * Makes sure only the first Ey odometer value per connection is emitted. onConnectedEy and
     * onDisconnected reset it.
     */
    private var eyOdoEmittedForConnection = false

    /**
     * Reads the client's state on every access rather than caching it.
     */
    val bleState: RxBleClient.State
        get() {
            return bleClient.state
        }

    /**
     * No Disposable is kept for this subscription, so neither disableSync nor onDisconnected stops
     * BLE state events.
     */
    init {
        bleClient.observeStateChanges()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeForever {
                reactEmitter.emit(
                    "sync_ble_state_changed",
                    mapOf(Pair("state", it.toReactRepresentation()))
                )
            }
    }

    fun getCurrentScooter(): Map<String, Any?>? {
        return scooterRepo.selectedScooter?.toReactRepresentation()
    }

    /**
     * A null map passes null straight to selectScooter.
     */
    fun setCurrentScooter(value: Map<String, Any>?) {
        logLog("Selecting new scooter " + value);
        scooterRepo.selectScooter(value?.toScooter())
    }

    /**
     * Selected-scooter updates are handled on the main thread by onSelectedScooterUpdated. An
     * error is only logged, and it ends the subscription.
     */
    fun enableSync() {
        scooterSyncDisposable = scooterRepo.selectedScooterStream
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { scooter -> onSelectedScooterUpdated(scooter) },
                { logLog("Error in scooter stream: $it") }
            )
    }

    /**
     * Nulling after disposing makes repeated calls harmless. The odometer subscription is not
     * touched here and is cleared only by onDisconnected.
     */
    fun disableSync() {
        batterySyncDisposable?.dispose()
        scooterSyncDisposable?.dispose()
        connectionSyncDisposable?.dispose()
        batterySyncDisposable = null
        scooterSyncDisposable = null
        connectionSyncDisposable = null
    }

    /**
     * The listeners are attached before the scooter check, so notifications still flow when no
     * scooter is selected. Any exception skips the remaining steps and is only logged to logcat.
     * The returned Job lets the caller wait for or cancel the whole sequence.
     */
    fun onConnected(connection: Connection): Job = coroutineScope.launch {
        try {
            attachBatteryListener(connection)
            attachOdoListener(connection)
            // Activation and the serial number are written before any reads, and the digital-twin
            // reads then run in order on the same connection.
            val scooter = scooterRepo.selectedScooter ?: throw IllegalStateException("No scooter selected")
            connection.setActivation(true)
            connection.setSerialNumber(scooter.serialNumber)
            updateDigitalTwin(connection, scooter)
        } catch (e: Exception) {
            ignoreError(e)
        }
    }

    /**
     * Runs synchronously, unlike onConnected. The flag is reset before the hand-off so that the
     * first odometer value from this connection gets emitted.
     */
    fun onConnectedEy(eyConnection: EyConnection) {
        try {
            val scooter = scooterRepo.selectedScooter ?: throw IllegalStateException("No scooter selected")
            eyOdoEmittedForConnection = false
            initEyDigitalTwinUpdate(eyConnection, scooter)
        } catch (e: Exception) {
            ignoreError(e)
        }
    }

    /**
     * Cancels the connection-bound subscriptions but keeps the selected-scooter subscription
     * alive, then tells eyDataRequester about the disconnect.
     */
    fun onDisconnected() {
        batterySyncDisposable?.dispose()
        connectionSyncDisposable?.dispose()
        scooterOdoSyncDisposable?.dispose()
        batterySyncDisposable = null
        connectionSyncDisposable = null
        scooterOdoSyncDisposable = null
        eyOdoEmittedForConnection = false
        eyDataRequester.onDisconnected()
    }

    private fun attachBatteryListener(connection: Connection) {
        batterySyncDisposable = connection.notifyBatteryLevelVendor()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onBatteryLevelChanged(it) },
                { ignoreError(it) }
            )
    }

    private fun attachOdoListener(connection: Connection) {
        scooterOdoSyncDisposable = connection.notifyOperationOdo()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onOdoChanged(it) },
                { ignoreError(it) }
            )
    }

    /**
     * Only changes are emitted. For example, readings of 80, 80, 79 emit 80 and then 79.
     */
    internal fun onBatteryLevelChanged(percentage: Int) {
        if (previousBatteryLevel == percentage) {
            return
        }
        previousBatteryLevel = percentage
        emitState("sync_battery_charge_changed", data = mapOf("percentage" to percentage))
    }

    internal fun onOdoChanged(odo: OdoStatus) {
        emitState("odo_status_changed", data = mapOf("status" to odo.toReactRepresentation()))
    }

    /**
     * An empty Optional is still emitted, with "scooter" mapped to null, so the React side can
     * clear its selection.
     */
    internal fun onSelectedScooterUpdated(scooter: Optional<Scooter>) {
        if (scooter.isPresent) {
            emitState(
                "sync_scooter_changed",
                data = mapOf("scooter" to scooter.get().toReactRepresentation())
            )
        } else {
            emitState("sync_scooter_changed", data = mapOf("scooter" to null))
        }
    }

    /**
     * Each read goes through fetchOrIgnore, so a failed read yields null, leaves that field as it
     * was on the passed scooter, and lets the later reads continue. For example, if only getModel
     * throws, the stored model stays unchanged while every other field is refreshed.
     */
    private suspend fun updateDigitalTwin(connection: Connection, scooter: Scooter) {
        var updatedScooter = scooter
        val settings = fetchOrIgnore { connection.getSettingsStatus() }
        if (settings != null) {
            // The speed limit is converted with toKmH, and the unit is stored by its enum name.
            updatedScooter = updatedScooter.copy(
                speedLimit = settings.speedLimit.toKmH(),
                speedUnit = settings.speedUnit.name,
            )
        }
        val operationStatus = fetchOrIgnore { connection.getOperationStatus() }
        if (operationStatus != null) {
            // lastDrivingMode stores the enum ordinal, so reordering that enum changes the stored
            // numbers.
            updatedScooter = updatedScooter.copy(
                rangeEco = operationStatus.ecoModeRange.toInt(),
                rangeTour = operationStatus.tourModeRange.toInt(),
                rangeSport = operationStatus.sportModeRange.toInt(),
                lastDrivingMode = operationStatus.drivingMode.ordinal
            )
        }
        val model = fetchOrIgnore { connection.getModel() }
        if (model != null) {
            updatedScooter = updatedScooter.copy(model = model)
        }
        val softwareRevision = fetchOrIgnore { connection.getSoftwareRevision() }
        if (softwareRevision != null) {
            updatedScooter = updatedScooter.copy(software = softwareRevision.toString())
        }
        val firmwareRevision = fetchOrIgnore { connection.getFirmwareRevision() }
        if (firmwareRevision != null) {
            updatedScooter = updatedScooter.copy(firmware = firmwareRevision.toString())
        }
        val hardwareRevision = fetchOrIgnore { connection.getHardwareRevision() }
        if (hardwareRevision != null) {
            updatedScooter = updatedScooter.copy(hardware = hardwareRevision.toString())
        }
        val batteryFirmwareRevision = fetchOrIgnore { connection.getBatteryFirmwareRevision() }
        if (batteryFirmwareRevision != null) {
            updatedScooter =
                updatedScooter.copy(batteryFirmware = batteryFirmwareRevision.toString())
        }
        val bluetoothChipType = fetchOrIgnore { connection.getBluetoothChipType() }
        if (bluetoothChipType != null) {
            updatedScooter =
                updatedScooter.copy(bluetoothChipType = bluetoothChipType)
        }
        val chipSoftwareRevision = fetchOrIgnore { connection.getBluetoothChipSoftwareRevision() }
        if (chipSoftwareRevision != null) {
            updatedScooter =
                updatedScooter.copy(bluetoothChipVersion = chipSoftwareRevision.toString())
        }
        // A result of null, -1 or 0 counts as missing and triggers another attempt. The check
        // below only skips null, so whatever non-null value fetchWithRetries returns is stored.
        val batteryLevel = fetchWithRetries(
            block = { fetchOrIgnore { connection.getBatteryLevelVendor() } },
            isEmpty = { it == null || it == -1 || it == 0 },
            maxRetries = MAX_RETRIES,
            delayBeforeRetry = RETRY_DELAY,
            onRetry = { logLog("Failed to fetch battery level, retrying $it") })
        if (batteryLevel != null) {
            updatedScooter = updatedScooter.copy(batteryLevel = batteryLevel)
        }
        // Here an empty battery information object also counts as missing, and the same retry
        // limits apply.
        val batteryInformation = fetchWithRetries(
            block = { fetchOrIgnore { connection.getBatteryInformation() } },
            isEmpty = { it == null || it.isEmpty() },
            maxRetries = MAX_RETRIES,
            delayBeforeRetry = RETRY_DELAY,
            onRetry = { logLog("Failed to fetch battery information, retrying $it") })
        if (batteryInformation != null) {
            updatedScooter =
                updatedScooter.copy(
                    batteryCycles = batteryInformation.chargeCycles,
                    batteryFullChargeCapacity = batteryInformation.fullChargeCapacity
                )
        }
        // The odometer fields are copied into the hektometer properties, trip distance included.
        val odoStatus = fetchWithRetries(
            block = { fetchOrIgnore { connection.getOperationOdo() } },
            isEmpty = { it == null || it.isEmpty() },
            maxRetries = MAX_RETRIES,
            delayBeforeRetry = RETRY_DELAY,
            onRetry = { logLog("Failed to fetch odo status, retrying $it") })
        if (odoStatus != null) {
            updatedScooter =
                updatedScooter.copy(
                    hektometers = odoStatus.total,
                    hektometersEco = odoStatus.totalEco,
                    hektometersTour = odoStatus.totalTour,
                    hektometersSport = odoStatus.totalSport,
                    hektometersTrip = odoStatus.tripHectoMeters
                )
        }
        // The scooter is stored before it is emitted, so the React side receives what the
        // repository now holds.
        scooterRepo.updateScooter(updatedScooter)
        logLog("Updated scooter after connection: $updatedScooter")
        emitState("sync_digital_twin", mapOf("scooter" to updatedScooter.toReactRepresentation()))
    }

    /**
     * The listener is registered before onConnected so that callbacks triggered during the
     * requester's connection handling reach this object.
     */
    private fun initEyDigitalTwinUpdate(connection: EyConnection, scooter: Scooter) {
        eyDataRequester.setListener(this)
        eyDataRequester.onConnected(connection, scooter)
    }

    /**
     * Replaces the stored scooter with the requester's object as a whole, and emits the same event
     * as the standard path.
     */
    override fun onReadEyScooterData(scooter: Scooter) {
        scooterRepo.updateScooter(scooter)
        logLog("Updated scooter after Ey connection: $scooter")
        emitState("sync_digital_twin", mapOf("scooter" to scooter.toReactRepresentation()))
    }

    /**
     * Only the total mileage is known here, so the trip and per-mode distances are sent as 0.
     * Later values on the same connection are dropped until the flag is reset.
     */
    override fun onReadEyOdo(totalMileageKm: Float) {
        if (eyOdoEmittedForConnection) {
            return
        }
        eyOdoEmittedForConnection = true
        emitState(
            "odo_status_changed",
            data = mapOf(
                "status" to mapOf(
                    "tripKilometres" to 0,
                    "totalKilometres" to totalMileageKm,
                    "totalEcoModeKilometres" to 0,
                    "totalTourModeKilometres" to 0,
                    "totalSportModeKilometres" to 0
                )
            )
        )
    }

    /**
     * The message may be null, in which case "error" maps to null.
     */
    private fun onError(error: Throwable) {
        emitState("sync_error", mapOf("error" to error.message))
    }

    /**
     * Turns any Exception from the block into null after logging it, so each read in
     * updateDigitalTwin fails on its own without aborting the rest.
     */
    private suspend fun <T> fetchOrIgnore(block: suspend () -> T?): T? {
        return try {
            block()
        } catch (e: Exception) {
            ignoreError(e)
            null
        }
    }

    /**
     * Logs to Android logcat rather than through reactLogger. The Int returned by Log.e is
     * discarded by every caller.
     */
    private fun ignoreError(e: Throwable): Int {
        return Log.e(TAG, e.message, e)
    }

    /**
     * Routes messages through reactLogger under this class's tag, unlike ignoreError.
     */
    private fun logLog(message: String) {
        reactLogger.log(TAG, message)
    }

    /**
     * Every event name emitted in this class appears here, along with "log_log".
     */
    override fun getSupportedEvents(): Array<String> =
        arrayOf(
            "odo_status_changed",
            "sync_digital_twin",
            "sync_scooter_changed",
            "sync_battery_charge_changed",
            "sync_ble_state_changed",
            "sync_error",
            "log_log"
        )
}
