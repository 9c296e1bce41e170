/*
 * Maps a device type to its connection wrapper: both EY types get EyConnection, and every other
 * type falls through to the generic Connection.
 */
package de.dallevan.egret.ble.core.connector

import com.polidea.rxandroidble2.RxBleConnection
import de.dallevan.egret.ble.core.device.DeviceType
import de.dallevan.egret.ble.ey.connector.EyConnection

object ConnectionFactory {

    fun createConnection(deviceType: DeviceType, rxBleConnection: RxBleConnection): BaseConnection {
        return when (deviceType) {
            DeviceType.EY -> EyConnection(rxBleConnection)
            DeviceType.EY_NO_PAIRING -> EyConnection(rxBleConnection)
            else -> Connection(rxBleConnection)
        }
    }
}
