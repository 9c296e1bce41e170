@file:JvmName("H810xManagerKt")

package de.dallevan.egret.ble.wrapper

import de.dallevan.egret.ble.business.firmware.h810x.H810xOtaResponse
import de.dallevan.egret.ble.business.firmware.h810x.toH810xOtaResponse
import de.dallevan.egret.ble.core.connector.Connection
import io.reactivex.Observable
import java.util.UUID

val H810X_OTA_SERVICE: UUID = UUID.fromString("02f00000-0000-0000-0000-00000000fe00")
val H810X_OTA_TX: UUID = UUID.fromString("02f00000-0000-0000-0000-00000000ff01")
val H810X_OTA_RX: UUID = UUID.fromString("02f00000-0000-0000-0000-00000000ff02")

/**
 * Packets go to the TX characteristic. The default empty payload is sent as a zero-length write.
 */
suspend fun Connection.writeH810xOta(payload: ByteArray = byteArrayOf()) {
    writeCharacteristic(H810X_OTA_TX, payload)
}

/**
 * Each RX notification is decoded by toH810xOtaResponse. An exception there ends the stream with
 * onError.
 */
fun Connection.notifyH810xOta(): Observable<H810xOtaResponse> {
    return setupNotification(H810X_OTA_RX).map { it.toH810xOtaResponse() }
}
