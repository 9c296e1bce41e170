/*
 * Conditions blocking BLE scanning or connecting, or READY when none apply.
 */
package de.dallevan.egret.ble.core.precondition

enum class PreconditionState {
    BLUETOOTH_NOT_AVAILABLE,
    LOCATION_PERMISSION_NOT_GRANTED,
    BLUETOOTH_NOT_ENABLED,
    LOCATION_SERVICES_NOT_ENABLED,
    READY
}
