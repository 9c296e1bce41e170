/*
 * Extension functions on Connection that change and read device settings over three GATT
 * characteristics. Most setters build a frame through sendSettingsCommand (one command byte, then
 * the payload) and write it to SETTINGS_COMMAND. The customer name is read and written directly on
 * its own characteristic, with no command byte. The settings status can be read once or observed
 * through notifications, and both paths decode it with Settings.fromBytes.
 */
package de.dallevan.egret.ble.business.communication.settings

import de.dallevan.egret.ble.business.communication.toPayload
import de.dallevan.egret.ble.core.connector.Connection
import io.reactivex.Observable
import java.util.UUID
import kotlin.text.Charsets

/**
 * The command code is always the first byte of the frame written to SETTINGS_COMMAND.
 */
private const val SET_LANGUAGE: Byte = 1
private const val SET_DISPLAY_BRIGHTNESS: Byte = 2
private const val SET_OPTION_UNLOCK_SCOOTER_DISPLAY: Byte = 3
private const val SET_UNLOCK_CODE_DISPLAY: Byte = 4
private const val SET_ACTIVATION: Byte = 5
private const val SET_ACTIVATION_CODE: Byte = 6
private const val SET_SPEED_LIMIT_ENABLED: Byte = 7
private const val SET_SPEED_LIMIT: Byte = 8
private const val SET_SPEED_UNIT: Byte = 9
private const val SET_BLUETOOTH_ALWAYS_ON: Byte = 10
private const val SET_SERIAL_NUMBER: Byte = 12
private const val SET_AUTOMATIC_HEADLIGHTS: Byte = 13

/**
 * Command frames are written to SETTINGS_COMMAND, status is read or observed from SETTINGS_STATUS,
 * and CUSTOMER_NAME holds the raw name bytes.
 */
private val SETTINGS_COMMAND = UUID.fromString("BCCAE7E1-458D-4554-8D8A-DDADD926EFE3")
private val SETTINGS_STATUS = UUID.fromString("BCCAE7E2-458D-4554-8D8A-DDADD926EFE3")
private val CUSTOMER_NAME = UUID.fromString("BCCAE7E3-458D-4554-8D8A-DDADD926EFE3")

/**
 * The frame is the command byte followed by the payload. The empty default payload gives a
 * one-byte frame. For example, SET_SPEED_UNIT with a payload of 1 becomes [9, 1].
 */
private suspend fun Connection.sendSettingsCommand(
        command: Byte,
        payload: ByteArray = byteArrayOf(),
) {
    this.writeCharacteristic(SETTINGS_COMMAND, byteArrayOf(command) + payload)
}

/**
 * Wraps a single payload byte so that enum- and flag-based setters share the array overload.
 */
private suspend fun Connection.sendSettingsCommand(
        command: Byte,
        payload: Byte,
) {
    this.sendSettingsCommand(command, byteArrayOf(payload))
}

suspend fun Connection.setLanguage(language: Language) {
    this.sendSettingsCommand(SET_LANGUAGE, language.byte)
}

suspend fun Connection.setDisplayBrightness(brightness: Int) {
    // toByte keeps only the low 8 bits, so 300 is sent as 44.
    this.sendSettingsCommand(SET_DISPLAY_BRIGHTNESS, brightness.toByte())
}

suspend fun Connection.setUnlockCodeRequired(required: Boolean) {
    this.sendSettingsCommand(SET_OPTION_UNLOCK_SCOOTER_DISPLAY, required.toPayload())
}

suspend fun Connection.setUnlockCodeDisplay(code: String) {
    // The 4 and US-ASCII are passed to toPayload. The resulting bytes follow the command byte in
    // the frame.
    this.sendSettingsCommand(SET_UNLOCK_CODE_DISPLAY, code.toPayload(4, Charsets.US_ASCII))
}

suspend fun Connection.setActivation(activate: Boolean) {
    this.sendSettingsCommand(SET_ACTIVATION, activate.toPayload())
}

suspend fun Connection.setActivationCode(code: String) {
    this.sendSettingsCommand(SET_ACTIVATION_CODE, code.toPayload(4, Charsets.US_ASCII))
}

suspend fun Connection.setSpeedLimit(speedLimit: SpeedLimit) {
    this.sendSettingsCommand(SET_SPEED_LIMIT, speedLimit.byte)
}

suspend fun Connection.setSpeedUnit(speedUnit: SpeedUnit) {
    this.sendSettingsCommand(SET_SPEED_UNIT, speedUnit.byte)
}

suspend fun Connection.setBluetoothAlwaysOn(on: Boolean) {
    this.sendSettingsCommand(SET_BLUETOOTH_ALWAYS_ON, on.toPayload())
}

suspend fun Connection.setSerialNumber(serialNumber: String) {
    this.sendSettingsCommand(SET_SERIAL_NUMBER, serialNumber.toPayload(17, Charsets.US_ASCII))
}

suspend fun Connection.getCustomerName(): String {
    // decodeToString uses UTF-8, matching the charset that setCustomerName writes with. Malformed
    // sequences are replaced rather than thrown.
    return this.readCharacteristic(CUSTOMER_NAME).decodeToString()
}

suspend fun Connection.setCustomerName(customerName: String) {
    this.writeCharacteristic(CUSTOMER_NAME, customerName.toPayload(20, Charsets.UTF_8))
}

suspend fun Connection.setAutomaticHeadlights(automaticHeadlights: AutomaticHeadlights) {
    this.sendSettingsCommand(SET_AUTOMATIC_HEADLIGHTS, automaticHeadlights.value)
}

suspend fun Connection.getSettingsStatus(): Settings {
    return this.readCharacteristic(SETTINGS_STATUS).getSettings()
}

fun Connection.notifySettingsStatus(): Observable<Settings> {
    // Each notification is decoded on its own. If fromBytes throws, the error ends the Observable.
    return this.setupNotification(SETTINGS_STATUS).map { it.getSettings() }
}

private fun ByteArray.getSettings(): Settings {
    return Settings.fromBytes(this)
}
