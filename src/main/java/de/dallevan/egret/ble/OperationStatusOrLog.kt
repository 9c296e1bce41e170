/*
 * Suspends to fetch the scooter's operation status and returns it; on any Exception it logs the
 * error and returns Log.e's Int instead.
 */
package de.dallevan.egret.ble

import android.util.Log
import de.dallevan.egret.ble.wrapper.ScooterManager

internal suspend fun operationStatusOrLog(scooterManager: ScooterManager, args: Array<Any?>): Any? {
  // Reading args[0] means an empty array throws before the try is reached.
  @Suppress("UNUSED_VARIABLE")
  val scooterData = args[0]
  try {
    return scooterManager.getOperationStatus()
  } catch (e: Exception) {
    return Log.e(BleManagerModule.TAG, "Error getting operation status", e)
  }
}
