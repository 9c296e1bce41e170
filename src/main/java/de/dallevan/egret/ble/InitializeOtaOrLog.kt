package de.dallevan.egret.ble

import android.util.Log
import de.dallevan.egret.ble.wrapper.ScooterManager

/**
 * args[0] must be a Number OTA target and args[1] a String firmware file path. Casts run outside
 * the try, so bad arguments throw.
 */
internal suspend fun initializeOtaOrLog(scooterManager: ScooterManager, args: Array<Any?>): Any {
  val firmwareFilePath = args[1] as OtaStringType
  val otaTarget = (args[0] as Number).toInt()
  return try {
    scooterManager.initializeOta(otaTarget, firmwareFilePath)
    // On failure the caller gets Log.e's Int result instead of Unit.
    Unit
  } catch (e: Exception) {
    Log.e(BleManagerModule.TAG, "Error initializing OTA", e)
  }
}
