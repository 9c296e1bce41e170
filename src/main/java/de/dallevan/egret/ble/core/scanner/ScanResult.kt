package de.dallevan.egret.ble.core.scanner

import android.bluetooth.BluetoothDevice
import java.util.UUID

/**
 * Equality and hashCode use only device, so two results from the same device are equal even when
 * name, service data or UUIDs differ, and hash-based sets keep one per device.
 */
data class ScanResult(val name: String, val device: BluetoothDevice, val serviceData: Map<UUID, ByteArray>, val serviceUUIDs: List<UUID>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ScanResult

        if (device != other.device) return false

        return true
    }

    override fun hashCode(): Int {
        return device.hashCode()
    }
}
