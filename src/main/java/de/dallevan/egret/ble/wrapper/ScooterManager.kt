/*
 * ScooterManager connects a React bridge to the BLE scooter layer. Calls from React are forwarded
 * to feature wrappers and managers resolved through Koin, and the connector's state and errors are
 * turned into React events. When the class is built, it subscribes to the AutoConnector's state
 * stream and emits every state as "connection_state_changed". On CONNECTED it passes the current
 * base connection, by its type, to the EY or the non-EY handlers. Any other state detaches the
 * settings, operation, sync and EY handlers. Connector and pairing errors are sent as
 * "connection_error" with the numeric codes 1 to 3, and the OTA start methods report a bad target
 * as false.
 */
package de.dallevan.egret.ble.wrapper

import android.util.Log

import com.polidea.rxandroidble2.RxBleClient

import de.dallevan.egret.ble.ReactEmitter
import de.dallevan.egret.ble.ReactLogger
import de.dallevan.egret.ble.core.connector.AutoConnector
import de.dallevan.egret.ble.core.connector.BaseConnection
import de.dallevan.egret.ble.core.connector.Connection
import de.dallevan.egret.ble.core.connector.ConnectionException
import de.dallevan.egret.ble.core.connector.ConnectionState
import de.dallevan.egret.ble.core.device.DeviceType
import de.dallevan.egret.ble.core.pairing.PairingException
import de.dallevan.egret.ble.core.utils.subscribeForever
import de.dallevan.egret.ble.ey.connector.EyConnection
import de.dallevan.egret.ble.utils.toReactRepresentation
import de.dallevan.egret.ble.utils.toSpeedLimit
import de.dallevan.egret.ble.utils.toUpdateTarget
import de.dallevan.egret.ble.utils.toUpdateTargetEy
import de.dallevan.egret.ble.utils.toUpdateTargetUnit

import io.reactivex.disposables.Disposable

import java.io.FileNotFoundException

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.java.KoinJavaComponent

class ScooterManager {

    companion object {
        private val TAG = "ScooterManager"
    }

    /**
     * Koin's inject is lazy: each dependency resolves on its first use.
     */
    private val reactEmitter by KoinJavaComponent.inject<ReactEmitter>(ReactEmitter::class.java)

    // Manager for pairing process to a scooter
    private val pairingManager by KoinJavaComponent.inject<PairingManager>(PairingManager::class.java)

    // Settings and operation of a scooter
    private val settingsWrapper by KoinJavaComponent.inject<SettingsWrapper>(SettingsWrapper::class.java)
    private val operationWrapper by KoinJavaComponent.inject<OperationWrapper>(OperationWrapper::class.java)

    // Get info of a scooter
    private val infoWrapper by KoinJavaComponent.inject<InfoWrapper>(InfoWrapper::class.java)

    // Manager for synchronisation of scooter data
    private val syncManager by KoinJavaComponent.inject<SyncManager>(SyncManager::class.java)

    // Manager for connecting to a paired scooter
    private val connectWrapper by KoinJavaComponent.inject<ConnectWrapper>(ConnectWrapper::class.java)

    // Manager for precondition checks
    private val preconditionWrapper by KoinJavaComponent.inject<PreconditionWrapper>(PreconditionWrapper::class.java)

    // Manager for OTA
    private val otaManager by KoinJavaComponent.inject<OtaManager>(OtaManager::class.java)

    // Manager for EY models
    private val eyManager by KoinJavaComponent.inject<EyManager>(EyManager::class.java)

    // Manager for H810X Models
    private val h810xManager by KoinJavaComponent.inject<H810xManager>(H810xManager::class.java)

    /**
     * Supplies the connection state stream, the error stream and the current base connection.
     * Because init subscribes to it, this lazy dependency resolves while the class is being built.
     */
    private val connector by KoinJavaComponent.inject<AutoConnector>(AutoConnector::class.java)

