package de.dallevan.egret.ble.core.pairing

import android.bluetooth.BluetoothDevice

/**
 * Converts the platform's integer bond state into BondState through fromExtra.
 */
val BluetoothDevice.bonding: BondState
    get() = BondState.fromExtra(bondState)
