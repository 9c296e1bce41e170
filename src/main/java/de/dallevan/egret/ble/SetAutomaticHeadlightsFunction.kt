/*
 * Wraps the scooter manager's automatic-headlights setter as a function over an argument array; an
 * Exception from the setter is logged and Log.e's Int is returned.
 */
package de.dallevan.egret.ble

import android.util.Log
import de.dallevan.egret.ble.wrapper.ScooterManager

class SetAutomaticHeadlightsFunction(private val scooterManager: ScooterManager) :
  Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    // toInt truncates, so 2.7 becomes mode 2; a null or non-Number argument throws here, outside
    // the try.
    val mode = (args[0] as Number).toInt()
    return try {
      scooterManager.setAutomaticHeadlights(mode)
    } catch (e: Exception) {
      Log.e(BleManagerModule.TAG, "Error setting automatic headlights", e)
    }
  }
}
