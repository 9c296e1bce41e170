/*
 * Subscribes with only an onNext callback and drops the returned Disposable.
 */
package de.dallevan.egret.ble.core.utils

import io.reactivex.Observable

fun <T> Observable<T>.subscribeForever(onNext: (T) -> Unit) {
    subscribe { onNext(it) }
}
