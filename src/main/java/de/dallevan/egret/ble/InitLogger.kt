package de.dallevan.egret.ble

import android.util.Log

/**
 * The ReactLogger that BleManagerModule registers: logs to logcat, and sends "log_log" only while
 * BleManagerModule.ENABLE_LOGGING_EVENTS is on.
 */
class InitLogger(private val emitter: ReactEmitter) : ReactLogger {
    override fun log(tag: String, message: String) {
        Log.d(tag, message)
        if (BleManagerModule.ENABLE_LOGGING_EVENTS) {
            emitter.emit("log_log", mapOf("tag" to tag, "message" to message))
        }
    }
}