    /**
     * All logging here goes through this logger, except the OTA initialisation errors, which go to
     * android.util.Log.
     */
    internal val reactLogger by KoinJavaComponent.inject<ReactLogger>(ReactLogger::class.java)

    /**
     * Parent of the MTU coroutines launched in onNonEyConnected. A plain Job is cancelled, along
     * with its other children, when a child fails with an uncaught exception, so the try/catch in
     * that coroutine keeps this scope usable.
     */
    private val job: CompletableJob = Job()
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)
    /**
     * Holds the subscription made in init. It is assigned only there.
     */
    private var connectStatusDisposable: Disposable? = null

    /**
     * This is a getter, so the array is rebuilt on every access, and each access resolves every
     * injected dependency it lists. distinct keeps only the first occurrence of a name that
     * several sources declare, so "connection_error" appears once even if a wrapper also lists it.
     */
    val supportedEvents: Array<String> get() = (pairingManager.getSupportedEvents() +
            settingsWrapper.getSupportedEvents() +
            infoWrapper.getSupportedEvents() +
            syncManager.getSupportedEvents() +
            connectWrapper.getSupportedEvents() +
            operationWrapper.getSupportedEvents() +
            preconditionWrapper.getSupportedEvents() +
            otaManager.getSupportedEvents() +
            eyManager.getSupportedEvents() +
            h810xManager.getSupportedEvents() +
            arrayOf("connection_state_changed", "connection_error")).distinct().toTypedArray()

    init {
        // distinctUntilChanged drops only consecutive repeats. CONNECTED, CONNECTED attaches the
        // handlers once, but CONNECTED, DISCONNECTED, CONNECTED passes all three states and
        // attaches them again.
        val connectionStateObservable = connector.getConnectionStateStream().distinctUntilChanged()

        // In RxJava an onError ends the subscription. After this handler logs, no further state
        // changes reach onConnectionStateChanged.
        connectStatusDisposable = connectionStateObservable.subscribe(::onConnectionStateChanged) { e ->
            reactLogger.log(TAG, "Error in connection state stream: $e")
        }


        // Only errors whose cause is a PairingException become event code 1. Every other connector
        // error is dropped here without a log.
        connector.getError().subscribeForever {
            if (it.cause is PairingException)  {
                reactLogger.log(TAG, "Connection error, no pairing: ${it.message}")
                reactEmitter.emit("connection_error", mapOf("error" to 1))
            }
        }

        // PairingException maps to code 2 and ConnectionException to code 3. Errors of any other
        // type are ignored.
        pairingManager.error.subscribeForever {

            if (it is PairingException) {
                reactLogger.log(TAG, "Pairing error: ${it.message}")
                reactEmitter.emit("connection_error", mapOf("error" to 2))
            }

            if (it is ConnectionException) {
                reactLogger.log(TAG, "Connection error: ${it.message}")
                reactEmitter.emit("connection_error", mapOf("error" to 3))
            }

        }
    }

    /**
     * The state is always emitted before any handler runs. Every state other than CONNECTED,
     * including intermediate ones, detaches the handlers. On CONNECTED with a null base
     * connection, the event still goes out but nothing is attached.
     */
    internal fun onConnectionStateChanged(state: ConnectionState) {

        reactEmitter.emit("connection_state_changed", mapOf("state" to state.toReactRepresentation()))

        if (state == ConnectionState.CONNECTED) {
            connector.getBaseConnection()?.let { connection ->
                onConnected(connection)
            }
        } else {
            onDisconnected()
        }
    }

    private fun onConnected(connection: BaseConnection) {

        reactLogger.log(TAG, "Connected to ${connection::class.java.simpleName}")

        // Connection is checked before EyConnection. A type that matches neither is only logged,
        // and no handler receives it.
        when (connection) {
            is Connection -> onNonEyConnected(connection)
            is EyConnection -> onEyConnected(connection)
            else -> reactLogger.log(TAG, "Unknown connection type: ${connection::class.java.simpleName}")
        }

    }

    /**
     * The EY path attaches only the EY manager and the EY entry of the sync manager. The settings
     * and operation wrappers stay detached.
     */
    private fun onEyConnected(connection: EyConnection) {
        eyManager.onConnected(connection)
        syncManager.onConnectedEy(connection)
    }


    private fun onNonEyConnected(connection: Connection) {

        settingsWrapper.onConnected(connection)
        operationWrapper.onConnected(connection)
        syncManager.onConnected(connection)


        // MTU negotiation runs on the IO scope without blocking. The wrappers above are already
        // attached and may talk to the scooter before it finishes. A failed request (e.g. the
        // link dropped) is logged as a failure.
        coroutineScope.launch {
            try {
                // requestMtu gives a nullable result. A non-null value is logged as the MTU that
                // was set, and null is logged as a failure.
                connection.requestMtu(247)?.let {
                    reactLogger.log(TAG, "MTU successfully set to $it")
                } ?: reactLogger.log(TAG, "Failed to set MTU")
            } catch (e: Exception) {
                reactLogger.log(TAG, "Failed to set MTU: $e")
            }
        }

    }

    /**
     * All four handlers are detached regardless of which kind of connection was attached. The
     * H810X manager and the info wrapper are not notified.
     */
    private fun onDisconnected() {
        settingsWrapper.onDisconnected()
        operationWrapper.onDisconnected()
        syncManager.onDisconnected()
        eyManager.onDisconnected()
    }

    fun getBleState(): RxBleClient.State {
        return syncManager.bleState
    }

    /**
     * A null identifier is passed through to the pairing manager unchanged.
     */
    fun startScan(scooterIdentifier: String? = null) {
        pairingManager.startScan(scooterIdentifier)
    }

    fun stopScan() {
        pairingManager.stopScan()
    }

    fun selectScooterForPairing(address: String) {
        pairingManager.selectScooter(address)
    }

    /**
     * knownSerial defaults to null and is forwarded as is, together with the device type.
     */
    fun pair(deviceType: DeviceType, knownSerial: String? = null) {
        pairingManager.startPairing(deviceType, knownSerial)
    }

    fun initializePairing() {
        pairingManager.initializePairing()
    }

    fun cancelPairing() {
        pairingManager.clearPairing()
    }

    fun connect() {
        connectWrapper.connect()
    }

    fun disconnect() {
        connectWrapper.disconnect()
    }

    /**
     * These setters return the wrapper's Job, so callers can join or cancel the write. The EY
     * setters further down return nothing.
     */
    fun setDisplayBrightness(brightness: Int): Job {
        return settingsWrapper.setDisplayBrightness(brightness)
    }

    fun setLanguage(language: Int): Job {
        return settingsWrapper.setLanguage(language)
    }

    fun setUnlockCodeRequired(unlockRequired: Boolean): Job {
        return settingsWrapper.setUnlockCodeRequired(unlockRequired)
    }

    fun setUnlockCodeDisplay(unlockCode: String): Job {
        return settingsWrapper.setUnlockCodeDisplay(unlockCode)
    }

    fun setSpeedLimit(speedLimit: Int): Job {
        // The raw Int is converted before hand-off; an unknown value becomes KM25.
        return settingsWrapper.setSpeedLimit(speedLimit.toSpeedLimit())
    }

    fun setSpeedUnit(speedUnit: Int): Job {
        return settingsWrapper.setSpeedUnit(speedUnit)
    }

    fun setAutomaticHeadlights(automaticHeadlights: Int): Job {
        return settingsWrapper.setAutomaticHeadlights(automaticHeadlights)
    }

    suspend fun getSettingsStatus(): Map<String, Any?>? {
        return settingsWrapper.getSettingsStatus()
    }

    fun setLocked(locked: Boolean): Job {
        return operationWrapper.setLocked(locked)
    }

    fun setLights(enabled: Boolean): Job {
        return operationWrapper.setLights(enabled)
    }

    fun setDrivingMode(drivingMode: Int): Job {
        return operationWrapper.setDrivingMode(drivingMode)
    }

    suspend fun getOperationStatus(): Map<String, Any?>? {
        return operationWrapper.getOperationStatus()
    }

    suspend fun getSerialNumber(): String? {
        return infoWrapper.getSerialNumber()
    }

    /**
     * An IllegalArgumentException from the target conversion or from initialize is logged and gives
     * false. FileNotFoundException is not caught and reaches the caller.
     */
    @Throws(FileNotFoundException::class)
    suspend fun initializeOta(otaTarget: Int, firmwareFilePath: String): Boolean {
        try {
            // The raw Int is converted first. A value the conversion rejects throws
            // IllegalArgumentException, and the catch below turns it into false before the OTA
            // manager is called.
            val target = otaTarget.toUpdateTarget()
            return otaManager.initialize(target, firmwareFilePath)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Error initializing OTA: $e")
            return false
        }
    }

    /**
     * False when the target is not supported; a missing file is reported as an ota_state_changed error.
     */
    fun initializeOtaEy(otaTarget: Int, firmwareFilePath: String): Boolean {
        try {
            // If the conversion throws, initializeOta is never reached. Once the EY manager's
            // initializeOta returns, the result is true whatever that call went on to do.
            val target = otaTarget.toUpdateTargetEy()
            eyManager.initializeOta(target, firmwareFilePath)
            return true
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Error initializing OTA: $e")
            return false
        }
    }

    fun cleanupOtaEy() {
        eyManager.cleanupOta()
    }

    fun initializeOtaUnit(otaTarget: Int, firmwareFilePath: String): Boolean {
        try {
            // toUpdateTargetUnit only validates the target, and its result is not passed on. An
            // invalid target is logged, nothing is started and the result is false.
            if(!otaTarget.toUpdateTargetUnit()) {
                Log.e(TAG, "Invalid OTA target for unit update: $otaTarget")
                return false
            }
            // Only the file path reaches the H810X manager. Which target was validated is not
            // passed on.
            h810xManager.initializeOta(firmwareFilePath)
            return true
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Error initializing OTA: $e")
            return false
        }
    }

    fun cleanupOtaUnit() {
        h810xManager.cleanupOta()
    }

    fun enableSync() {
        syncManager.enableSync()
    }

    fun disableSync() {
        syncManager.disableSync()
    }

    fun getCurrentScooter(): Map<String, Any?>? {
        return syncManager.getCurrentScooter()
    }

    /**
     * A null map is forwarded to the sync manager as is.
     */
    fun selectScooter(scooter: Map<String, Any>?) {
        syncManager.setCurrentScooter(scooter)
    }

    /**
     * The EY commands below return Unit and give the caller no Job or result. Any outcome has to
     * come back through the EY manager's own events.
     */
    fun setLockedEy(isLocked: Boolean) {
        eyManager.setLocked(isLocked)
    }

    fun setLightsEy(enabled: Boolean) {
        eyManager.setLights(enabled)
    }

    fun requestSerialEy(ord: Int) {
        eyManager.requestSerial(ord)
    }

    fun requestControllerVersionEy() {
        eyManager.requestControllerVersion()
    }

    fun requestMeterVersionEy() {
        eyManager.requestMeterVersion()
    }

    fun setDrivingModeEy(mode: Int) {
        eyManager.setDrivingMode(mode)
    }

    fun setSpeedUnitEy(unit: Int) {
        eyManager.setSpeedUnit(unit)
    }

    fun requestBatteryCapacityEy() {
        eyManager.requestBatteryCapacity()
    }

    fun requestTotalMileageEy() {
        eyManager.requestTotalMileage()
    }

    fun requestSingleMileageEy() {
        eyManager.requestSingleMileage()
    }

    fun enableXModeEy() {
        eyManager.enableXMode()
    }

    fun setXModeEy() {
        eyManager.setXMode()
    }
}
