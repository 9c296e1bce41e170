package de.dallevan.egret.ble.business.communication.battery

import de.dallevan.egret.ble.business.communication.Version
import de.dallevan.egret.ble.business.communication.uInt8
import de.dallevan.egret.ble.core.connector.Connection
import io.reactivex.Observable
import java.util.UUID

/**
 * UUID of the standard battery level characteristic.
 */
private val BATTERY_LEVEL_STANDARD =
    UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

/**
 * UUID of the vendor specific battery level characteristic.
 */
private val BATTERY_LEVEL_VENDOR =
    UUID.fromString("F4B68C11-9E9E-4B97-A9C9-272E32453252")

/**
 * Vendor characteristic in the same UUID family as BATTERY_LEVEL_VENDOR; it is only read on demand
 * and never subscribed to here.
 */
private val BATTERY_FIRMWARE_REVISION =
    UUID.fromString("F4B68C12-9E9E-4B97-A9C9-272E32453252")

/**
 * Static battery data, decoded into BatteryInfo by getInformation.
 */
private val BATTERY_INFORMATION =
    UUID.fromString("F4B68C13-9E9E-4B97-A9C9-272E32453252")

/**
 * Live diagnostic readings, decoded by getDiagnostics; only read on demand, with no notification
 * set up.
 */
private val BATTERY_DIAGNOSTICS =
    UUID.fromString("F4B68C14-9E9E-4B97-A9C9-272E32453252")

/**
 * Listen for any change of battery level using the standard battery service.
 * @return Battery level in percent.
 */
fun Connection.notifyBatteryStandard(): Observable<Int> =
    setupNotification(BATTERY_LEVEL_STANDARD).map { it.getBatteryLevel() }

/**
 * Listen for any change of battery level using the proprietary battery service.
 * @return Battery level in percent.
 */
fun Connection.notifyBatteryLevelVendor(): Observable<Int> =
    setupNotification(BATTERY_LEVEL_VENDOR).map { it.getBatteryLevel() }

/**
 * Read the remaining battery level in percent from the proprietary battery service.
 * @return Battery level in percent.
 */
suspend fun Connection.getBatteryLevelVendor(): Int =
    readCharacteristic(BATTERY_LEVEL_VENDOR).getBatteryLevel()

/**
 * Read firmware revision of the battery.
 * @return Battery firmware revision.
 */
suspend fun Connection.getBatteryFirmwareRevision(): Version =
    readCharacteristic(BATTERY_FIRMWARE_REVISION).getVersion()

/**
 * Read static battery information.
 * @return Battery information.
 */
suspend fun Connection.getBatteryInformation(): BatteryInfo =
    readCharacteristic(BATTERY_INFORMATION).getInformation()

/**
 * Read battery diagnostics.
 * @return Battery diagnostics.
 */
suspend fun Connection.getBatteryDiagnostics(): BatteryDiagnostic =
    readCharacteristic(BATTERY_DIAGNOSTICS).getDiagnostics()

/**
 * @return Battery level in percent.
 */
private fun ByteArray.getBatteryLevel(): Int = uInt8(0)

/**
 * The whole payload is handed unchanged to Version.fromBytes.
 */
private fun ByteArray.getVersion(): Version = Version.fromBytes(this)

/**
 * Charge cycles come from offset 0 and full charge capacity from offset 2.
 */
private fun ByteArray.getInformation(): BatteryInfo = BatteryInfo.fromBytes(this)

/**
 * Temperature, voltage and current come from offsets 0, 2 and 4; see BatteryDiagnostic for the
 * scaling.
 */
private fun ByteArray.getDiagnostics(): BatteryDiagnostic = BatteryDiagnostic.fromBytes(this)
