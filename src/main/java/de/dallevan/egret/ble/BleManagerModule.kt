/*
 * Exposes a Bluetooth scooter manager to JavaScript as an Expo native module named "BleManager".
 * Building the definition first runs init. On the first call, init installs an RxJava error
 * handler and starts Koin with an emitter and logger bound to this module; later calls only rebind
 * the emitter. The definition then creates one ScooterManager and registers functions that mostly
 * pass their arguments straight to it, with a few converting values on the way. Initializing OTA
 * and the direct reads are async coroutines, so their results and failures reach JS as promises.
 */
package de.dallevan.egret.ble

import android.util.Log
import de.dallevan.egret.ble.utils.toDeviceType
import de.dallevan.egret.ble.utils.toReactRepresentation
import de.dallevan.egret.ble.wrapper.ScooterManager
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import io.reactivex.plugins.RxJavaPlugins
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.dsl.module

class BleManagerModule : Module() {


  override fun definition() = ModuleDefinition {
    // init has to run first, so the Koin graph and the emitter's binding to this module exist
    // before the manager and functions below are set up.
    init()

    // A new manager is created each time the definition is built, and every function in this
    // definition shares that one instance.
    val scooterManager = ScooterManager()
    Name("BleManager")
    // "log_log" (sent by InitLogger) is declared here too, though ScooterManager lists it already.
    Events(*scooterManager.supportedEvents, "log_log")


    // ------------------
    // ---- Connect -----
    // ------------------
    Function<Any?>("getBleState") {
      // A null state reaches JS as null; otherwise the state is converted by toReactRepresentation
      // before it is returned.
      return@Function scooterManager.getBleState()?.toReactRepresentation()
    }

    Function<Any?>("initializePairing") {
      return@Function scooterManager.initializePairing()
    }

    Function<Any?>("cancelPairing") {
      return@Function scooterManager.cancelPairing()
    }

    // A null type from JS is passed through to the manager unchanged.
    Function<Any?, String?>("startScan") { type: String? ->
      return@Function scooterManager.startScan(type)
    }

    Function<Any?>("stopScan") {
      return@Function scooterManager.stopScan()
    }

    Function<Any?, String>("selectScooterForPairing") { name: String ->
      return@Function scooterManager.selectScooterForPairing(name)
    }

    // The type string is converted by toDeviceType before pairing, while the serial is passed on
    // as given, null included.
    Function<Any?, String?, String?>("pair") { type: String?, serial: String? ->
      return@Function scooterManager.pair(type.toDeviceType(), serial)
    }

    Function<Any?>("connect") {
      return@Function scooterManager.connect()
    }

    Function<Any?>("disconnect") {
      return@Function scooterManager.disconnect()
    }


    // ------------------------
    // ------- Settings -------
    // ------------------------
    Function<Any?, Int>("setDisplayBrightness") { brightness: Int ->
      return@Function scooterManager.setDisplayBrightness(brightness)
    }

    Function<Any?, Int>("setLanguage") { language: Int ->
      return@Function scooterManager.setLanguage(language)
    }

    Function<Any?, Boolean>("setUnlockCodeRequired") { unlockCodeRequired: Boolean ->
      return@Function scooterManager.setUnlockCodeRequired(unlockCodeRequired)
    }

    Function<Any?, String>("setUnlockCodeDisplay") { unlockCodeDisplay: String ->
      return@Function scooterManager.setUnlockCodeDisplay(unlockCodeDisplay)
    }

    Function<Any?, Int>("setSpeedLimit") { speedLimit: Int ->
      return@Function scooterManager.setSpeedLimit(speedLimit)
    }

    Function<Any?, Int>("setSpeedUnit") { speedUnit: Int ->
      return@Function scooterManager.setSpeedUnit(speedUnit)
    }

    Function<Any?, Int>("setAutomaticHeadlights") { automaticHeadlight: Int ->
      return@Function scooterManager.setAutomaticHeadlights(automaticHeadlight)
    }

    Function<Any?, Boolean>("setLocked") { locked: Boolean ->
      return@Function scooterManager.setLocked(locked)
    }

    Function<Any?, Boolean>("setLights") { enabled: Boolean ->
      return@Function scooterManager.setLights(enabled)
    }

    Function<Any?, Int>("setDrivingMode") { drivingMode: Int ->
      return@Function scooterManager.setDrivingMode(drivingMode)
    }


    // ------------------
    // -------- Sync ----
    // ------------------
    Function<Any?>("enableSync") {
      return@Function scooterManager.enableSync()
    }

    Function<Any?>("disableSync") {
      return@Function scooterManager.disableSync()
    }

    // A null map from JS is passed through to ScooterManager rather than rejected here.
    Function<Any?, Map<String, Any>?>("selectScooter") { scooterData: Map<String, Any>? ->
      return@Function scooterManager.selectScooter(scooterData)
    }

    Function<Any?>("getCurrentScooter") {
      return@Function scooterManager.getCurrentScooter()
    }


    // ------------------
    // ---------- OTA ---
    // ------------------
    AsyncFunction("initializeOta") Coroutine { type: Int, filePath: String ->
      val success = scooterManager.initializeOta(type, filePath)
      // A false result is turned into a thrown exception, which rejects the JS promise. A true
      // result resolves it with true.
      if (success) {
        return@Coroutine true
      } else {
        throw Exception("Failed to initialize OTA")
      }
    }

    Function<Any?, Int, String>("initializeOtaEy") { type: Int, filePath: String ->
      return@Function scooterManager.initializeOtaEy(type, filePath)
    }

    // The JS name "cleanupOta" is routed to cleanupOtaEy, not to a separate cleanup.
    Function<Any?>("cleanupOta") {
      return@Function scooterManager.cleanupOtaEy()
    }

    Function<Any?, Int, String>("initializeOtaUnit") { type: Int, unit: String ->
      return@Function scooterManager.initializeOtaUnit(type, unit)
    }

    Function<Any?>("cleanupOtaUnit") {
      return@Function scooterManager.cleanupOtaUnit()
    }


    // ------------------
    // ----------- EY ---
    // ------------------
    Function<Any?, Boolean>("setLockedEy") { locked: Boolean ->
      return@Function scooterManager.setLockedEy(locked)
    }

    Function<Any?, Boolean>("setLightsEy") { enabled: Boolean ->
      return@Function scooterManager.setLightsEy(enabled)
    }

    // JS numbers arrive as Double and toInt truncates toward zero, so 2.7 is sent as 2.
    Function<Any?, Double>("requestSerialEy") { ord: Double ->
      return@Function scooterManager.requestSerialEy(ord.toInt())
    }

    Function<Any?>("requestControllerVersionEy") {
      return@Function scooterManager.requestControllerVersionEy()
    }

    Function<Any?>("requestMeterVersionEy") {
      return@Function scooterManager.requestMeterVersionEy()
    }

    Function<Any?, Int>("setDrivingModeEy") { mode: Int ->
      return@Function scooterManager.setDrivingModeEy(mode)
    }

    Function<Any?>("enableXModeEy") {
      return@Function scooterManager.enableXModeEy()
    }

    Function<Any?>("setXModeEy") {
      return@Function scooterManager.setXModeEy()
    }

    Function<Any?, Int>("setSpeedUnitEy") { unit: Int ->
      return@Function scooterManager.setSpeedUnitEy(unit)
    }

    Function<Any?>("requestBatteryCapacityEy") {
      return@Function scooterManager.requestBatteryCapacityEy()
    }

    Function<Any?>("requestTotalMileageEy") {
      return@Function scooterManager.requestTotalMileageEy()
    }

    Function<Any?>("requestSingleMileageEy") {
      return@Function scooterManager.requestSingleMileageEy()
    }


    // ------------------
    // ---- Directly ----
    // ------------------
    AsyncFunction("directly_read_operation_status") Coroutine { scooterData: Any ->
      return@Coroutine operationStatusOrLog(scooterManager, arrayOf(scooterData))
    }

    // Like the operation-status read above, the single JS argument is wrapped in a one-element
    // array and passed with the shared manager to the helper, whose result is returned.
    AsyncFunction("directly_read_settings_status") Coroutine { scooterData: Any ->
      return@Coroutine settingsStatusOrLog(scooterManager, arrayOf(scooterData))
    }
  }


