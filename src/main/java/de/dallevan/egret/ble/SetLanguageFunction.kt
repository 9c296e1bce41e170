/*
 * Wraps the scooter manager's language setter as a function over an argument array; an Exception
 * from the setter is logged and Log.e's Int is returned.
 */
package de.dallevan.egret.ble

import android.util.Log
import de.dallevan.egret.ble.wrapper.ScooterManager

class SetLanguageFunction(private val scooterManager: ScooterManager) :
  Function1<Array<Any?>, Any?> {
  override fun invoke(args: Array<Any?>): Any? {
    // toInt truncates, so 1.9 becomes 1; a null or non-Number argument throws before the try.
    val language = (args[0] as Number).toInt()
    return try {
      scooterManager.setLanguage(language)
    } catch (e: Exception) {
      Log.e(BleManagerModule.TAG, "Error setting language", e)
    }
  }
}
