/*
 * Listens for system Bluetooth bond-state-change and pairing-request broadcasts and turns each
 * into a PairingAction passed to the callback.
 */
package de.dallevan.egret.ble.core.pairing

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

internal class PairingReceiver(private val onPairingAction: (PairingAction) -> Unit) :
    BroadcastReceiver() {
    /**
     * Register the receiver with this filter so only these two actions arrive.
     */
    val filter = IntentFilter().also { filter ->
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val bluetoothDevice: BluetoothDevice? = intent.bluetoothDevice
        val variant = intent.pairingVariant
        // Intents with no device are ignored, so the callback only gets device-bound actions.
        if (bluetoothDevice != null) {
            val action = PairingAction(bluetoothDevice, bluetoothDevice.bonding, variant)
            Log.i(PairingService.TAG, "Bonding action: $action")
            onPairingAction(action)
        }
    }
}
