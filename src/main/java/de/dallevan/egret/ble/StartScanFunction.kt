/*
 * Starts a scan through the scooter manager with an optional key, returning Unit on success or
 * Log.e's Int after logging an Exception.
 */
package de.dallevan.egret.ble

import android.util.Log
import de.dallevan.egret.ble.wrapper.ScooterManager

class StartScanFunction(private val scooterManager: ScooterManager) : Function1<Array<Any?>, Any> {
  override fun invoke(args: Array<Any?>): Any {
    // A null key is accepted, but a non-String value throws here, outside the try.
    val key = args[0] as String?
    return try {
      scooterManager.startScan(key)
      Unit
    } catch (e: Exception) {
      Log.e(BleManagerModule.TAG, "Error starting scan", e)
    }
  }
}
