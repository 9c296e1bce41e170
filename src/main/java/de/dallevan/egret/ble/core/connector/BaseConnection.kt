/*
 * Wraps an RxAndroidBle connection so that GATT reads, writes, characteristic lookups, MTU
 * requests and priority requests become suspend calls, each awaiting the library's Rx result
 * through kotlinx-coroutines-rx2. Most reads, writes and MTU requests log their bytes in hex under
 * the subclass's TAG. Notifications and the one unawaited write stay as Rx types for callers to
 * subscribe to.
 */
package de.dallevan.egret.ble.core.connector

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.util.Log
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import de.dallevan.egret.ble.core.utils.toHexString
import io.reactivex.Observable
import io.reactivex.Single
import kotlinx.coroutines.rx2.await
import java.util.UUID
import java.util.concurrent.TimeUnit

abstract class BaseConnection(private val rxBleConnection : RxBleConnection) {

    /**
     * Each subclass supplies this; it labels every verbose log line written here.
     */
    abstract val TAG: String

    suspend fun readCharacteristic(uuid: UUID): ByteArray {
        val value = rxBleConnection.readCharacteristic(uuid).await()
        Log.v(TAG, "<<< $uuid | ${value.toHexString()}")
        return value
    }

    /**
     * Returns the Single without awaiting it, so nothing is written until the caller subscribes,
     * while the log line appears at call time either way.
     */
    fun writeCharacteristicNotSus(uuid: UUID, bytes: ByteArray): Single<ByteArray> {
        Log.v(TAG, ">>>> $uuid | ${bytes.toHexString()}")
        return rxBleConnection.writeCharacteristic(uuid, bytes)
    }

    /**
     * Suspends until the write Single succeeds and discards the echoed bytes; a failed write
     * surfaces as the awaited exception.
     */
    open suspend fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        Log.v(TAG, ">>> ${characteristic.uuid} | ${value.toHexString()}")
        rxBleConnection.writeCharacteristic(characteristic, value).await()
    }

    open suspend fun writeCharacteristic(uuid: UUID, value: ByteArray) {
        Log.v(TAG, ">>> $uuid | ${value.toHexString()}")
        rxBleConnection.writeCharacteristic(uuid, value).await()
    }

    suspend fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray) {
        rxBleConnection.writeDescriptor(descriptor, value).await()
    }

    suspend fun getCharacteristic(uuid: UUID): BluetoothGattCharacteristic {
        return rxBleConnection.getCharacteristic(uuid).await()
    }

    /**
     * The library emits an Observable of value Observables, and flatMap flattens it into one
     * stream of notification payloads, each logged as it arrives.
     */
    fun setupNotification(uuid: UUID): Observable<ByteArray> {
        return rxBleConnection.setupNotification(uuid, NotificationSetupMode.QUICK_SETUP)
            .flatMap { it }
            .doOnNext { message -> Log.v(TAG, "<<< $uuid | ${message.toHexString()}") }
    }

    fun setupNotification(characteristic: BluetoothGattCharacteristic): Observable<ByteArray> {
        return rxBleConnection.setupNotification(characteristic, NotificationSetupMode.QUICK_SETUP)
            .flatMap { it }
            .doOnNext { message -> Log.v(TAG, "<<< ${characteristic.uuid} | ${message.toHexString()}") }
    }

    /**
     * The granted MTU may differ from the requested one, so callers should use the returned value;
     * both are logged.
     */
    suspend fun requestMtu(mtu: Int): Int {
        Log.v(TAG, ">>> mtu $mtu")
        val result = rxBleConnection.requestMtu(mtu).await()
        Log.v(TAG, "<<< mtu $result")
        return result
    }

    /**
     * The timeout and unit are handed straight to the library call.
     */
    suspend fun requestConnectionPriority(connectionPriority: Int, timeout: Long, timeUnit: TimeUnit) {
        rxBleConnection.requestConnectionPriority(connectionPriority, timeout, timeUnit).await()
    }

}
