package de.dallevan.egret.ble

/**
 * The ReactEmitter that BleManagerModule registers: each event goes out as the module's event.
 */
class InitEmitter(@Volatile var module: BleManagerModule) : ReactEmitter {
    override fun emit(event: String, data: Map<String, Any?>?) {
        module.sendEvent(event, data)
    }
}
