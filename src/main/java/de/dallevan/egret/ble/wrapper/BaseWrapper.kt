/*
 * Shared base for wrappers. It gives subclasses a main-thread coroutine scope that logs failures,
 * and an emit helper that forwards only the events the subclass lists as supported.
 */
package de.dallevan.egret.ble.wrapper

import android.util.Log
import de.dallevan.egret.ble.ReactEmitter
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.plus

abstract class BaseWrapper(
    private val reactEmitter: ReactEmitter
) {
    private val job: CompletableJob = Job()
    // A command that fails, e.g. as the link drops, is logged instead of crashing the app.
    protected val coroutineScope = CoroutineScope(Dispatchers.Main) + job + CoroutineExceptionHandler { _, error ->
        Log.e(javaClass.simpleName, "Command failed", error)
    }

    protected fun emitState(event: String, data: Map<String, Any?> = emptyMap()) {
        // Throws IllegalArgumentException for any event not in the subclass's list, so a wrapper
        // that returns an empty array can never emit.
        require(event in getSupportedEvents()) {
            "Event $event is not supported by this wrapper"
        }

        reactEmitter.emit(event, data)
    }

    abstract fun getSupportedEvents(): Array<String>
}
