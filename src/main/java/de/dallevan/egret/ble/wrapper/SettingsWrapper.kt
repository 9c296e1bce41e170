/*
 * Forwards a device's settings to a React layer and sends setting changes back to the device.
 * onConnected subscribes to the connection's settings notifications and moves them to the Android
 * main thread. Each update becomes a "settings_status_changed" event, and each stream error
 * becomes a "settings_error" event. The set methods and getSettingsStatus read the connector's
 * current connection on each call.
 */
package de.dallevan.egret.ble.wrapper

import android.util.Log
import de.dallevan.egret.ble.ReactEmitter
import de.dallevan.egret.ble.business.communication.settings.Settings
import de.dallevan.egret.ble.business.communication.settings.SpeedLimit
import de.dallevan.egret.ble.business.communication.settings.getSettingsStatus
import de.dallevan.egret.ble.business.communication.settings.notifySettingsStatus
import de.dallevan.egret.ble.business.communication.settings.setAutomaticHeadlights
import de.dallevan.egret.ble.business.communication.settings.setDisplayBrightness
import de.dallevan.egret.ble.business.communication.settings.setLanguage
import de.dallevan.egret.ble.business.communication.settings.setSpeedLimit
import de.dallevan.egret.ble.business.communication.settings.setSpeedUnit
import de.dallevan.egret.ble.business.communication.settings.setUnlockCodeDisplay
import de.dallevan.egret.ble.business.communication.settings.setUnlockCodeRequired
import de.dallevan.egret.ble.core.connector.AutoConnector
import de.dallevan.egret.ble.core.connector.Connection
import de.dallevan.egret.ble.utils.toAutomaticHeadlights
import de.dallevan.egret.ble.utils.toLanguage
import de.dallevan.egret.ble.utils.toReactRepresentation
import de.dallevan.egret.ble.utils.toSpeedUnit
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.launch

class SettingsWrapper(
  reactEmitter: ReactEmitter,
  private val connector: AutoConnector,
) : BaseWrapper(reactEmitter) {
  /**
   * Subscription to the current connection's settings stream, shared by onConnected and
   * onDisconnected.
   */
  private var settingsDisposable: Disposable? = null

  /**
   * Disposes any earlier subscription before subscribing again, so a reconnect leaves only one
   * stream emitting events.
   */
  fun onConnected(connection: Connection) = coroutineScope.launch {
    if (settingsDisposable != null) {
      settingsDisposable?.dispose()
      settingsDisposable = null
    }

    settingsDisposable = connection.notifySettingsStatus()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(::emitNewSettingsStatus, ::onError)
  }

  /**
   * Disposes the subscription but keeps the reference, so the next onConnected disposes it again,
   * which RxJava treats as a no-op.
   */
  fun onDisconnected() {
    settingsDisposable?.dispose()
  }

  internal fun emitNewSettingsStatus(status: Settings) {
    Log.d(TAG, "updateSettingsStatus: $status")
    // The event name must also appear in getSupportedEvents.
    emitState("settings_status_changed", mapOf("status" to status.toReactRepresentation()))
  }

  // Set commands

  fun setLanguage(language: Int) = coroutineScope.launch {
    // When the connector has no connection, the safe call skips the command and the launched
    // coroutine ends without sending anything. The same holds for every set method below.
    connector.connection?.setLanguage(language.toLanguage())
  }

  fun setDisplayBrightness(brightness: Int) = coroutineScope.launch {
    connector.connection?.setDisplayBrightness(brightness)
  }

  fun setUnlockCodeRequired(unlockRequired: Boolean) = coroutineScope.launch {
    connector.connection?.setUnlockCodeRequired(unlockRequired)
  }

  fun setUnlockCodeDisplay(unlockCode: String) = coroutineScope.launch {
    connector.connection?.setUnlockCodeDisplay(unlockCode)
  }

  fun setSpeedLimit(speedLimit: SpeedLimit) = coroutineScope.launch {
    connector.connection?.setSpeedLimit(speedLimit)
  }

  fun setSpeedUnit(speedUnit: Int) = coroutineScope.launch {
    connector.connection?.setSpeedUnit(speedUnit.toSpeedUnit())
  }

  fun setAutomaticHeadlights(automaticHeadlights: Int) = coroutineScope.launch {
    connector.connection
      ?.setAutomaticHeadlights(automaticHeadlights.toAutomaticHeadlights())
  }

  // Gets

  // Yields null when no connection exists.
  suspend fun getSettingsStatus(): Map<String, Any?>? =
      connector.connection?.getSettingsStatus()?.toReactRepresentation()

  // Error

  internal fun onError(error: Throwable) {
    // A throwable without a message is sent as the text "null", because toString on a null String?
    // gives that string.
    emitState("settings_error", mapOf("error" to error.message.toString()))
  }

  companion object {
    private const val TAG = "SettingsWrapper"
  }

  /**
   * Lists the two event names passed to emitState in this class.
   */
  override fun getSupportedEvents(): Array<String> =
      arrayOf(
          // StatusChanged
          "settings_status_changed",
          "settings_error",
      )
}
