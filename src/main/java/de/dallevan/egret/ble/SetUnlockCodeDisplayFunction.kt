/*
 * Wraps the scooter manager's unlock-code-display setter as a function over an argument array; an
 * Exception from the setter is logged and Log.e's Int is returned.
 */
package de.dallevan.egret.ble

import android.util.Log
import de.dallevan.egret.ble.wrapper.ScooterManager

class SetUnlockCodeDisplayFunction(private val scooterManager: ScooterManager) :
  Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    // The alias is String, so a null or non-String argument throws here, outside the try.
    val display = args[0] as UnlockCodeDisplayType
    return try {
      scooterManager.setUnlockCodeDisplay(display)
    } catch (e: Exception) {
      Log.e(BleManagerModule.TAG, "Error setting unlock code display", e)
    }
  }
}
