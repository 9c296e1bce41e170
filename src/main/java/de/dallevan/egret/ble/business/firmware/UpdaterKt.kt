@file:JvmName("UpdaterKt")

package de.dallevan.egret.ble.business.firmware

/**
 * Log tag private to this file; other files declare their own TAG.
 */
private val TAG = "Updater"
