/*
 * Groups a device, its bond state and its pairing variant into one value.
 */
package de.dallevan.egret.ble.core.pairing

import android.bluetooth.BluetoothDevice

data class PairingAction(
    val device: BluetoothDevice,
    val bonding: BondState,
    val variant: PairingVariant,
)
