/*
 * Bonds Bluetooth devices and reports the outcome as an RxJava Completable. A broadcast receiver
 * registered at construction pushes every pairing action into pairingActions. waitForBondResult
 * listens there for the target address, completing on BONDED, failing on NONE and giving up after
 * 30 seconds. pair calls createBond directly. pairEy first opens a connection, subscribes to the
 * handshake notification, writes the handshake, sets a fixed PIN and only then requests the bond.
 * The EY connection and notification subscriptions are held in two fields that disconnectEy clears
 * when the bond wait ends.
 */
package de.dallevan.egret.ble.core.pairing

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.util.Log
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.Timeout
import de.dallevan.egret.ble.ReactLogger
import de.dallevan.egret.ble.core.device.DeviceType
import de.dallevan.egret.ble.core.precondition.PreconditionService
import de.dallevan.egret.ble.core.precondition.PreconditionState
import de.dallevan.egret.ble.ey.connector.EyConnection
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Used by both pair and pairEy: if no BONDED or NONE action for the device arrives within 30 000
 * ms, the Completable fails with a TimeoutException.
 */
private const val PAIRING_TIMEOUT_MS = 30_000L

/** Device carried by a bluetooth broadcast intent. */
internal val Intent.bluetoothDevice: BluetoothDevice?
    get() = getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

/** Pairing variant carried by a pairing request intent, UNKNOWN if absent. */
internal val Intent.pairingVariant: PairingVariant
    get() = PairingVariant.fromExtra(
        getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, PairingVariant.UNKNOWN.extra)
    )

