/*
 * Holds one scan hit: its name, device, resolved identifier, address and scooter type.
 */
package de.dallevan.egret.ble.business.connectivity

import android.bluetooth.BluetoothDevice

data class ScannedScooter(
    val name: String,
    val device: BluetoothDevice,
    val identifier: String,
    val deviceAddress: String,
    val type: ScooterType
)
