/*
 * Wraps the scooter manager's unlock-code-required setter as a function over an argument array; an
 * Exception from the setter is logged and Log.e's Int is returned.
 */
package de.dallevan.egret.ble

import android.util.Log
import de.dallevan.egret.ble.wrapper.ScooterManager

class SetUnlockCodeRequiredFunction(private val scooterManager: ScooterManager) :
  Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    // The alias is Boolean, so a null or non-Boolean argument throws here, outside the try.
    val required = args[0] as UnlockCodeRequiredType
    return try {
      scooterManager.setUnlockCodeRequired(required)
    } catch (e: Exception) {
      Log.e(BleManagerModule.TAG, "Error setting unlock code required", e)
    }
  }
}
