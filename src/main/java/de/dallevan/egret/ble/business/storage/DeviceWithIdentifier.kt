/*
 * Pairs a Bluetooth device with its stored scooter identifier, which may be absent.
 */
package de.dallevan.egret.ble.business.storage

import android.bluetooth.BluetoothDevice

data class DeviceWithIdentifier(
    val device: BluetoothDevice,
    val identifier: String?
)
