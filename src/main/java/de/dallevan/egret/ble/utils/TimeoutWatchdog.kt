/*
 * Runs onTimeout in the given scope once timeoutMs passes after arm, unless disarm or another arm
 * comes first.
 */
package de.dallevan.egret.ble.utils

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TimeoutWatchdog(
    private val scope: CoroutineScope,
    private val timeoutMs: Long = 1000L,
    private val onTimeout: suspend () -> Unit,
    private val debugId: String = "No Debug ID"
) {
    private var job: Job? = null

    fun arm() {
        Log.d("TimeoutWatchdog", "Arming watchdog $debugId for $timeoutMs ms")
        // Cancelling the previous job keeps at most one countdown pending, so re-arming resets the
        // timer.
        job?.cancel()
        job = scope.launch {
            delay(timeoutMs)
            onTimeout()
        }
    }

    fun disarm() {
        Log.d("TimeoutWatchdog", "Disarming watchdog $debugId")
        job?.cancel()
        // Clearing the reference makes a later disarm a no-op.
        job = null
    }
}
