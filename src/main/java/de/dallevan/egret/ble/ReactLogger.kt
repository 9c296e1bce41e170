/*
 * Declares a sink that takes a log message under a tag.
 */
package de.dallevan.egret.ble

interface ReactLogger {
    fun log(tag: String, message: String)
}
