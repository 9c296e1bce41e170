package de.dallevan.egret.ble.core.pairing

/**
 * This is a two-state flag. The suppression silences warnings about unreferenced members.
 */
@Suppress("unused")
internal enum class PairingProgress {
    /**
     * No pairing is in progress
     */
    IDLE,
    /**
     * Pairing is in progress
     */
    IN_PROGRESS
}
