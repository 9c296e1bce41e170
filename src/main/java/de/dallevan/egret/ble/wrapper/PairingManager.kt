/*
 * Runs the scooter scan, selection and pairing flow over BLE and reports each step to React as
 * named events via emitState. initializePairing subscribes to the precondition, pairing-action,
 * basic-data and selection streams; startScan collects scooters into scannedScooters;
 * selectScooter records an address; startPairing resolves that address among the scanned scooters
 * and pairs by DeviceType. A successful pairing ends in a pairing_scooter_data_read event, either
 * built locally for EY types or read back through pairingDataConnector. Calls must run scan, then
 * select, then pair, because selection only resolves against scooters already scanned.
 */
package de.dallevan.egret.ble.wrapper

import android.util.Log
import de.dallevan.egret.ble.ReactEmitter
import de.dallevan.egret.ble.ReactLogger
import de.dallevan.egret.ble.business.connectivity.ScannedScooter
import de.dallevan.egret.ble.business.connectivity.ScooterScanner
import de.dallevan.egret.ble.business.storage.ScooterDeviceResolver
import de.dallevan.egret.ble.core.connector.AutoConnector
import de.dallevan.egret.ble.core.device.DeviceType
import de.dallevan.egret.ble.core.pairing.PairingAction
import de.dallevan.egret.ble.core.pairing.PairingDataConnector
import de.dallevan.egret.ble.core.pairing.PairingProgress
import de.dallevan.egret.ble.core.pairing.PairingService
import de.dallevan.egret.ble.core.precondition.PreconditionService
import de.dallevan.egret.ble.core.precondition.PreconditionState
import de.dallevan.egret.ble.utils.toReactRepresentation
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.NoSuchElementException
import java.util.Optional

