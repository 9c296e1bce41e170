/*
 * Connection lifecycle stages, from idle through connecting to connected.
 */
package de.dallevan.egret.ble.core.connector

enum class ConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED
}