  /**
   * Called from definition each time a module instance is built. Only the first call in a process
   * does the full setup, and every later call takes the early-return path.
   */
  private fun init() {
    Log.d(TAG, "Initializing BleManagerModule, " + this.hashCode() + ".")
    // Koin is started once per process. Module instances created later (e.g. after a JS reload) skip
    // setup and reuse the first instance's graph; its ReactEmitter then sends their events.
    koinApp?.let {
      (it.koin.get<ReactEmitter>() as InitEmitter).module = this
      return
    }

    // Without a handler, RxJava's default rethrows errors that no subscriber can receive, which
    // can crash the app. Here they are only logged.
    val errorHandler: (Throwable) -> Unit = { error ->
      Log.e(TAG, "RxJava ignore unhandled error", error)
    }
    RxJavaPlugins.setErrorHandler(errorHandler)

    // Only checked on the first initialization. A missing React context aborts setup before Koin
    // is started, so koinApp stays null and the next instance tries again.
    val context = appContext.reactContext
      ?: throw IllegalStateException("BleManagerModule requires a valid Context.")

    // These singletons capture this module instance until a later one takes it over. Log output goes
    // through reactLogger, which sends it via reactEmitter.
    val reactEmitter = InitEmitter(this)
    val reactLogger = InitLogger(reactEmitter)
    // These two bindings are added to bleModule, so code resolved from the graph gets this emitter
    // and logger.
    val koinBleModule = module {
      single<ReactEmitter> { reactEmitter }
      single<ReactLogger> { reactLogger }
    }
    // Storing the result is what sends later calls down the early-return path. Calling startKoin a
    // second time in the same process would throw because a Koin application is already running.
    koinApp = startKoin {
      androidLogger()
      androidContext(context)
      modules(bleModule + koinBleModule)
    }
  }

  companion object {
    /**
     * Set once by init and never cleared here, so it lives as long as the process.
     */
    private var koinApp: KoinApplication? = null
    const val TAG: String = "BleManagerModule"
    const val ENABLE_LOGGING_EVENTS = false
  }
}
