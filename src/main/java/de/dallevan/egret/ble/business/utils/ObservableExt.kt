package de.dallevan.egret.ble.business.utils

import io.reactivex.Observable

/**
 * Subscribes to the given [Observable]. Is not disposed.
 *
 * @param onNext the callback from the Observable
 */
fun <T> Observable<T>.subscribeForever(onNext : (T) -> Unit) {
    // The returned Disposable is discarded, so the subscription lasts until the source terminates.
    // No error callback is given, so errors reach RxJavaPlugins' global handler.
    subscribe { onNext.invoke(it)  }
}
