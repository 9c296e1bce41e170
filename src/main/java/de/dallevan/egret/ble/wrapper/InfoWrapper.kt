/*
 * Exposes the device serial number to the React side: getSerialNumber reads it from the
 * connector's current connection and yields null when there is no connection, while one event name
 * is declared.
 */
package de.dallevan.egret.ble.wrapper

import de.dallevan.egret.ble.ReactEmitter
import de.dallevan.egret.ble.business.communication.device.getSerialNumber
import de.dallevan.egret.ble.core.connector.AutoConnector

class InfoWrapper(reactEmitter: ReactEmitter, private val connector: AutoConnector) : BaseWrapper(reactEmitter) {
    override fun getSupportedEvents(): Array<String> {
        return arrayOf("info_serial_number")
    }

    // region async accessors

    suspend fun getSerialNumber(): String? = connector.connection?.getSerialNumber()

    // endregion

    companion object {
        private const val TAG = "InfoWrapper"
    }

}
