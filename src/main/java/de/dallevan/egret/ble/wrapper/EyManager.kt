/*
 * Connects a notifying BLE device link to the React event layer and to a firmware update service.
 * On connect, the status notification stream feeds every frame to the data requester and the
 * function decoder. The decoder's handler turns each decoded message into a named React event, or
 * passes update replies to the update service. Commands and the update sender each look up the
 * current connection when they run and only log if it is absent. initializeOta stops basic-info
 * polling, subscribes to update states and then starts the update; cleanupOta tears that
 * subscription down again.
 */
package de.dallevan.egret.ble.wrapper

import android.util.Log

import de.dallevan.egret.ble.ReactEmitter
import de.dallevan.egret.ble.business.firmware.FirmwareUpdateState
import de.dallevan.egret.ble.core.connector.AutoConnector
import de.dallevan.egret.ble.core.utils.toHexString
import de.dallevan.egret.ble.ey.connector.EyConnection
import de.dallevan.egret.ble.ey.connector.EyDataRequester
import de.dallevan.egret.ble.ey.firmware.EyFirmwareFile.EyUpdateTarget
import de.dallevan.egret.ble.ey.firmware.EyUpdateService
import de.dallevan.egret.ble.ey.protocol.ackConnected
import de.dallevan.egret.ble.ey.protocol.enableXMode
import de.dallevan.egret.ble.ey.protocol.requestControllerVersion
import de.dallevan.egret.ble.ey.protocol.requestGearData
import de.dallevan.egret.ble.ey.protocol.requestMeterVersion
import de.dallevan.egret.ble.ey.protocol.requestRemainingBatteryCapacity
import de.dallevan.egret.ble.ey.protocol.requestSerial
import de.dallevan.egret.ble.ey.protocol.requestSingleMileage
import de.dallevan.egret.ble.ey.protocol.requestTotalBatteryCapacity
import de.dallevan.egret.ble.ey.protocol.requestTotalMileage
import de.dallevan.egret.ble.ey.protocol.sendUpdateEnd
import de.dallevan.egret.ble.ey.protocol.sendUpdatePacket
import de.dallevan.egret.ble.ey.protocol.sendUpdateRequest
import de.dallevan.egret.ble.ey.protocol.setDrivingMode
import de.dallevan.egret.ble.ey.protocol.setLights
import de.dallevan.egret.ble.ey.protocol.setLocked
import de.dallevan.egret.ble.ey.protocol.setSpeedUnit
import de.dallevan.egret.ble.ey.protocol.setXMode
import de.dallevan.egret.ble.ey.protocol.EyFunctionDecoder
import de.dallevan.egret.ble.ey.protocol.EyMessageHandler
import de.dallevan.egret.ble.ey.protocol.eyData.EyBasicData
import de.dallevan.egret.ble.ey.protocol.eyData.EyGearSwitchData
import de.dallevan.egret.ble.ey.protocol.eyData.EyMileageData
import de.dallevan.egret.ble.ey.protocol.eyData.EySerialData
import de.dallevan.egret.ble.ey.protocol.eyData.EyTotalMileageData
import de.dallevan.egret.ble.ey.protocol.eyData.EyVersionData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdateEndData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdatePacketResponseData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdateReadinessData
import de.dallevan.egret.ble.utils.toReactRepresentation
import de.dallevan.egret.ble.utils.toSpeedUnit

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds three subscriptions that onConnected, onDisconnected, initializeOta and cleanupOta create
 * and dispose. emitState and coroutineScope are not declared here and come through BaseWrapper,
 * which receives reactEmitter.
 */
