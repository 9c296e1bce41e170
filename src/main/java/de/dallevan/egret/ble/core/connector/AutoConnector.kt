package de.dallevan.egret.ble.core.connector

import com.polidea.rxandroidble2.RxBleClient
import de.dallevan.egret.ble.ReactLogger
import de.dallevan.egret.ble.business.connectivity.MacAddressResolver
import de.dallevan.egret.ble.business.scooter.ScooterRepository
import de.dallevan.egret.ble.core.device.DeviceProvider
import de.dallevan.egret.ble.core.pairing.PairingService
import de.dallevan.egret.ble.core.precondition.PreconditionService
import de.dallevan.egret.ble.core.precondition.PreconditionState
import de.dallevan.egret.ble.ey.connector.EyConnection
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * Connects to the selected scooter: once the connection preconditions are READY, its MAC is
 * resolved, it is paired if its type needs it, and the link is established. Any failure or loss
 * of the link goes back to IDLE and is reported on getError(); nothing reconnects by itself.
 */
class AutoConnector(
    private val bleClient: RxBleClient,
    private val scooterRepo: ScooterRepository,
    private val macAddressResolver: MacAddressResolver,
    private val deviceProvider: DeviceProvider,
    private val preconditionService: PreconditionService,
    private val pairingService: PairingService,
    private val reactLogger: ReactLogger
) {
    private val connectionState: BehaviorSubject<ConnectionState> = BehaviorSubject.createDefault(ConnectionState.IDLE)
    private val error: PublishSubject<ConnectionException> = PublishSubject.create()
    private var baseConnection: BaseConnection? = null
    private var preconditionDisposable: Disposable? = null
    private var connectionDisposable: Disposable? = null

    /**
     * The current connection when it is not an EY one.
     */
    val connection: Connection?
        get() = baseConnection as? Connection

    fun getBaseConnection(): BaseConnection? = baseConnection

    fun getEyConnection(): EyConnection? = baseConnection as? EyConnection

    fun getConnectionStateStream(): Observable<ConnectionState> = connectionState

    fun getError(): Observable<ConnectionException> = error

    /**
     * Does nothing unless IDLE. Stays CONNECTING while the preconditions are not READY.
     */
    fun connect() {
        if (connectionState.value != ConnectionState.IDLE) {
            reactLogger.log(TAG, "Already ${connectionState.value}")
            return
        }
        val scooter = scooterRepo.selectedScooter
        if (scooter == null) {
            onError(ConnectionException("No scooter selected"))
            return
        }
        reactLogger.log(TAG, "Connecting to ${scooter.identifier}")
        connectionState.onNext(ConnectionState.CONNECTING)
        preconditionService.requireConnectionPreconditions()
        preconditionDisposable = preconditionService.connectionPreconditionStream
            .startWith(preconditionService.connectionPrecondition)
            .filter { it == PreconditionState.READY }
            .firstElement()
            .subscribe {
                preconditionService.stopRequirePreconditions()
                macAddressResolver.resolveIfNeeded(
                    scooter,
                    onResolved = { establishConnection() },
                    onFailed = { onError(ConnectionException("Scooter ${scooter.identifier} not found")) }
                )
            }
    }

    fun disconnect() {
        reactLogger.log(TAG, "Disconnect")
        stopConnection()
    }

    private fun establishConnection() {
        val deviceType = deviceProvider.getDeviceType()
        connectionDisposable = deviceProvider.getDeviceStream()
            .firstOrError()
            .flatMapObservable { device ->
                if (!device.isPresent) {
                    throw ConnectionException("No device for the selected scooter")
                }
                // A pairing failure is reported with its own exception as cause.
                pairingService.pairForAutoConnect(device.get(), deviceType)
                    .onErrorResumeNext { Completable.error(ConnectionException("Could not pair", it)) }
                    .andThen(bleClient.getBleDevice(device.get().address).establishConnection(false))
            }
            // On the main thread, where the bond broadcasts arrive, so pairing listens before the bond can end.
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ rxBleConnection ->
                reactLogger.log(TAG, "Connected ($deviceType)")
                baseConnection = ConnectionFactory.createConnection(deviceType, rxBleConnection)
                connectionState.onNext(ConnectionState.CONNECTED)
            }, { throwable ->
                onError(throwable as? ConnectionException ?: ConnectionException("Connection failed", throwable))
            })
    }

    private fun onError(exception: ConnectionException) {
        reactLogger.log(TAG, "Connection error: ${exception.message}, cause: ${exception.cause}")
        stopConnection()
        error.onNext(exception)
    }

    /**
     * Only stops requiring preconditions while connect() still waits for them, so those of a scan
     * stay in place.
     */
    private fun stopConnection() {
        if (preconditionDisposable?.isDisposed == false) {
            preconditionService.stopRequirePreconditions()
        }
        preconditionDisposable?.dispose()
        preconditionDisposable = null
        macAddressResolver.cancel()
        connectionDisposable?.dispose()
        connectionDisposable = null
        baseConnection = null
        connectionState.onNext(ConnectionState.IDLE)
    }

    companion object {
        private const val TAG = "AutoConnector"
    }
}
