/*
 * Runs a suspending fetch up to maxRetries times until it returns a non-null, non-empty result,
 * pausing between attempts.
 */
package de.dallevan.egret.ble.utils

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

suspend fun <T> fetchWithRetries(
    block: suspend () -> T,
    isEmpty: (T) -> Boolean,
    maxRetries: Int = 3,
    delayBeforeRetry: Duration = 0.toDuration(DurationUnit.MILLISECONDS),
    onRetry: (Int) -> Unit = {}
): T? {
    var lastResult: T? = null
    // With maxRetries of zero or less no attempt runs and null is returned.
    repeat(maxRetries) { attemptIndex ->
        lastResult = try {
            block()
        } catch (e: Exception) {
            // A thrown exception counts as a failed attempt.
            null
        }

        if (lastResult != null && !isEmpty(lastResult)) return lastResult

        onRetry(attemptIndex)
        // No delay follows the final attempt.
        if (attemptIndex + 1 < maxRetries) delay(delayBeforeRetry)
    }
    // After every attempt fails this is the last value, which may be an empty result rather than
    // null.
    return lastResult
}
