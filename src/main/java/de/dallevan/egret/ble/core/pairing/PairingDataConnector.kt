/*
 * Opens a BLE connection to a scooter, reads one snapshot of its status, settings, battery and
 * version data, then closes the connection and publishes the result. connectAndRequestBasicData
 * subscribes to the RxAndroidBle connection, wraps it through ConnectionFactory and runs
 * readScooterData in a main-thread coroutine. Results go to basicDataStream as an Optional and
 * failures go to error as a ConnectionException. The private connectionStateStream moves through
 * IDLE, CONNECTING and CONNECTED, and stopConnection disposes the shared connectionDisposable
 * after a read, on failure and from clear.
 */
package de.dallevan.egret.ble.core.pairing

import android.util.Log
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.Timeout
import de.dallevan.egret.ble.ReactLogger
import de.dallevan.egret.ble.business.communication.battery.getBatteryLevelVendor
import de.dallevan.egret.ble.business.communication.device.getFirmwareRevision
import de.dallevan.egret.ble.business.communication.device.getHardwareRevision
import de.dallevan.egret.ble.business.communication.device.getSerialNumber
import de.dallevan.egret.ble.business.communication.operation.getOperationStatus
import de.dallevan.egret.ble.business.communication.scooter.getBluetoothChipSoftwareRevision
import de.dallevan.egret.ble.business.communication.scooter.getScooterIdentifier
import de.dallevan.egret.ble.business.communication.settings.getSettingsStatus
import de.dallevan.egret.ble.core.connector.Connection
import de.dallevan.egret.ble.core.connector.ConnectionException
import de.dallevan.egret.ble.core.connector.ConnectionFactory
import de.dallevan.egret.ble.core.connector.ConnectionState
import de.dallevan.egret.ble.core.device.DeviceType
import de.dallevan.egret.ble.utils.toReactRepresentation
import de.dallevan.egret.ble.wrapper.PairingManager.BasicScooterData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.Optional
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PairingDataConnector(
    private val bleClient: RxBleClient,
    private val reactLogger: ReactLogger
) {
    /**
     * Disposing this subscription is what closes the link, since RxAndroidBle keeps a connection
     * open only while establishConnection is subscribed.
     */
    private var connectionDisposable: Disposable? = null
    private val job = Job()
    /**
     * Reads run on the main dispatcher, so emissions to basicDataStream and error happen on the
     * main thread, like the Rx callbacks after observeOn.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + job)
    val error: PublishSubject<Throwable> = PublishSubject.create()
    /**
     * New subscribers get the last value, so a read result stays visible until clear emits
     * Optional.empty.
     */
    val basicDataStream: BehaviorSubject<Optional<BasicScooterData>> = BehaviorSubject.create()
    /**
     * Starts at IDLE and is only written inside this class.
     */
    private val connectionStateStream: BehaviorSubject<ConnectionState> =
        BehaviorSubject.createDefault(ConnectionState.IDLE)

    fun connectAndRequestBasicData(deviceAddress: String, deviceType: DeviceType) {
        val device = bleClient.getBleDevice(deviceAddress)
        reactLogger.log(TAG, "Connecting to $deviceAddress")
        // With autoConnect false this is a direct attempt bounded by a 2000 ms operation timeout,
        // and CONNECTING is emitted on subscription, before the link is up. doOnError only logs,
        // and the error handler in subscribe does the handling.
        val connectionObservable = device
            .establishConnection(false, Timeout(2000, TimeUnit.MILLISECONDS))
            .doOnSubscribe { connectionStateStream.onNext(ConnectionState.CONNECTING) }
            .doOnError { e -> Log.e(TAG, "Could not connect", e)
        reactLogger.log(TAG, "Could not connect to $deviceAddress, error: $e")}
            .observeOn(AndroidSchedulers.mainThread())
        connectionDisposable = connectionObservable
            .subscribe({ connection: RxBleConnection ->
                Log.i(TAG, "Connected ($deviceAddress)")
                reactLogger.log(TAG, "Connected to $deviceAddress")
                val baseConnection = ConnectionFactory.createConnection(
                    deviceType,
                    connection
                )
                // For a device type whose wrapper is not a Connection, the link is closed without
                // emitting to error, so subscribers only see the state return to IDLE.
                if (baseConnection is Connection) {
                    reactLogger.log(TAG, "Reading data from $deviceAddress")
                    // launch returns immediately, so CONNECTED is emitted before the data is read. A
                    // failed read stops the connection and goes to error, as a failed connect does.
                    coroutineScope.launch {
                        try {
                            val data = readScooterData(
                                connection = baseConnection
                            )
                            reactLogger.log(TAG, "Data read from $deviceAddress: $data")
                            basicDataStream.onNext(Optional.of(data))
                        } catch (e: Exception) {
                            // Closing first also moves the state to IDLE before the error is
                            // published.
                            stopConnection()
                            reactLogger.log(TAG, "Reading data failed from $deviceAddress, error: $e")
                            error.onNext(ConnectionException("Could not read data from $deviceAddress", e))
                        }
                    }
                    connectionStateStream.onNext(ConnectionState.CONNECTED)
                } else {
                    Log.e(TAG, "Connection failed")
                    stopConnection()
                }
            }, { e ->
                stopConnection()
                reactLogger.log(TAG, "Connection failed to $deviceAddress, error: $e")
                Log.e(TAG, "Connection failed", e)
                // The original throwable is kept as the cause, and stopConnection above has
                // already disposed the link and emitted IDLE.
                error.onNext(ConnectionException("Could not connect to $deviceAddress", e))
            })
    }

    /**
     * Empty is published before closing so listeners drop the old data first, and this also works
     * with no open connection because the disposable is null-checked.
     */
    fun clear() {
        basicDataStream.onNext(Optional.empty())
        stopConnection()
    }

    /**
     * The eight reads run one after another, each suspending until its value arrives, and an
     * exception from any of them ends the function before later reads and before the connection is
     * stopped here.
     */
    private suspend fun readScooterData(connection: Connection): BasicScooterData {
        val operationStatus = connection.getOperationStatus()
        val settingsStatus = connection.getSettingsStatus()
        val batteryLevel = connection.getBatteryLevelVendor()
        val scooterIdentifier = connection.getScooterIdentifier()
        val serialNumber = connection.getSerialNumber()
        val firmwareVersion = connection.getFirmwareRevision()
        val hardwareVersion = connection.getHardwareRevision()
        val bluetoothSoftwareVersion = connection.getBluetoothChipSoftwareRevision()

        // A speedUnit byte of 0 maps to "km" and any other value maps to "miles". The errorCode value
        // is the enum ordinal, so it depends on the order of the declarations.
        val data = BasicScooterData(
            identifier = scooterIdentifier,
            serialNumber = serialNumber,
            batteryLevel = batteryLevel,
            speedUnit = if (settingsStatus.speedUnit.byte == 0.toByte()) "km" else "miles",
            rangeEco = operationStatus.ecoModeRange.toDouble(),
            rangeTour = operationStatus.tourModeRange.toDouble(),
            rangeSport = operationStatus.sportModeRange.toDouble(),
            errorCode = operationStatus.errorCode.ordinal,
            lastDrivingMode = operationStatus.drivingMode.toReactRepresentation(),
            speedLimit = settingsStatus.speedLimit.toKmH(),
            firmware = firmwareVersion.toString(),
            hardware = hardwareVersion.toString(),
            bleSoftwareVersion = bluetoothSoftwareVersion.toString()
        )
        // The link serves only this snapshot and is closed before data is returned, so the state
        // runs CONNECTING, CONNECTED, then IDLE.
        stopConnection()
        return data
    }

    /**
     * Nulling the field after dispose lets repeated calls pass, but IDLE is emitted on every call,
     * even when nothing was open.
     */
    private fun stopConnection() {
        Log.i(TAG, "Stop")
        reactLogger.log(TAG, "Stop connection")
        connectionDisposable?.dispose()
        connectionDisposable = null
        connectionStateStream.onNext(ConnectionState.IDLE)
    }

    companion object {
        private const val TAG = "PairingDataConnector"
    }
}
