/*
 * Gives the current Bluetooth device as a nullable snapshot or an Optional stream, plus its type.
 */
package de.dallevan.egret.ble.core.device

import android.bluetooth.BluetoothDevice
import io.reactivex.Observable
import java.util.Optional

interface DeviceProvider {
    fun getDevice(): BluetoothDevice?
    fun getDeviceStream(): Observable<Optional<BluetoothDevice>>
    fun getDeviceType(): DeviceType
}
