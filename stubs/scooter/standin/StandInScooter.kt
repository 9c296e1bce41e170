// Stand-in for a scooter (a Bluetooth LE device) as RxAndroidBle's RxBleDevice and RxBleConnection show it, over an in-memory GATT table.
package scooter.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleConnection.RxBleConnectionState
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.Timeout
import com.polidea.rxandroidble2.exceptions.BleAlreadyConnectedException
import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.polidea.rxandroidble2.internal.util.ScanRecordParser
import com.polidea.rxandroidble2.scan.ScanRecord
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.robolectric.shadow.api.Shadow

/** Scooters advertise their identifier as service data under this UUID. */
val IDENTIFIER_SERVICE: UUID = UUID.fromString("70D1B670-EBA5-4D76-868F-6D1B66108FDC")

/** The service that characteristics declared without one belong to. */
val STAND_IN_SERVICE: UUID = UUID.fromString("00000000-0000-0000-0000-5ca1ab1e0000")

private val CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

/**
 * A scooter with a MAC, a name, the identifier it advertises (as service data under
 * IDENTIFIER_SERVICE) and the service UUIDs it advertises. It answers reads from its GATT table,
 * keeps each write and hands it to onWrite, and sends what notify is given to the connection's
 * subscribers of that characteristic. Everything happens at once, on the caller's thread.
 */
