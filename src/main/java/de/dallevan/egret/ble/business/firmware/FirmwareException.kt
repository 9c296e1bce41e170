/*
 * Sealed exception; the NotPermitted singleton has no message or cause.
 */
package de.dallevan.egret.ble.business.firmware

sealed class FirmwareException(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    object NotPermitted : FirmwareException()
}
