/*
 * Reads scooter and Bluetooth chip details from fixed characteristic UUIDs on a Connection. The
 * identifier and chip type are decoded from bytes to text. The chip software revision depends on
 * the device's own software revision, which is read first.
 */
package de.dallevan.egret.ble.business.communication.scooter

import de.dallevan.egret.ble.business.communication.Version
import de.dallevan.egret.ble.business.communication.device.getSoftwareRevision
import de.dallevan.egret.ble.core.connector.Connection

import java.util.UUID

private val SCOOTER_IDENTIFIER: UUID = UUID.fromString("70D1B672-EBA5-4D76-868F-6D1B66108FDC")
private val BLUETOOTH_CHIP_TYPE: UUID = UUID.fromString("70D1B673-EBA5-4D76-868F-6D1B66108FDC")
private val BLUETOOTH_CHIP_SOFTWARE_REVISION: UUID = UUID.fromString("70D1B674-EBA5-4D76-868F-6D1B66108FDC")

suspend fun Connection.getScooterIdentifier() =
    readCharacteristic(SCOOTER_IDENTIFIER).decodeToString()

suspend fun Connection.getBluetoothChipType() =
    readCharacteristic(BLUETOOTH_CHIP_TYPE).decodeToString()

suspend fun Connection.getBluetoothChipSoftwareRevision() =
    if (getSoftwareRevision() <= Version(0, 1, 1)) {
        Version(0, 0, 0)
    } else {
        readCharacteristic(BLUETOOTH_CHIP_SOFTWARE_REVISION).version
    }

private val ByteArray.version: Version
    get() = Version.fromBytes(this)
