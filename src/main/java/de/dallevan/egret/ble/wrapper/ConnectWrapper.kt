/*
 * Thin wrapper that logs each connect or disconnect request through the React logger, then hands
 * it straight to the auto-connector. It declares no events, so it never emits state.
 */
package de.dallevan.egret.ble.wrapper

import de.dallevan.egret.ble.ReactEmitter
import de.dallevan.egret.ble.ReactLogger
import de.dallevan.egret.ble.core.connector.AutoConnector

class ConnectWrapper(
    reactEmitter: ReactEmitter,
    private val connector: AutoConnector,
    private val reactLogger: ReactLogger
) : BaseWrapper(reactEmitter) {
    override fun getSupportedEvents(): Array<String> = emptyArray()

    fun connect() {
        reactLogger.log(TAG, "connect")
        connector.connect()
    }

    fun disconnect() {
        reactLogger.log(TAG, "disconnect")
        connector.disconnect()
    }

    companion object {
        private const val TAG = "ConnectWrapper"
    }
}
