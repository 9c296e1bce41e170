@file:JvmName("PreconditionServiceKt")

package de.dallevan.egret.ble.core.precondition

import com.polidea.rxandroidble2.RxBleClient

internal const val TAG = "PreconditionService"

/**
 * Exhaustive over the library enum, so a new library state fails to compile until it is mapped
 * here.
 */
internal fun RxBleClient.State.toPrecondition(): PreconditionState {
    return when (this) {
        RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> PreconditionState.LOCATION_SERVICES_NOT_ENABLED
        RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> PreconditionState.BLUETOOTH_NOT_AVAILABLE
        RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> PreconditionState.LOCATION_PERMISSION_NOT_GRANTED
        RxBleClient.State.BLUETOOTH_NOT_ENABLED -> PreconditionState.BLUETOOTH_NOT_ENABLED
        RxBleClient.State.READY -> PreconditionState.READY
    }
}

/**
 * Only LOCATION_SERVICES_NOT_ENABLED is rewritten; for example, BLUETOOTH_NOT_ENABLED still passes
 * through unchanged.
 */
internal fun RxBleClient.State.skipLocationServices(): RxBleClient.State {
    return when (this) {
        RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> RxBleClient.State.READY
        else -> this
    }
}
