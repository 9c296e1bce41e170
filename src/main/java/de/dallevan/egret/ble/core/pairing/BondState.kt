/*
 * Turns Android's integer bond states into an enum and adds a BluetoothDevice property that reads
 * its state this way.
 */
package de.dallevan.egret.ble.core.pairing

import android.bluetooth.BluetoothDevice

enum class BondState(val extra: Int) {
    BONDED(BluetoothDevice.BOND_BONDED),
    NONE(BluetoothDevice.BOND_NONE),
    BONDING(BluetoothDevice.BOND_BONDING),
    /**
     * Int.MIN_VALUE is a sentinel that fromExtra matches only when given that exact value.
     */
    UNKNOWN(Int.MIN_VALUE);

    companion object {

        /**
         * Unrecognised bond states map to UNKNOWN.
         */
        fun fromExtra(extra: Int): BondState {
            return BondState.entries.find { it.extra == extra } ?: UNKNOWN
        }
    }
}

/**
 * Computed on each read from the device's current bondState.
 */
val BluetoothDevice.bonding: BondState
    get() = BondState.fromExtra(bondState)
