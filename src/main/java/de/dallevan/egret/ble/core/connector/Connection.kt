/*
 * Serves as the default connection for device types without a dedicated wrapper, and adds OTA
 * notification setup found by service structure rather than by a fixed characteristic.
 */
package de.dallevan.egret.ble.core.connector

import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.Observable
import java.util.UUID

class Connection(rxBleConnection: RxBleConnection) : BaseConnection(rxBleConnection) {

    override val TAG = "Connection"

    /**
     * Only the service of the given uuid is searched, in characteristic order; if none matches,
     * the returned Observable completes immediately without emitting.
     */
    suspend fun setupOtaNotification(uuid: UUID): Observable<ByteArray> {
        // Pick the first characteristic of the service that has a client characteristic configuration descriptor
        val characteristic = getCharacteristic(uuid).service.characteristics.firstOrNull {
            it.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")) != null
        }
        if (characteristic != null) {
            return setupNotification(characteristic)
        }
        return Observable.empty()
    }

}