class StandInScooter(
    private val mac: String,
    private val name: String? = null,
    val identifier: String? = null,
    val advertisedServices: List<UUID> = emptyList(),
    /** Out of range, it is neither found by a scan nor reached by a connection. */
    @Volatile var inRange: Boolean = true,
    /** The advertisement as sent, in place of the one made of name, identifier and services. */
    private val advertisement: ByteArray? = null,
) : RxBleDevice {
    internal var client: StandInBleClient? = null
    @Suppress("DEPRECATION")
    private val bluetoothDevice: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
    private val services = mutableMapOf<UUID, BluetoothGattService>()
    private val values = mutableMapOf<UUID, ByteArray>()
    private val connectionStates = BehaviorSubject.createDefault(RxBleConnectionState.DISCONNECTED)
    @Volatile private var connection: Connection? = null

    /** Each write the scooter received, in order. */
    val writes: MutableList<Pair<UUID, ByteArray>> = CopyOnWriteArrayList()

    /** Gets each write as it comes; a scripted scooter answers here (by notify or by changing its table). */
    var onWrite: (characteristic: UUID, value: ByteArray) -> Unit = { _, _ -> }

    /** The largest MTU the scooter agrees to. */
    private val maxMtu: Int = 517

    /**
     * Android's bond state of the scooter (BluetoothDevice.BOND_NONE, BOND_BONDING, BOND_BONDED).
     */
    var bondState: Int
        get() = bluetoothDevice.bondState
        set(value) = bondShadow().setBondState(value)

    /** When true, Android's bonding ends with BOND_NONE, as when the scooter or the user refuses it. */
    var refusesBond: Boolean
        get() = bondShadow().acceptsBond == false
        set(value) { bondShadow().acceptsBond = !value }

    init {
        bondShadow().acceptsBond = true
    }

    /**
     * Puts a characteristic with [value] into [service]; notifications and indications can be set
     * up on it. A service's characteristics keep the order in which they are added.
     */
    fun characteristic(uuid: UUID, value: ByteArray = byteArrayOf(), service: UUID = STAND_IN_SERVICE): StandInScooter {
        val characteristic = BluetoothGattCharacteristic(uuid,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        characteristic.addDescriptor(BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        synchronized(this) {
            services.getOrPut(service) { BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY) }
                .addCharacteristic(characteristic)
            values[uuid] = value
        }
        return this
    }

    /** The value a read answers; setting it adds the characteristic (to STAND_IN_SERVICE) if missing. */
    operator fun get(uuid: UUID): ByteArray? = synchronized(this) { values[uuid] }

    operator fun set(uuid: UUID, value: ByteArray) {
        synchronized(this) { if (uuid in values) values[uuid] = value else characteristic(uuid, value) }
    }

    /** Sends [value] as a notification (or indication) of [uuid]; nothing hears it while not connected. */
    fun notify(uuid: UUID, value: ByteArray) {
        connection?.notifications?.onNext(uuid to value)
    }

    /** The link is lost: the connection and its notifications end with a BleDisconnectedException. */
    fun loseConnection(error: BleDisconnectedException = BleDisconnectedException(mac, 8)) {
        connection?.close(error)
    }

    val isConnected: Boolean get() = connection != null

    override fun getName(): String? = name

    override fun getMacAddress(): String = mac

    override fun getBluetoothDevice(): BluetoothDevice = bluetoothDevice

    override fun getConnectionState(): RxBleConnectionState = connectionStates.value!!

    override fun observeConnectionStateChanges(): Observable<RxBleConnectionState> = connectionStates

    override fun establishConnection(autoConnect: Boolean, operationTimeout: Timeout): Observable<RxBleConnection> =
        establishConnection(autoConnect)

    /** Disposing the connection disconnects. */
    override fun establishConnection(autoConnect: Boolean): Observable<RxBleConnection> = Observable.create { emitter ->
        synchronized(this) {
            when {
                client?.adapterOn == false -> emitter.onError(BleDisconnectedException.adapterDisabled(mac))
                connection != null -> emitter.onError(BleAlreadyConnectedException(mac))
                !inRange -> emitter.onError(BleDisconnectedException(mac, 133))
                else -> {
                    val opened = Connection(emitter)
                    connection = opened
                    connectionStates.onNext(RxBleConnectionState.CONNECTING)
                    connectionStates.onNext(RxBleConnectionState.CONNECTED)
                    emitter.setCancellable { opened.close(null) }
                    emitter.onNext(opened)
                }
            }
        }
    }

    internal fun scanRecord(): ScanRecord {
        val bytes = ByteArrayOutputStream()
        fun field(type: Int, data: ByteArray) {
            bytes.write(data.size + 1)
            bytes.write(type)
            bytes.write(data)
        }
        field(0x01, byteArrayOf(0x06))
        name?.let { field(0x09, it.encodeToByteArray()) }
        if (advertisedServices.isNotEmpty()) field(0x07, advertisedServices.fold(byteArrayOf()) { all, uuid -> all + uuid.littleEndian() })
        identifier?.let { field(0x21, IDENTIFIER_SERVICE.littleEndian() + it.encodeToByteArray()) }
        return ScanRecordParser().parseFromBytes(advertisement ?: bytes.toByteArray())
    }

    private fun UUID.littleEndian(): ByteArray =
        ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(leastSignificantBits).putLong(mostSignificantBits).array()

    private fun bondShadow(): StandInBluetoothDevice = Shadow.extract<Any>(bluetoothDevice) as? StandInBluetoothDevice
        ?: throw IllegalStateException("Register ${StandInBluetoothDevice::class.java.name} as a Robolectric shadow (shadows= in robolectric.properties)")

    private fun characteristicOf(uuid: UUID): BluetoothGattCharacteristic = synchronized(this) {
        services.values.firstNotNullOfOrNull { it.getCharacteristic(uuid) } ?: throw BleCharacteristicNotFoundException(uuid)
    }

    private fun unsupported(): RxBleConnection =
        Proxy.newProxyInstance(RxBleConnection::class.java.classLoader, arrayOf(RxBleConnection::class.java)) { _, method, _ ->
            throw UnsupportedOperationException(method.name)
        } as RxBleConnection

    /** The link while it lasts; afterwards every operation fails with a BleDisconnectedException. */
    private inner class Connection(private val emitter: ObservableEmitter<RxBleConnection>) : RxBleConnection by unsupported() {
        val notifications = PublishSubject.create<Pair<UUID, ByteArray>>()

        fun close(error: BleDisconnectedException?) {
            synchronized(this@StandInScooter) {
                if (connection !== this) return
                connection = null
            }
            connectionStates.onNext(RxBleConnectionState.DISCONNECTED)
            notifications.onError(error ?: BleDisconnectedException(mac, 0))
            if (error != null) emitter.tryOnError(error)
        }

        private fun <T : Any> whileConnected(operation: () -> T): Single<T> = Single.fromCallable {
            if (connection !== this) throw BleDisconnectedException(mac, 0)
            operation()
        }

        override fun readCharacteristic(characteristicUuid: UUID): Single<ByteArray> = whileConnected {
            characteristicOf(characteristicUuid)
            get(characteristicUuid)!!.copyOf()
        }

        override fun writeCharacteristic(characteristicUuid: UUID, data: ByteArray): Single<ByteArray> = whileConnected {
            characteristicOf(characteristicUuid)
            writes += characteristicUuid to data.copyOf()
            onWrite(characteristicUuid, data.copyOf())
            data
        }

        override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, data: ByteArray): Single<ByteArray> =
            writeCharacteristic(characteristic.uuid, data)

        override fun writeDescriptor(descriptor: BluetoothGattDescriptor, data: ByteArray): Completable =
            whileConnected { descriptor }.ignoreElement()

        @Suppress("OVERRIDE_DEPRECATION")
        override fun getCharacteristic(characteristicUuid: UUID): Single<BluetoothGattCharacteristic> =
            whileConnected { characteristicOf(characteristicUuid) }

        override fun setupNotification(characteristicUuid: UUID, setupMode: NotificationSetupMode): Observable<Observable<ByteArray>> =
            whileConnected { characteristicOf(characteristicUuid) }.toObservable().map { characteristic ->
                notifications.filter { it.first == characteristic.uuid }.map { it.second }
            }

        override fun setupNotification(characteristic: BluetoothGattCharacteristic, setupMode: NotificationSetupMode): Observable<Observable<ByteArray>> =
            setupNotification(characteristic.uuid, setupMode)

        override fun requestMtu(mtu: Int): Single<Int> = whileConnected { minOf(mtu, maxMtu) }

        override fun requestConnectionPriority(connectionPriority: Int, delay: Long, timeUnit: TimeUnit): Completable =
            whileConnected { }.ignoreElement()
    }
}
