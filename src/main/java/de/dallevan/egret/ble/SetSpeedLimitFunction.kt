/*
 * Wraps the scooter manager's speed-limit setter as a function over an argument array; an
 * Exception from the setter is logged and Log.e's Int is returned.
 */
package de.dallevan.egret.ble

import android.util.Log
import de.dallevan.egret.ble.wrapper.ScooterManager

class SetSpeedLimitFunction(private val scooterManager: ScooterManager) :
  Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    // toInt truncates, so 25.9 becomes 25; a null or non-Number argument throws before the try.
    val speed = (args[0] as Number).toInt()
    return try {
      scooterManager.setSpeedLimit(speed)
    } catch (e: Exception) {
      Log.e(BleManagerModule.TAG, "Error setting speed limit", e)
    }
  }
}