class PairingManager(
        reactEmitter: ReactEmitter,
        private val preconditionService: PreconditionService,
        private val scanner: ScooterScanner,
        private val deviceResolver: ScooterDeviceResolver,
        private val connector: AutoConnector,
        private val pairingService: PairingService,
        private val pairingDataConnector: PairingDataConnector,
        private val reactLogger: ReactLogger
) : BaseWrapper(reactEmitter) {

  companion object {
    private const val TAG = "PairingManager"
  }

  /**
   * A non-null value means a pairing is running; startPairing refuses to start another until
   * stopPairing sets it back to null.
   */
  private var pairingDisposable: Disposable? = null
  /**
   * A non-null value means a scan is running; startScan returns early on it, and stopScan resets
   * it to null.
   */
  private var scanDisposable: Disposable? = null
  /**
   * Holds the subscriptions made by initializePairing; clearData clears it, which disposes them
   * but lets later initializePairing calls add new ones.
   */
  private val disposable = CompositeDisposable()

  /**
   * Grows while a scan runs and is deduplicated with distinct, so duplicates are judged by
   * ScannedScooter equality.
   */
  private var scannedScooters: List<ScannedScooter> = emptyList()

  private val _error: PublishSubject<Throwable> = PublishSubject.create()

  /**
   * Merges errors from the two services with the local ones pushed by onError, so subscribers see
   * every pairing failure in one stream.
   */
  val error: Observable<Throwable> =
          Observable.merge(pairingService.error, pairingDataConnector.error, _error)

  /**
   * Starts as an empty Optional, so a new subscriber immediately receives the current selection.
   */
  private val selectedScooterAddress: BehaviorSubject<Optional<String>> =
          BehaviorSubject.createDefault(Optional.empty())

  /**
   * Resolves the address at read time, so it is null when nothing is selected or when the address
   * is not among scannedScooters. Selecting "AA" before any scan yields null until a scooter with
   * address AA has been scanned.
   */
  private val selectedScooter: ScannedScooter?
    get() = selectedScooterAddress.value?.map { address ->
      scannedScooters.firstOrNull { it.device.address == address }
    }?.orElse(null)

  /**
   * Only records the address; whether it matches a scanned scooter is checked later by
   * onSelectedScooterChanged and selectedScooter.
   */
  fun selectScooter(address: String) {
    logLog("Select scooter: $address")
    selectedScooterAddress.onNext(Optional.of(address))
  }

  /**
   * Disconnects any active connection before requesting scan preconditions. All four subscriptions
   * deliver on the main thread, so the handlers and the shared fields are touched from one thread.
   */
  fun initializePairing() {
    connector.disconnect()
    preconditionService.requireScanPreconditions()
    // If the ble precondition changes, stop requiring the preconditions once they are ready
    disposable +=
            preconditionService
                    .scanPreconditionStream
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { onPreconditionChanged(it) }

    // Forward pairing actions
    disposable +=
            pairingService
                    .pairingActions
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { onPairingStateChanged(it) }

    // If the scooter data("scooter serial") changes, emit it or error
    disposable +=
            pairingDataConnector
                    .basicDataStream
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onScooterDataRead(it) }, { onError(it) })

    // If the selected scooter changes, emit scooter selected state
    disposable +=
            selectedScooterAddress
                    .distinctUntilChanged()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { onSelectedScooterChanged(it) }

    // when a new pairing is initialized, reset the pairing state
    emitPairingProgressChanged(PairingProgress.IDLE)
  }

  // Function to be called from the outside to clear the pairing state
  fun clearPairing() {
    // clearData runs first and disposes the selection subscription, so the reset below is not seen
    // by onSelectedScooterChanged and raises no "Scooter not found" event.
    logLog("Clear pairing")
    clearData()
    // Reset selectedScooter to null value
    scannedScooters = emptyList()
    selectedScooterAddress.onNext(Optional.empty())
    pairingDataConnector.clear()
    // Reset the pairing state
    emitPairingProgressChanged(PairingProgress.IDLE)
  }

  internal fun onPreconditionChanged(state: PreconditionState) {
    logLog("Precondition changed: $state")
    when (state) {
      // Only READY ends the request; every other state leaves the preconditions required.
      PreconditionState.READY -> preconditionService.stopRequirePreconditions()
      else -> {}
    }
  }

  private fun onSelectedScooterChanged(selectedScooterAddress: Optional<String>) {
    logLog("Selected scooter change 1: $selectedScooterAddress")
    // An empty Optional and an address missing from scannedScooters both end as null and take the
    // error branch. Because of distinctUntilChanged, selecting the same address twice reports only
    // once.
    selectedScooterAddress.map { address ->
      scannedScooters.firstOrNull { it.device.address == address }
    }?.orElse(null).let { scooter ->
      if (scooter != null) {
        logLog("Selected scooter change 2: ${scooter.device.address}")
        emitState("pairing_scooterSelected", mapOf("address" to scooter.device.address))
      } else {
        logLog("Selected scooter change 3: Scooter not found")
        emitState("pairing_error", mapOf("error" to "Scooter not found"))
      }
    }
  }

  internal fun onError(error: Throwable) {
    logLog("Pairing Error: ${error.message}")
    // A null message becomes the text "null" through toString.
    emitState("pairing_error", mapOf("error" to error.message.toString()))
    emitPairingProgressChanged(PairingProgress.IDLE)
    _error.onNext(error)
  }

  private fun onScooterDataRead(scooterData: Optional<BasicScooterData>) {
    Log.i(TAG, "Emitting scooter data: $scooterData")
    logLog("Emitting scooter data: $scooterData")
    // An empty Optional makes get throw NoSuchElementException, which is only logged. Progress is
    // reset to IDLE in every case, and on success emitBasicScooterData has already sent IDLE once.
    try {
      emitBasicScooterData(scooterData.get())
    } catch (e: NoSuchElementException) {
      Log.e(TAG, "No scooter data available")
    } catch (e: Exception) {
      Log.e(TAG, "Error emitting scooter data: $e")
    }
    emitPairingProgressChanged(PairingProgress.IDLE)
  }

  /**
   * Unlike clearPairing, this keeps the initializePairing subscriptions alive, so the empty
   * selection below reaches onSelectedScooterChanged.
   */
  fun resetState() {
    stopScan()
    stopPairing()

    selectedScooterAddress.onNext(Optional.empty())
    scannedScooters = emptyList()
    emitPairingProgressChanged(PairingProgress.IDLE)
  }

  fun startScan(scooterIdentifier: String? = null) {
    logLog("Start scan")
    // The disconnect happens before the guard, so it runs even when a scan is already active.
    connector.disconnect()
    if (scanDisposable != null) {
      Log.w(TAG, "Already scanning")
      return
    }

    val scanObservable =
            if (scooterIdentifier != null) {
              scanner.scanSpecificScooter(scooterIdentifier)
            } else {
              scanner.scanAnyScooter()
            }

    // doFinally runs on completion, error or disposal, so stopScan always clears scanDisposable
    // and reports scanning false once the scan ends.
    scanDisposable =
            scanObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { Log.i(TAG, "Start scan") }
                    .doFinally { stopScan() }
                    .subscribe(
                            { scooter ->
                              scannedScooters = (scannedScooters + scooter).distinct()
                              // The whole list is re-sent on each result. After A, B and then A
                              // again, distinct keeps [A, B], and both entries are emitted again.
                              emitState(
                                      "pairing_scannedScooters",
                                      mapOf(
                                              "scannedScooters" to
                                                      scannedScooters.map {
                                                        it.toReactRepresentation()
                                                      }
                                      )
                              )
                            },
                            { onError(it) }
                    )
    emitState("pairing_scanStateChanged", mapOf("scanning" to true))
  }

  fun stopScan() {
    logLog("Stop scan")
    Log.i(TAG, "Stop scan")
    scanDisposable?.dispose()
    scanDisposable = null
    emitState("pairing_scanStateChanged", mapOf("scanning" to false))
  }

  fun startPairing(scooterType: DeviceType, knownSerial: String? = null) {
    logLog("Start pairing")
    // IN_PROGRESS is sent before the guards; every early exit below sends IDLE again, except the
    // "Already pairing" return.
    emitPairingProgressChanged(PairingProgress.IN_PROGRESS)
    if (pairingDisposable != null) {
      logLog("Already pairing")
      Log.w(TAG, "Already pairing")
      return
    }
    // Both EY types need a serial, and an empty string is rejected like null, which is what makes
    // the later knownSerial!! uses for these types succeed.
    if (scooterType == DeviceType.EY || scooterType == DeviceType.EY_NO_PAIRING) {
      if (knownSerial.isNullOrEmpty()) {
        logLog("Serial number is required for EY scooter")
        emitState(
                "pairing_error",
                mapOf("error" to "Serial number is required for EY scooter")
        )
        emitPairingProgressChanged(PairingProgress.IDLE)
        return
      }
    }

    selectedScooter?.let { scooter ->
      if (scooterType == DeviceType.EY_NO_PAIRING) {
        logLog("Pairing EY6")
        onPairedEY6(scooter, knownSerial!!)
        emitPairingProgressChanged(PairingProgress.IDLE)
        return
      }

      logLog(
              "Pairing scooter with type: ${scooterType.name}, and serial: ${knownSerial ?: "<not provided>"}"
      )
      // DEFAULT uses pair; every other type goes through pairEy.
      pairingDisposable =
              if (scooterType == DeviceType.DEFAULT) {
                // On success, onPairedDefault asks pairingDataConnector for basic data. The result
                // only reaches React through the basicDataStream subscription made in
                // initializePairing.
                pairingService
                        .pair(scooter.device)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { Log.i(TAG, "Start pairing") }
                        // Called after error or onComplete
                        .doFinally { stopPairing() }
                        .subscribe({ onPairedDefault(scooter) }, { onError(it) })
              } else {
                // On success the scooter data is built locally from the known serial instead of
                // being read from the device.
                pairingService
                        .pairEy(scooter.device)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                          Log.i(TAG, "Start pairing Ey")
                          logLog("Subscribe to pairing Ey")
                        }
                        .doOnError { error ->
                          Log.e(TAG, "Error pairing Ey: $error")
                          logLog("Error pairing Ey in subscription: $error")
                        }
                        // Called after error or onComplete
                        .doFinally { stopPairing() }
                        .subscribe({ onPairedEY(scooter, knownSerial!!) }, { onError(it) })
              }
    }
            ?: run {
              // With no resolvable selection nothing is paired; progress returns to IDLE and no
              // pairing_error is emitted.
              logLog("Scooter not found: ${selectedScooterAddress.value}")
              Log.e(TAG, "Scooter not found: ${selectedScooterAddress.value}")
              emitPairingProgressChanged(PairingProgress.IDLE)
            }
  }

  private fun onPairedDefault(scooter: ScannedScooter) {
    logLog("Paired default")
    Log.i(TAG, "Device paired: $scooter")
    // Links the BLE device to the scanned identifier before any data request goes out for that
    // device.
    deviceResolver.associateBluetoothDeviceWithIdentifier(scooter.device, scooter.identifier)
    pairingDataConnector.connectAndRequestBasicData(scooter.device.address, DeviceType.DEFAULT)
    emitState("pairing_pairingStateChanged", mapOf("paired" to true))
  }

  private fun onPairingStateChanged(pairingAction: PairingAction) {}

  private fun onPairedEY(scooter: ScannedScooter, knownSerial: String) {
    logLog("Paired EY")
    Log.i(TAG, "Device paired: $scooter")
    deviceResolver.associateBluetoothDeviceWithIdentifier(scooter.device, scooter.identifier)
    emitState("pairing_pairingStateChanged", mapOf("paired" to true))
    emitBasicScooterData(getEYBasicScooterData(scooter, knownSerial))
  }

  private fun onPairedEY6(scooter: ScannedScooter, knownSerial: String) {
    logLog("Paired EY6")
    Log.i(TAG, "Device paired: $scooter")
    deviceResolver.associateBluetoothDeviceWithIdentifier(scooter.device, scooter.identifier)
    emitState("pairing_pairingStateChanged", mapOf("paired" to true))
    emitBasicScooterData(getEYBasicScooterData(scooter, knownSerial))
  }

  /**
   * Only identifier and serialNumber come from the scooter; every other field keeps the
   * BasicScooterData defaults.
   */
  private fun getEYBasicScooterData(scooter: ScannedScooter, knownSerial: String): BasicScooterData {
    return BasicScooterData(
            identifier = scooter.identifier,
            serialNumber = knownSerial,
    )
  }

  /**
   * The defaults mean EY results report, for example, batteryLevel 80, speedUnit "km" and firmware
   * "0.0.0" rather than values read from the scooter.
   */
  data class BasicScooterData(
          val identifier: String,
          val serialNumber: String,
          val batteryLevel: Int? = 80,
          val speedUnit: String? = "km",
          val rangeEco: Double? = 0.0,
          val rangeTour: Double? = 0.0,
          val rangeSport: Double? = 0.0,
          val errorCode: Int? = 0,
          val lastDrivingMode: Int? = 1,
          val speedLimit: Int? = 0,
          val firmware: String? = "0.0.0",
          val hardware: String? = "0.0.0",
          val bleSoftwareVersion: String? = "0.0.0"
  )

  /**
   * Every field is forwarded under its own name, and progress is then set to IDLE because this
   * event ends a pairing.
   */
  private fun emitBasicScooterData(scooterData: BasicScooterData) {
    emitState(
            "pairing_scooter_data_read",
            mapOf(
                    "identifier" to scooterData.identifier,
                    "serialNumber" to scooterData.serialNumber,
                    "batteryLevel" to scooterData.batteryLevel,
                    "speedUnit" to scooterData.speedUnit,
                    "rangeEco" to scooterData.rangeEco,
                    "rangeTour" to scooterData.rangeTour,
                    "rangeSport" to scooterData.rangeSport,
                    "errorCode" to scooterData.errorCode,
                    "lastDrivingMode" to scooterData.lastDrivingMode,
                    "speedLimit" to scooterData.speedLimit,
                    "firmware" to scooterData.firmware,
                    "hardware" to scooterData.hardware,
                    "bleSoftwareVersion" to scooterData.bleSoftwareVersion,
            )
    )
    emitPairingProgressChanged(PairingProgress.IDLE)
  }

  private fun emitPairingProgressChanged(state: PairingProgress) {
    logLog("Pairing state changed: $state")
    // Progress is sent as its ordinal, so reordering the PairingProgress entries changes the
    // numbers the React side receives.
    emitState("pairing_progress_changed", mapOf("progress" to state.ordinal))
  }

  /**
   * Reached from doFinally after pairing completes or fails, and from resetState and clearData;
   * setting the field to null allows the next startPairing.
   */
  private fun stopPairing() {
    logLog("Stop pairing")
    Log.i(TAG, "Stop pairing")
    pairingDisposable?.dispose()
    pairingDisposable = null
  }

  /**
   * Stops scan and pairing, then drops the initializePairing subscriptions, so initializePairing
   * has to run again before stream events are forwarded.
   */
  private fun clearData() {
    stopScan()
    stopPairing()
    disposable.clear()
  }

  private fun logLog(message: String) {
    reactLogger.log(TAG, message)
  }

  /**
   * Lists every event name this class emits, plus info_error, which is not emitted here.
   */
  override fun getSupportedEvents(): Array<String> {
    return arrayOf(
        "pairing_scannedScooters", "pairing_scanStateChanged", "pairing_scooterSelected",
        "pairing_pairingStateChanged", "pairing_scooter_data_read", "pairing_progress_changed",
        "pairing_error", "info_error"
    )
  }
}