class EyManager(
    reactEmitter: ReactEmitter,
    private val connector: AutoConnector,
    private val eyDataRequester: EyDataRequester,
) : BaseWrapper(reactEmitter) {
    /**
     * Forwards firmware update states to React; it is replaced on each initializeOta and disposed
     * in cleanupOta.
     */
    private var updateStateStreamDisposable: Disposable? = null

    /**
     * Live notification subscription; at most one is kept because setupNotify disposes the old one
     * before assigning a new one.
     */
    private var notifyDisposable: Disposable? = null
    /**
     * Disposed on disconnect, when OTA starts, and before a new interval is set up, but left
     * non-null; disposing an already disposed RxJava Disposable does nothing.
     */
    private var basicInfoIntervalDisposable: Disposable? = null

    /**
     * Each send fetches the connection at call time. If there is none, it logs and returns
     * normally, so the update service is not told that the request, chunk or end frame was never
     * written.
     */
    private val updateService = EyUpdateService(object : EyUpdateService.EyDataSender {
        override suspend fun sendUpdateRequest(updateTarget: EyUpdateTarget) {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [update request]")
                return
            }
            connection.sendUpdateRequest(updateTarget)
        }

        override suspend fun sendUpdateChunk(
            updateTarget: EyUpdateTarget,
            index: Int,
            chunk: ByteArray
        ) {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [update chunk]")
                return
            }
            connection.sendUpdatePacket(updateTarget, index, chunk)
        }

        override suspend fun sendEndUpdate(
            updateTarget: EyUpdateTarget,
            firmwareCrc32Checksum: Int
        ) {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [update end]")
                return
            }
            connection.sendUpdateEnd(updateTarget, firmwareCrc32Checksum)
        }
    })

    /**
     * Maps every decoded message either to a React event or to the update service. BMS version and
     * vendor info both emit "ey_vendor_info", so a listener cannot tell them apart by event name.
     */
    private val functionDecoder = EyFunctionDecoder(object : EyMessageHandler {
        override fun onBasicDataReceived(basicData: EyBasicData) {
            emitState("ey_basic_data", basicData.toReactRepresentation())
        }

        override fun onBmsVersionReceived(bmsVersion: EyVersionData) {
            emitState("ey_vendor_info", bmsVersion.toReactRepresentation())
        }

        override fun onVendorInfoReceived(vendorInfo: EyVersionData) {
            emitState("ey_vendor_info", vendorInfo.toReactRepresentation())
        }

        override fun onSerialNumberReceived(serialData: EySerialData) {
            emitState("ey_serial_number", serialData.toReactRepresentation())
        }

        override fun onBatteryRemainingCapacityReceived(capacity: Int) {
            emitState("ey_battery_remaining_capacity", mapOf("capacity" to capacity))
        }

        override fun onBatteryTotalCapacityReceived(capacity: Int) {
            emitState("ey_battery_total_capacity", mapOf("capacity" to capacity))
        }

        override fun onGearSwitchReceived(gearSwitchData: EyGearSwitchData) {
            emitState("ey_gear_switch", gearSwitchData.toReactRepresentation())
        }

        override fun onMileageReceived(mileage: EyMileageData) {
            emitState("ey_mileage", mileage.toReactRepresentation())
        }

        override fun onTotalMileageReceived(totalMileage: EyTotalMileageData) {
            emitState("ey_total_mileage", totalMileage.toReactRepresentation())
        }

        // The readiness, packet response and end replies are consumed by updateService, which
        // drives the OTA state stream that initializeOta forwards as "ota_state_changed".
        override fun onUpdateReadinessReceived(updateReadiness: EyUpdateReadinessData) {
            updateService.onReceivedReadiness(updateReadiness)
        }

        override fun onUpdatePacketResponseReceived(updatePacketResponse: EyUpdatePacketResponseData) {
            updateService.onReceivedProgress(updatePacketResponse)
        }

        override fun onUpdateEndReceived(updateEndResponse: EyUpdateEndData) {
            updateService.onReceivedUpdateEndData(updateEndResponse)
        }

        // Battery cycle counts are dropped, and getSupportedEvents has no event for them.
        override fun onBatteryCyclesReceived(cycles: Int) {
        }
    })

    /**
     * Called on every use rather than cached, so a command goes to whatever connection the
     * connector holds at that moment. The connection passed to onConnected is used only to build
     * the subscriptions.
     */
    private fun getEyConnection(): EyConnection? {
        return connector.getEyConnection()
    }

    private fun setupNotify(connection: EyConnection) {
        Log.i(TAG, "Setting up EY notify")
        // A repeated onConnected replaces the subscription, so each frame is decoded once.
        notifyDisposable?.dispose()
        // Subscribing happens on the io scheduler and results are delivered on the main thread, so
        // ingestData and decodeFunction run there. doOnSubscribe fires each time this chain is
        // subscribed, so every setupNotify sends a fresh ack and gear request. A stream error ends
        // the subscription, and it is only rebuilt on the next onConnected.
        notifyDisposable = connection.setupStatusNotification()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { ackConnectionAndRequestGearData() }
            .subscribe({ data ->
                eyDataRequester.ingestData(data)
                // Every frame reaches the requester first and then the decoder, whose handler
                // emits the React events.
                functionDecoder.decodeFunction(data)
            }, { error ->
                Log.e(TAG, "Ey notification failed: $error")
            })
    }

    private fun setupBasicInfoInterval(connection: EyConnection) {
        removeBasicInfoInterval()
        // The interval's own emissions are only logged as hex; the events sent to React come from
        // the notification path.
        basicInfoIntervalDisposable = connection.setupBasicDataInterval()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                Log.i(TAG, "Ey basic info interval: ${data.toHexString()}")
            }, { error ->
                Log.e(TAG, "Ey basic info interval failed: $error")
            })
    }

    private fun removeBasicInfoInterval() {
        basicInfoIntervalDisposable?.dispose()
    }

    /**
     * Notification is set up before the interval, so the ack and gear request are triggered first.
     */
    fun onConnected(connection: EyConnection) {
        setupNotify(connection)
        setupBasicInfoInterval(connection)
    }

    /**
     * The OTA state subscription is not touched here; only cleanupOta disposes it.
     */
    fun onDisconnected() {
        notifyDisposable?.dispose()
        removeBasicInfoInterval()
    }

    /**
     * Like the other commands, this returns at once and sends inside a coroutine. A missing
     * connection is only logged, and nothing is reported to React.
     */
    fun setLocked(isLocked: Boolean) {
        coroutineScope.launch {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [lock]")
                return@launch
            }
            connection.setLocked(isLocked)
        }
    }

    fun setLights(enabled: Boolean) {
        coroutineScope.launch {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [lights]")
                return@launch
            }
            connection.setLights(enabled)
        }
    }

    /**
     * The ord value is passed to the protocol call unchanged.
     */
    fun requestSerial(ord: Int) {
        coroutineScope.launch {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [serial]")
                return@launch
            }
            connection.requestSerial(ord)
        }
    }

    fun requestControllerVersion() {
        coroutineScope.launch {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [controller version]")
                return@launch
            }
            connection.requestControllerVersion()
        }
    }

    fun requestMeterVersion() {
        coroutineScope.launch {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [meter version]")
                return@launch
            }
            connection.requestMeterVersion()
        }
    }

    fun setDrivingMode(mode: Int) {
        coroutineScope.launch {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [driving mode]")
                return@launch
            }
            connection.setDrivingMode(mode)
        }
    }

    fun enableXMode() {
        coroutineScope.launch {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [x mode]")
                return@launch
            }
            connection.enableXMode()
        }
    }

    fun setXMode() {
        coroutineScope.launch {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [x mode]")
                return@launch
            }
            connection.setXMode()
        }
    }

    /**
     * The React side passes an Int, which toSpeedUnit converts before the frame is sent.
     */
    fun setSpeedUnit(unit: Int) {
        coroutineScope.launch {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [speed unit]")
                return@launch
            }
            connection.setSpeedUnit(unit.toSpeedUnit())
        }
    }

    fun requestBatteryCapacity() {
        coroutineScope.launch {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [battery capacity]")
                return@launch
            }
            // Total capacity is requested first, then remaining capacity one second later, so the
            // two requests go out in a fixed order with a gap between them.
            connection.requestTotalBatteryCapacity()
            delay(1000)
            // The connection may have changed or dropped during the delay
            getEyConnection()?.requestRemainingBatteryCapacity()
        }
    }

    fun requestTotalMileage() {
        coroutineScope.launch {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [total mileage]")
                return@launch
            }
            connection.requestTotalMileage()
        }
    }

    fun requestSingleMileage() {
        coroutineScope.launch {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [single mileage]")
                return@launch
            }
            connection.requestSingleMileage()
        }
    }

    /**
     * Runs from doOnSubscribe in setupNotify. The acknowledgement goes out first and the gear data
     * request follows 100 ms later.
     */
    private fun ackConnectionAndRequestGearData() {
        Log.i(TAG, "Ack connection and request gear data")
        coroutineScope.launch {
            val connection = getEyConnection()
            if (connection == null) {
                Log.e(TAG, "Ey connection is null [ack and gear query]")
                return@launch
            }
            connection.ackConnected()
            delay(100)
            // The connection may have changed or dropped during the delay
            getEyConnection()?.requestGearData()
        }
    }

    /**
     * Disposing the previous subscription first keeps repeated calls from forwarding each state
     * twice. distinctUntilChanged drops consecutive equal states, so a repeated state reaches
     * React once. No scheduler or error handler is given, so states are forwarded on the thread
     * the service emits them on.
     */
    fun initializeOta(updateTarget: EyUpdateTarget, firmwareFilePath: String) {
        Log.i(TAG, "Initialize OTA EY, target: $updateTarget, firmware: $firmwareFilePath")
        updateStateStreamDisposable?.dispose()
        updateStateStreamDisposable = updateService.firmwareUpdateStateStream
            .distinctUntilChanged()
            .subscribe { state ->
                Log.d(TAG, "Firmware update state: $state")
                emitOtaStateChanged(state)
            }
        // Basic-info polling stops for the update and is not restarted here; only a later
        // onConnected sets it up again.
        removeBasicInfoInterval()
        // The state stream is subscribed before the update starts, so states published from the
        // start of the update are forwarded.
        updateService.initializeUpdate(updateTarget, firmwareFilePath)
    }

    fun cleanupOta() {
        Log.i(TAG, "Cleanup OTA EY")
        // The subscription is disposed before the service cleans up, so any state emitted during
        // cleanup does not reach React.
        updateStateStreamDisposable?.dispose()
        updateService.cleanup()
    }

    private fun emitError(message: String) {
        emitState("ey_error", mapOf("message" to message))
    }

    private fun emitOtaStateChanged(state: FirmwareUpdateState) {
        // The converted state is nested under the "event" key rather than sent as the top-level
        // map.
        emitState("ota_state_changed", mapOf("event" to state.toReactRepresentation()))
    }

    companion object {
        private const val TAG = "EyManager"
    }

    /**
     * The names must match the strings passed to emitState above. "ey_error" is produced only
     * through emitError.
     */
    override fun getSupportedEvents() = arrayOf(
        "ey_basic_data",
        "ey_vendor_info",
        "ey_serial_number",
        "ey_battery_remaining_capacity",
        "ey_battery_total_capacity",
        "ey_gear_switch",
        "ey_mileage",
        "ey_total_mileage",
        "ota_state_changed",
        "ey_error",
    )
}
