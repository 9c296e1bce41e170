/*
 * Declares a sink for named events with an optional key-value payload.
 */
package de.dallevan.egret.ble

interface ReactEmitter {
    fun emit(event: String, data: Map<String, Any?>? = null)
}
