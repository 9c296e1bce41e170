// Stand-in for RxAndroidBle's RxBleClient (Android's Bluetooth LE adapter), over the StandInScooters added to it.
package scooter.standin

import android.Manifest
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.RxBleScanResult
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.polidea.rxandroidble2.exceptions.BleScanException
import com.polidea.rxandroidble2.internal.scan.RxBleInternalScanResult
import com.polidea.rxandroidble2.scan.BackgroundScanner
import com.polidea.rxandroidble2.scan.IsConnectable
import com.polidea.rxandroidble2.scan.ScanCallbackType
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.UUID

/**
 * The scooters added here are the only ones around. A scan emits each one in range whose
 * advertisement matches a filter, then ends, so a scooter that isn't in range is not found.
 */
class StandInBleClient(vararg scooters: StandInScooter) : RxBleClient() {
    private val scooters = mutableMapOf<String, StandInScooter>()
    private val stateChanges = PublishSubject.create<State>()

    init {
        scooters.forEach { add(it) }
    }

    /**
     * The adapter's state. A change is emitted to observeStateChanges; switching Bluetooth off or
     * losing it breaks every connection.
     */
    @Volatile
    var bluetoothState: State = State.READY
        set(value) {
            if (field == value) return
            field = value
            if (!adapterOn) scooters.values.forEach { it.loseConnection(BleDisconnectedException.adapterDisabled(it.macAddress)) }
            stateChanges.onNext(value)
        }

    internal val adapterOn: Boolean
        get() = bluetoothState != State.BLUETOOTH_NOT_ENABLED && bluetoothState != State.BLUETOOTH_NOT_AVAILABLE

    fun add(scooter: StandInScooter): StandInScooter {
        scooter.client = this
        scooters[scooter.macAddress] = scooter
        return scooter
    }

    /** Any valid MAC gives a device, as on Android; one that no scooter has is never in range. */
    override fun getBleDevice(macAddress: String): RxBleDevice =
        scooters[macAddress] ?: add(StandInScooter(macAddress, inRange = false))

    override fun getBondedDevices(): Set<RxBleDevice> =
        scooters.values.filter { it.bondState == android.bluetooth.BluetoothDevice.BOND_BONDED }.toSet()

    override fun scanBleDevices(scanSettings: ScanSettings, vararg scanFilters: ScanFilter): Observable<ScanResult> =
        Observable.defer {
            when (bluetoothState) {
                State.READY -> Observable.fromIterable(scooters.values.filter { it.inRange }.map { it.scanResult() }
                    .filter { result -> scanFilters.isEmpty() || scanFilters.any { it.matches(result.internal()) } })
                State.BLUETOOTH_NOT_AVAILABLE -> Observable.error(BleScanException(BleScanException.BLUETOOTH_NOT_AVAILABLE))
                State.LOCATION_PERMISSION_NOT_GRANTED -> Observable.error(BleScanException(BleScanException.LOCATION_PERMISSION_MISSING))
                State.BLUETOOTH_NOT_ENABLED -> Observable.error(BleScanException(BleScanException.BLUETOOTH_DISABLED))
                State.LOCATION_SERVICES_NOT_ENABLED -> Observable.error(BleScanException(BleScanException.LOCATION_SERVICES_DISABLED))
            }
        }

    /** Emits changes only, not the current state, as the library does. */
    override fun observeStateChanges(): Observable<State> = stateChanges

    override fun getState(): State = bluetoothState

    override fun getRecommendedScanRuntimePermissions(): Array<String> = arrayOf(Manifest.permission.BLUETOOTH_SCAN)

    private fun ScanResult.internal() = RxBleInternalScanResult(bleDevice.bluetoothDevice, rssi, timestampNanos,
        scanRecord, callbackType, isConnectable)

    // Members that the project doesn't call.
    override fun getConnectedPeripherals(): Set<RxBleDevice> = throw UnsupportedOperationException()
    @Deprecated("unused")
    override fun scanBleDevices(vararg filterServiceUUIDs: UUID): Observable<RxBleScanResult> = throw UnsupportedOperationException()
    override fun getBackgroundScanner(): BackgroundScanner = throw UnsupportedOperationException()
    override fun isScanRuntimePermissionGranted(): Boolean = throw UnsupportedOperationException()
    override fun isConnectRuntimePermissionGranted(): Boolean = throw UnsupportedOperationException()
    override fun getRecommendedConnectRuntimePermissions(): Array<String> = throw UnsupportedOperationException()
}

internal fun StandInScooter.scanResult() =
    ScanResult(this, -50, System.nanoTime(), ScanCallbackType.CALLBACK_TYPE_FIRST_MATCH, scanRecord(), IsConnectable.CONNECTABLE)
