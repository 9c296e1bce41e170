/*
 * Collects a fixed set of scooter readings after a connection opens and hands them to a listener
 * as an updated Scooter. A coroutine requests each DataToRead item in turn, retrying each one with
 * a timeout. Incoming bytes go through EyFunctionDecoder, whose callbacks store values in the
 * ReadData snapshot, mark the item fulfilled and complete its deferred, which wakes the waiting
 * coroutine. Items that never answer get default values, so every item ends up fulfilled. The
 * coroutine and the decoder callbacks share fulfilledDataRequests, dataReceivedSignals and
 * readData; onConnected starts a run and onDisconnected cancels it and resets everything.
 */
package de.dallevan.egret.ble.ey.connector

import android.util.Log
import de.dallevan.egret.ble.business.scooter.Scooter
import de.dallevan.egret.ble.ey.protocol.EyComponent
import de.dallevan.egret.ble.ey.protocol.EyFunctionDecoder
import de.dallevan.egret.ble.ey.protocol.EyMessageHandler
import de.dallevan.egret.ble.ey.protocol.ackConnected
import de.dallevan.egret.ble.ey.protocol.requestBatteryCycles
import de.dallevan.egret.ble.ey.protocol.requestBmsVersion
import de.dallevan.egret.ble.ey.protocol.requestControllerVersion
import de.dallevan.egret.ble.ey.protocol.requestMeterVersion
import de.dallevan.egret.ble.ey.protocol.requestTotalBatteryCapacity
import de.dallevan.egret.ble.ey.protocol.requestTotalMileage
import de.dallevan.egret.ble.ey.protocol.eyData.EyBasicData
import de.dallevan.egret.ble.ey.protocol.eyData.EyGearSwitchData
import de.dallevan.egret.ble.ey.protocol.eyData.EyMileageData
import de.dallevan.egret.ble.ey.protocol.eyData.EySerialData
import de.dallevan.egret.ble.ey.protocol.eyData.EyTotalMileageData
import de.dallevan.egret.ble.ey.protocol.eyData.EyVersionData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdateEndData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdatePacketResponseData
import de.dallevan.egret.ble.ey.protocol.eyData.update.EyUpdateReadinessData
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class EyDataRequester {
    private data class ReadData(val controllerFirmware: String?, val displayFirmware: String?, val bmsFirmware: String?,
                                val totalMileageKm: Float?, val batteryLevel: Int?, val speedUnit: String?,
                                val lastDrivingMode: Int?, val batteryFullChargeCapacity: Int?, val batteryCycles: Int?) {
        companion object {
            fun getEmpty(): ReadData {
                return ReadData(null, null, null, null, null, null, null, null, null)
            }
        }
    }

    /**
     * isFulfilled compares the fulfilled count with the number of entries here, so a new entry
     * must also be requested in startAcquiringData, or the set never becomes complete and the
     * listener is never notified.
     */
    enum class DataToRead {
        CONTROLLER_FIRMWARE,
        DISPLAY_FIRMWARE,
        BMS_FIRMWARE,
        TOTAL_MILEAGE,
        BASIC_DATA,
        TOTAL_BATTERY_CAPACITY,
        BATTERY_CYCLES
    }

    /**
     * An item is added either when its reply is decoded or after its retries run out, so it also
     * holds items that only got a default value.
     */
    private val fulfilledDataRequests: MutableSet<DataToRead> = ConcurrentHashMap.newKeySet()

    /**
     * With seven entries, this returns true only once all seven distinct items are in the set;
     * duplicate adds do not raise the count.
     */
    private fun isFulfilled(): Boolean {
        return this.fulfilledDataRequests.size == DataToRead.entries.size;
    }

    /**
     * Holds one deferred per item, created just before that item is requested; a callback
     * completes it only if it is already registered here.
     */
    val dataReceivedSignals = ConcurrentHashMap<DataToRead, CompletableDeferred<Boolean>>()

    private var connection: EyConnection? = null
    private var readData = ReadData.getEmpty()
    private var previousScooter: Scooter? = null
    /**
     * Held weakly, so this object does not keep the listener alive; once it has been collected,
     * get() returns null and notifications are skipped.
     */
    private var dataReadListener: WeakReference<EyDataRequesterListener>? = null

    /**
     * Decoded messages without a forwarding body are dropped. Both vendor info and BMS version
     * replies go to onReceivedVendorInfo, which picks the field by the reported component.
     */
    private val functionDecoder = EyFunctionDecoder(object : EyMessageHandler {
        override fun onVendorInfoReceived(vendorInfo: EyVersionData) {
            this@EyDataRequester.onReceivedVendorInfo(vendorInfo)
        }

        override fun onUpdateReadinessReceived(updateReadiness: EyUpdateReadinessData) {

        }

        override fun onUpdatePacketResponseReceived(updatePacketResponse: EyUpdatePacketResponseData) {

        }

        override fun onUpdateEndReceived(updateEndResponse: EyUpdateEndData) {

        }

        override fun onTotalMileageReceived(totalMileage: EyTotalMileageData) {
            this@EyDataRequester.onTotalMileageReceived(totalMileage)
        }

        override fun onSerialNumberReceived(serialData: EySerialData) {

        }

        override fun onBatteryTotalCapacityReceived(capacity: Int) {
            this@EyDataRequester.onTotalBatteryCapacityReceived(capacity)
        }

        override fun onBatteryRemainingCapacityReceived(capacity: Int) {

        }

        override fun onBatteryCyclesReceived(cycles: Int) {
            this@EyDataRequester.onBatteryCyclesReceived(cycles)
        }

        override fun onMileageReceived(mileage: EyMileageData) {

        }

        override fun onGearSwitchReceived(gearSwitchData: EyGearSwitchData) {

        }

        override fun onBmsVersionReceived(bmsVersion: EyVersionData) {
            this@EyDataRequester.onReceivedVendorInfo(bmsVersion)
        }

        override fun onBasicDataReceived(basicData: EyBasicData) {
            this@EyDataRequester.onBasicDataReceived(basicData)
        }
    })

    /**
     * Both are replaced in clear, because coroutines launched in a cancelled job's scope would be
     * cancelled immediately.
     */
    private var job: CompletableJob = Job()
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)

    /**
     * clear runs first, so any run from an earlier connection is cancelled before the new one
     * starts.
     */
    fun onConnected(eyConnection: EyConnection, scooter: Scooter) {
        this.clear()

        this.connection = eyConnection
        this.previousScooter = scooter

        this.startAcquiringData()
    }

    fun onDisconnected() {
        this.stopAcquiringData()
        this.clear()
    }

    /**
     * Once all items are fulfilled, bytes are dropped without decoding, so later messages such as
     * mileage updates no longer reach the listener.
     */
    fun ingestData(data: ByteArray) {
        if (this.isFulfilled()) {
            return
        }

        this.functionDecoder.decodeFunction(data)
    }

    private fun startAcquiringData() {
        // Waits 3000 ms, then requests items one at a time. In the worst case each item takes
        // three rounds of a 5000 ms timeout plus a 1000 ms pause, so 18 s per item and roughly 129
        // s in total for seven items.
        coroutineScope.launch {
            delay(3000)
            requestDataWithRetry(DataToRead.BASIC_DATA)
            requestDataWithRetry(DataToRead.CONTROLLER_FIRMWARE)
            requestDataWithRetry(DataToRead.DISPLAY_FIRMWARE)
            requestDataWithRetry(DataToRead.BMS_FIRMWARE)
            requestDataWithRetry(DataToRead.TOTAL_MILEAGE)
            requestDataWithRetry(DataToRead.TOTAL_BATTERY_CAPACITY)
            requestDataWithRetry(DataToRead.BATTERY_CYCLES)
            // The check avoids notifying with an incomplete set; normally every
            // requestDataWithRetry call has added its item by this point.
            if (this@EyDataRequester.isFulfilled()) {
                this@EyDataRequester.notifyListener()
            }
        }
    }

    private fun stopAcquiringData() {
        job.cancel()
    }

    private suspend fun requestDataWithRetry(dataToRead: DataToRead) {
        Log.d("EyDataRequester", "Requesting data: $dataToRead")

        // The deferred is registered before any request is sent, so a reply that arrives quickly
        // can still complete it. The same deferred is reused on every attempt.
        val deferred = CompletableDeferred<Boolean>()
        dataReceivedSignals[dataToRead] = deferred

        val maxRetries = 3
        var attempt = 0
        var dataReceived = false
        // The loop also checks the set, so an item already fulfilled, for example by an earlier
        // reply, sends no request.
        while (!fulfilledDataRequests.contains(dataToRead) && attempt < maxRetries) {
            // The connection is read into a local once per attempt. If it is null, no request is
            // sent, but the attempt still waits the full timeout.
            val connection = connection
            when (dataToRead) {
                DataToRead.BASIC_DATA -> connection?.ackConnected()
                DataToRead.CONTROLLER_FIRMWARE -> requestControllerVersion()
                DataToRead.DISPLAY_FIRMWARE -> connection?.requestMeterVersion()
                DataToRead.BMS_FIRMWARE -> connection?.requestBmsVersion()
                DataToRead.TOTAL_MILEAGE -> requestTotalMileage()
                DataToRead.TOTAL_BATTERY_CAPACITY -> requestBatteryCapacity()
                DataToRead.BATTERY_CYCLES -> requestBatteryCycles()
            }

            try {
                // The timeout bounds each attempt; a missing signal counts as not received.
                dataReceived = withTimeout(5000) {
                    dataReceivedSignals[dataToRead]?.await() ?: false
                }
            } catch (e: TimeoutCancellationException) {
                dataReceived = false
            }

            Log.d("EyDataRequester", "Data received: $dataReceived, for: $dataToRead")

            if (dataReceived) {
                break
            } else {
                attempt++
                delay(1000)
            }
        }

        // No answer after all attempts: fall back to default values
        if (!fulfilledDataRequests.contains(dataToRead)) {
            setDefaultValueForData(dataToRead)
            fulfilledDataRequests.add(dataToRead)
        }
    }

    /**
     * These wrappers send nothing when connection is null.
     */
    private suspend fun requestControllerVersion() {
        connection?.requestControllerVersion()
    }

    private suspend fun requestTotalMileage() {
        connection?.requestTotalMileage()
    }

    private suspend fun requestBatteryCapacity() {
        connection?.requestTotalBatteryCapacity()
    }

    private suspend fun requestBatteryCycles() {
        connection?.requestBatteryCycles()
    }

    /**
     * The fallbacks match those in notifyListener. Synchronizing with the callbacks keeps a copy
     * made here from overwriting a field set concurrently by a reply.
     */
    @Synchronized
    private fun setDefaultValueForData(dataToRead: DataToRead) {
        when (dataToRead) {
            // A single item fills three fields, because basic data carries battery level, unit and
            // driving mode together.
            DataToRead.BASIC_DATA -> {
                this.readData = this.readData.copy(batteryLevel = 80, speedUnit = "km", lastDrivingMode = 1)
            }
            DataToRead.CONTROLLER_FIRMWARE -> {
                this.readData = this.readData.copy(controllerFirmware = "0.0.1")
            }
            DataToRead.DISPLAY_FIRMWARE -> {
                this.readData = this.readData.copy(displayFirmware = "0.0.1")
            }
            DataToRead.BMS_FIRMWARE -> {
                this.readData = this.readData.copy(bmsFirmware = "0.0.1")
            }
            DataToRead.TOTAL_MILEAGE -> {
                this.readData = this.readData.copy(totalMileageKm = 0.0f)
            }
            DataToRead.TOTAL_BATTERY_CAPACITY -> {
                this.readData = this.readData.copy(batteryFullChargeCapacity = 0)
            }
            DataToRead.BATTERY_CYCLES -> {
                this.readData = this.readData.copy(batteryCycles = -1)
            }
        }
    }

    /**
     * Serves both vendor info and BMS version messages; the component decides which firmware field
     * and which item are updated.
     */
    @Synchronized
    private fun onReceivedVendorInfo(vendorInfo: EyVersionData) {
        Log.d("EyDataRequester", "Received vendor info: $vendorInfo")

        val component = vendorInfo.component
        val softwareVersion = vendorInfo.softwareVersion

        when (component) {
            EyComponent.CONTROLLER -> {
                this.readData = this.readData.copy(controllerFirmware = softwareVersion)
                this.fulfilledDataRequests.add(DataToRead.CONTROLLER_FIRMWARE)
                this.dataReceivedSignals[DataToRead.CONTROLLER_FIRMWARE]?.complete(true)
            }
            EyComponent.DISPLAY -> {
                this.readData = this.readData.copy(displayFirmware = softwareVersion)
                this.fulfilledDataRequests.add(DataToRead.DISPLAY_FIRMWARE)
                this.dataReceivedSignals[DataToRead.DISPLAY_FIRMWARE]?.complete(true)
            }
            EyComponent.BATTERY -> {
                this.readData = this.readData.copy(bmsFirmware = softwareVersion)
                this.fulfilledDataRequests.add(DataToRead.BMS_FIRMWARE)
                this.dataReceivedSignals[DataToRead.BMS_FIRMWARE]?.complete(true)
            }
            // Nothing is fulfilled or signalled here, so the waiting request keeps retrying until
            // it falls back to a default.
            EyComponent.UNKNOWN -> {
                Log.d("EyDataRequester", "Unknown component: $vendorInfo")
            }
        }
    }

    @Synchronized
    private fun onTotalMileageReceived(totalMileage: EyTotalMileageData) {
        Log.d("EyDataRequester", "Received total mileage: $totalMileage")

        this.readData = this.readData.copy(totalMileageKm = totalMileage.totalMileageKm)

        // The odometer is reported to the listener right away, before the full set is complete.
        this.dataReadListener?.get()?.onReadEyOdo(totalMileage.totalMileageKm)
        this.fulfilledDataRequests.add(DataToRead.TOTAL_MILEAGE)
        this.dataReceivedSignals[DataToRead.TOTAL_MILEAGE]?.complete(true)
    }

    @Synchronized
    private fun onTotalBatteryCapacityReceived(capacity: Int) {
        Log.d("EyDataRequester", "Received total battery capacity: $capacity")

        this.readData = this.readData.copy(batteryFullChargeCapacity = capacity)
        this.fulfilledDataRequests.add(DataToRead.TOTAL_BATTERY_CAPACITY)
        this.dataReceivedSignals[DataToRead.TOTAL_BATTERY_CAPACITY]?.complete(true)
    }

    @Synchronized
    private fun onBatteryCyclesReceived(cycles: Int) {
        Log.d("EyDataRequester", "Received battery cycles: $cycles")

        this.readData = this.readData.copy(batteryCycles = cycles)
        this.fulfilledDataRequests.add(DataToRead.BATTERY_CYCLES)
        this.dataReceivedSignals[DataToRead.BATTERY_CYCLES]?.complete(true)
    }

    @Synchronized
    private fun onBasicDataReceived(basicData: EyBasicData) {
        Log.d("EyDataRequester", "Received basic data: $basicData")

        val batteryLevel = basicData.powerPercentage
        val speedUnit = basicData.unit
        val lastDrivingMode = basicData.drivingMode

        // The unit's enum name is stored as a string, for comparison with the default "km".
        this.readData = this.readData.copy(batteryLevel = batteryLevel, speedUnit = speedUnit.name, lastDrivingMode = lastDrivingMode)
        this.fulfilledDataRequests.add(DataToRead.BASIC_DATA)
        this.dataReceivedSignals[DataToRead.BASIC_DATA]?.complete(true)
    }

    /**
     * The job is cancelled before the state is reset, so a running request loop stops first; a
     * fresh job and scope are then created for the next run.
     */
    private fun clear() {
        this.job.cancel()
        this.connection = null
        this.previousScooter = null
        this.readData = ReadData.getEmpty()
        this.fulfilledDataRequests.clear()
        this.dataReceivedSignals.clear()
        this.job = Job()
        this.coroutineScope = CoroutineScope(Dispatchers.IO + this.job)
    }

    /**
     * Returns without notifying if there is no listener or no scooter. Null fields fall back to
     * the same values that setDefaultValueForData uses.
     */
    private fun notifyListener() {
        val listener = this.dataReadListener?.get() ?: return
        val scooter = this.previousScooter ?: return

        val displayFirmware = this.readData.displayFirmware ?: "0.0.1"
        val controllerFirmware = this.readData.controllerFirmware ?: "0.0.1"
        val bmsFirmware = this.readData.bmsFirmware ?: "0.0.1"
        // Mileage is truncated before scaling: 123.7 km becomes 123, which is passed on as 1230
        // hektometers.
        val totalMileageKm = this.readData.totalMileageKm?.toInt() ?: 0
        val batteryLevel = this.readData.batteryLevel ?: 80
        val speedUnit = this.readData.speedUnit ?: "km"
        val lastDrivingMode = this.readData.lastDrivingMode ?: 1
        val batteryFullChargeCapacity = this.readData.batteryFullChargeCapacity ?: 0
        val batteryCycles = this.readData.batteryCycles ?: -1

        listener.onReadEyScooterData(
            scooter.copy(
                batteryLevel = batteryLevel,
                hektometers = totalMileageKm * 10,
                software = displayFirmware,
                firmware = controllerFirmware,
                batteryFirmware = bmsFirmware,
                speedUnit = speedUnit,
                lastDrivingMode = lastDrivingMode,
                batteryFullChargeCapacity = batteryFullChargeCapacity,
                batteryCycles = batteryCycles,
            )
        )
    }

    /**
     * Replaces any earlier listener; only a weak reference is kept.
     */
    fun setListener(listener: EyDataRequesterListener) {
        this.dataReadListener = WeakReference(listener)
    }

    fun removeListener() {
        this.dataReadListener = null
    }
}
