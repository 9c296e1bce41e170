/*
 * Turns the BLE client's adapter state into PreconditionState values and pushes the ones still
 * needing resolution to preconditionToResolve. A require call emits the current state at once,
 * then subscribes to state changes and keeps that single subscription in stateDisposable until
 * stopRequirePreconditions releases it. The connection variant maps disabled location services to
 * READY, while the scan variant passes every state through. Consumers can set
 * permissionsPermanentlyDenied to silence repeats of the current state, and any change of state
 * clears it.
 */
package de.dallevan.egret.ble.core.precondition

import android.annotation.SuppressLint
import android.util.Log
import com.polidea.rxandroidble2.RxBleClient
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

@SuppressLint("CheckResult")
class PreconditionService(private val bleClient: RxBleClient) {
    /**
     * Last state passed to resolve, compared with the next one to decide whether
     * permissionsPermanentlyDenied is reset.
     */
    private var lastPreconditionToResolve: PreconditionState? = null

    private var stateDisposable: Disposable? = null
    /**
     * Subscribers only receive states emitted after they subscribe, so they must subscribe before
     * calling a require method to see its immediate emission.
     */
    val preconditionToResolve: PublishSubject<PreconditionState> = PublishSubject.create()

    var permissionsPermanentlyDenied: Boolean = false

    init {
        Log.i(TAG, "Initial state: $scanPrecondition")
    }

    val scanPreconditionStream: Observable<PreconditionState>
        get() = bleClient.observeStateChanges()
                .map { it.toPrecondition() }

    val scanPrecondition: PreconditionState
        get() = bleClient.state.toPrecondition()

    val connectionPreconditionStream: Observable<PreconditionState>
        get() = bleClient.observeStateChanges()
                .map { it.skipLocationServices() }
                .map { it.toPrecondition() }

    val connectionPrecondition: PreconditionState
        get() = bleClient.state.skipLocationServices().toPrecondition()

    val recommendedScanPermissions: Array<String>
        get() = bleClient.recommendedScanRuntimePermissions

    fun requireScanPreconditions() {
        Log.i(TAG, "Start require scan preconditions ($scanPrecondition)")

        resolve(scanPrecondition)

        // A second require call, of either kind, only re-emits the current state and keeps the
        // existing subscription.
        if (stateDisposable != null) return

        stateDisposable = scanPreconditionStream
                .subscribe { resolve(it) }
    }

    fun requireConnectionPreconditions() {
        Log.i(TAG, "Start require connection preconditions ($connectionPrecondition)")

        resolve(connectionPrecondition)

        if (stateDisposable != null) return

        stateDisposable = connectionPreconditionStream
                .subscribe { resolve(it) }
    }

    fun stopRequirePreconditions() {
        Log.i(TAG, "Stop")
        stateDisposable?.dispose()
        // Cleared so the next require call subscribes again.
        stateDisposable = null
    }

    private fun resolve(precondition: PreconditionState) {
        // Example: after LOCATION_PERMISSION_NOT_GRANTED is emitted and the flag is set, repeats
        // of it are dropped, but BLUETOOTH_NOT_ENABLED clears the flag and is emitted.
        if (precondition != lastPreconditionToResolve) {
            permissionsPermanentlyDenied = false
        }

        lastPreconditionToResolve = precondition

        if (!permissionsPermanentlyDenied) {
            preconditionToResolve.onNext(precondition)
        }
    }
}

internal const val TAG = "PreconditionService"

internal fun RxBleClient.State.toPrecondition(): PreconditionState {
    return when (this) {
        RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> PreconditionState.LOCATION_SERVICES_NOT_ENABLED
        RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> PreconditionState.BLUETOOTH_NOT_AVAILABLE
        RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> PreconditionState.LOCATION_PERMISSION_NOT_GRANTED
        RxBleClient.State.BLUETOOTH_NOT_ENABLED -> PreconditionState.BLUETOOTH_NOT_ENABLED
        RxBleClient.State.READY -> PreconditionState.READY
    }
}

internal fun RxBleClient.State.skipLocationServices(): RxBleClient.State {
    return when (this) {
        RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> RxBleClient.State.READY
        else -> this
    }
}
