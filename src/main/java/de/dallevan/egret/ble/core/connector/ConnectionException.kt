/*
 * Connection failure carrying an optional message and an optional underlying cause.
 */
package de.dallevan.egret.ble.core.connector

class ConnectionException(message: String? = null, throwable: Throwable? = null) : Exception(message, throwable) {
}
