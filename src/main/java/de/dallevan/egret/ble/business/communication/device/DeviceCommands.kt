/*
 * Reads device identity over the connection. Serial number and model are returned as text, while
 * the hardware, firmware and software revisions are parsed by Version.fromBytes. Each helper is a
 * suspend call that reads one characteristic, so it must be called from a coroutine on an open
 * Connection.
 */
package de.dallevan.egret.ble.business.communication.device

import de.dallevan.egret.ble.business.communication.Version
import de.dallevan.egret.ble.core.connector.Connection

import java.util.UUID

/**
 * These are the standard 16-bit Bluetooth Device Information characteristics placed on the
 * Bluetooth base UUID.
 */
private val MODEL_NUMBER_STRING = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb")
private val SERIAL_NUMBER_STRING = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb")
private val FIRMWARE_REVISION_STRING = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb")
private val HARDWARE_REVISION_STRING = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb")
private val SOFTWARE_REVISION_STRING = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb")

/**
 * decodeToString reads the bytes as UTF-8 and replaces malformed sequences instead of throwing.
 */
suspend fun Connection.getSerialNumber() = readCharacteristic(SERIAL_NUMBER_STRING).decodeToString()

suspend fun Connection.getModel() = readCharacteristic(MODEL_NUMBER_STRING).decodeToString()

suspend fun Connection.getHardwareRevision() = getVersion(readCharacteristic(HARDWARE_REVISION_STRING))

suspend fun Connection.getFirmwareRevision() = getVersion(readCharacteristic(FIRMWARE_REVISION_STRING))

suspend fun Connection.getSoftwareRevision() = getVersion(readCharacteristic(SOFTWARE_REVISION_STRING))

/**
 * This is the single parse point shared by the three revision reads.
 */
private fun getVersion(bytes: ByteArray) = Version.fromBytes(bytes)