class PairingService(
    context: Context,
    private val preconditionService: PreconditionService,
    private val bleClient: RxBleClient,
    private val reactLogger: ReactLogger
) {

    // Hot stream fed by the receiver; a subscriber sees only actions broadcast after it
    // subscribes, so a bond result that arrived earlier is missed.
    val pairingActions: PublishSubject<PairingAction> = PublishSubject.create()
    // Never terminated; it receives a PairingException only when pairEy's bond request returns
    // false, and that does not fail the pairEy Completable itself.
    val error: PublishSubject<Throwable> = PublishSubject.create()
    private var eyConnectDisposable: Disposable? = null
    private var eyHandshakeNotifyDisposable: Disposable? = null
    private val job = Job()
    // Main-thread scope in which the handshake write and bond request run; coroutines launched
    // here are children of job.
    val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main) + job
    init {
        // Every received action is forwarded unchanged, whatever its device, and filtering is left
        // to subscribers.
        PairingReceiver { pairingActions.onNext(it) }.also { receiver ->
            context.registerReceiver(receiver, receiver.filter)
        }
    }

    // Gives the client's bonded devices only when the scan precondition is READY. Otherwise, or
    // when the client throws UnsupportedOperationException, the result is an empty list rather
    // than an error.
    fun getPairedDevices(): List<BluetoothDevice> {
        return try {
            if (preconditionService.scanPrecondition == PreconditionState.READY) {
                bleClient.bondedDevices.map { bleDevice -> bleDevice.bluetoothDevice }
            } else {
                listOf()
            }
        } catch (e: UnsupportedOperationException) {
            listOf()
        }
    }

    fun getNonPairableDeviceByMac(mac: String): BluetoothDevice? {
        // A MAC found among the bonded addresses gives null, and any other MAC gives the client's
        // device. Because getPairedDevices is empty when not READY, every MAC then yields a
        // device.
        return if (getPairedDevices().map { device -> device.address }.contains(mac)) {
            null
        } else {
            bleClient.getBleDevice(mac)?.bluetoothDevice
        }
    }

    fun pair(device: BluetoothDevice): Completable {
        // defer re-reads the bond state on each subscription, so an already bonded device
        // completes at once without a new bond request.
        return Completable.defer {
            reactLogger.log(TAG, "Pairing device: $device")
            if (device.bonding == BondState.BONDED) {
                reactLogger.log(TAG, "Already bonded")
                Completable.complete()
            } else {
                waitForBondResult(device)
                    .timeout(
                        PAIRING_TIMEOUT_MS, TimeUnit.MILLISECONDS
                    )
                    .doOnSubscribe {
                        reactLogger.log(TAG, "Creating bond")
                        // Runs once per subscription; a false result is thrown here, which makes
                        // the Completable fail with PairingException at once instead of waiting
                        // for the timeout.
                        val bondingRequestSent = device.createBond()
                        reactLogger.log(TAG, "Bonding request sent, success: $bondingRequestSent")
                        if (!bondingRequestSent) {
                            throw PairingException()
                        }
                    }
            }
        }
    }

    // Uses the same bond wait as pair, but the bond is requested only after connecting and writing
    // the EY handshake; a connection failure is only logged, so the Completable then ends by
    // timeout.
    fun pairEy(device: BluetoothDevice): Completable {
        return Completable.defer {
            if (device.bonding == BondState.BONDED) {
                reactLogger.log(TAG, "Already bonded")
                Completable.complete()
            } else {
                waitForBondResult(device)
                    .timeout(
                        PAIRING_TIMEOUT_MS, TimeUnit.MILLISECONDS
                    )
                    .doFinally {
                        // Releases the EY connection and notification subscriptions once bonding
                        // ends: bonded, refused, timed out or disposed.
                        disconnectEy()
                    }
                    .doOnSubscribe {
                        // A false bond request is reported on the error subject only, so this
                        // Completable keeps waiting until a NONE action or the timeout.
                        initEyPairing(device.address) { bondingRequestSent ->
                            reactLogger.log(
                                TAG,
                                "Bonding request sent: $bondingRequestSent"
                            )
                            if (!bondingRequestSent) {
                                emitPairingError()
                            }
                        }
                    }
            }
        }
    }

    private fun initEyPairing(
        mac: String, onBondingRequestSent: (Boolean) -> Unit
    ) {
        reactLogger.log(TAG, "Initiating EY connection")
        // Each call replaces the previous connection disposable without disposing it; pairEy has
        // already released it when the previous attempt ended.
        eyConnectDisposable = bleClient.getBleDevice(mac).establishConnection(
            false, Timeout(10_000L, TimeUnit.MILLISECONDS)
        ).doOnError { throwable ->
            reactLogger.log(TAG, "Could not connect to EY 1: $throwable")
        }.subscribe({ connection ->
            reactLogger.log(TAG, "Connected to EY")
            val eyConnection = EyConnection(connection)
            setupEyHandshakeNotify(eyConnection, mac, onBondingRequestSent)
        }, { throwable ->
            Log.e(TAG, "Could not connect to EY", throwable)
            reactLogger.log(TAG, "Could not connect to EY 2: $throwable")
        })
    }

    fun pairForAutoConnect(device: BluetoothDevice, deviceType: DeviceType): Completable {
        // Logs at call time, before anything subscribes. EY_NO_PAIRING completes at once without
        // bonding, EY takes the handshake path, and every other type uses a plain createBond.
        reactLogger.log(TAG, "pairForAutoConnect: $device, type=$deviceType")
        return when (deviceType) {
            DeviceType.EY_NO_PAIRING -> {
                Completable.complete()
            }

            DeviceType.EY -> pairEy(device = device)
            else -> pair(device = device)
        }
    }

    private fun setupEyHandshakeNotify(
        eyConnection: EyConnection,
        mac: String,
        onBondingRequestSent: (Boolean) -> Unit
    ) {
        reactLogger.log(TAG, "Setting up EY handshake notify")
        // Stored so disconnectEy can end the notification; received handshake bytes are only
        // logged and do not affect the bond result.
        eyHandshakeNotifyDisposable =
            eyConnection.setupHandshakeNotification().doOnSubscribe {
                // The write is started by subscribing to the notification stream, not by the
                // arrival of a notification.
                writeEyHandshakeAndBond(eyConnection, mac, onBondingRequestSent)
            }.doOnError { throwable ->
                reactLogger.log(TAG, "Could not setup EY handshake notify 1: $throwable")
            }.subscribe({ bytes ->
                Log.d(TAG, "Ey handshake received")
            }, { throwable ->
                Log.e(TAG, "Ey handshake notify failed: $throwable")
                reactLogger.log(TAG, "Could not setup EY handshake notify 2: $throwable")
            })
    }

    private fun writeEyHandshakeAndBond(
        eyConnection: EyConnection,
        mac: String,
        onBondingRequestSent: (Boolean) -> Unit
    ) {
        reactLogger.log(TAG, "Writing EY handshake")
        // Failures here are only logged. onBondingRequestSent is then never invoked, so pairEy
        // waits for the bond timeout.
        coroutineScope.launch {
            try {
                eyConnection.writeHandshake()
                reactLogger.log(TAG, "Ey handshake written")
                Log.d(TAG, "Ey handshake written")
                // Looks the device up again by MAC after the write; a null result ends the
                // coroutine without calling onBondingRequestSent.
                val bleDevice = bleClient.getBleDevice(mac)
                if (bleDevice == null) {
                    reactLogger.log(TAG, "Failed to get device for bonding")
                    Log.e(TAG, "Failed to get device for bonding")
                    return@launch
                }
                // The Boolean result of setPin is ignored, so the bond is requested even if
                // setting the PIN fails.
                bleDevice.bluetoothDevice.setPin("0000".toByteArray())
                val bondingRequestSent = bleDevice.bluetoothDevice.createBond()
                onBondingRequestSent(bondingRequestSent)
                reactLogger.log(TAG, "Bonding request sent: $bondingRequestSent")
            } catch (throwable: Exception) {
                Log.e(TAG, "Ey handshake write failed: $throwable")
                reactLogger.log(TAG, "Ey handshake write failed: $throwable")
            }
        }
    }

    private fun waitForBondResult(device: BluetoothDevice): Completable {
        return Completable.create { emitter ->
            val disposable = pairingActions.filter {
                // Only actions for the same address count; actions for other devices, including
                // concurrent pairings, are ignored.
                it.device.address == device.address
            }.subscribe { action ->
                reactLogger.log(TAG, "Pairing action: $action")
                when (action.bonding) {
                    BondState.BONDED -> {
                        emitter.onComplete()
                    }

                    BondState.NONE -> {
                        // If the emitter is already disposed, for example after the timeout fired,
                        // tryOnError drops the error instead of passing it to the global error
                        // handler.
                        emitter.tryOnError(PairingException())
                    }

                    // Intermediate and unrecognised states are ignored, and the wait goes on until
                    // BONDED, NONE or the timeout.
                    BondState.BONDING -> {}
                    BondState.UNKNOWN -> {}
                }
            }
            // Ties the subject subscription to this Completable, so completion, error, timeout or
            // disposal all unsubscribe from pairingActions.
            emitter.setDisposable(disposable)
        }
    }

    private fun disconnectEy() {
        eyConnectDisposable?.dispose()
        eyHandshakeNotifyDisposable?.dispose()
        // Nulling after disposing makes a repeated call a no-op.
        eyConnectDisposable = null
        eyHandshakeNotifyDisposable = null
    }

    private fun emitPairingError() {
        error.onNext(PairingException())
    }

    companion object {
        internal const val TAG = "PairingService"
    }
}
