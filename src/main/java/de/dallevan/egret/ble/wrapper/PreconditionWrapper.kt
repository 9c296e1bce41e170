/*
 * Forwards each precondition that the precondition service asks to have resolved to the React side
 * as a "precondition_requested" event. The constructor subscribes to the service's stream and
 * moves delivery to the Android main thread. It then hands each state to resolvePrecondition,
 * which logs the state and emits it in its React representation. Errors in the stream are only
 * logged.
 */
package de.dallevan.egret.ble.wrapper

import de.dallevan.egret.ble.ReactEmitter
import de.dallevan.egret.ble.ReactLogger
import de.dallevan.egret.ble.core.precondition.PreconditionService
import de.dallevan.egret.ble.core.precondition.PreconditionState
import de.dallevan.egret.ble.utils.toReactRepresentation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign

class PreconditionWrapper(
        reactEmitter: ReactEmitter,
        preconditionService: PreconditionService,
        private val reactLogger: ReactLogger
) : BaseWrapper(reactEmitter) {

    /**
     * Holds the stream subscription, which nothing in this class disposes.
     */
    private val disposable = CompositeDisposable()

    init {
        disposable += preconditionService.preconditionToResolve
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { resolvePrecondition(it) },
                        { reactLogger.log(TAG, "Error in precondition stream: $it") }
                )
    }

    internal fun resolvePrecondition(preconditionState: PreconditionState) {
        reactLogger.log(TAG, "resolvePrecondition: $preconditionState")

        emitState("precondition_requested", mapOf("state" to preconditionState.toReactRepresentation()))
    }

    /**
     * Names the single event this wrapper emits, matching the string passed to emitState.
     */
    override fun getSupportedEvents() = arrayOf("precondition_requested")

    companion object {
        private const val TAG = "PreconditionWrapper"
    }
}
