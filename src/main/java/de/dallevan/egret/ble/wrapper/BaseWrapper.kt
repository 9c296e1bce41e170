package de.dallevan.egret.ble.wrapper

import de.dallevan.egret.ble.ReactEmitter
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.plus

abstract class BaseWrapper(
    private val reactEmitter: ReactEmitter
) {
    private val job: CompletableJob = Job()
    protected val coroutineScope = CoroutineScope(Dispatchers.Main) + job

    protected fun emitState(event: String, data: Map<String, Any?> = emptyMap()) {
        // Events not listed in supportedEvents fail with IllegalArgumentException, so a wrapper
        // can emit only what it declares.
        require(event in getSupportedEvents()) {
            "Event $event is not supported by this wrapper"
        }

        reactEmitter.emit(event, data)
    }

    abstract fun getSupportedEvents(): Array<String>
}
