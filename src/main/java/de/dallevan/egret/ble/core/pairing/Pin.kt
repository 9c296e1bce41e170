package de.dallevan.egret.ble.core.pairing

import android.bluetooth.BluetoothDevice

/** Set pin to use for pairing. */
fun BluetoothDevice.setPin(pin: String): Boolean = setPin(pin.encodeToByteArray())
