package de.dallevan.egret.ble

import scooter.standin.StandInScooter
import java.util.UUID

/** The GATT characteristics of a DEFAULT scooter that the project reads and writes (its UUIDs). */
object DefaultGatt {
    val SETTINGS_COMMAND: UUID = UUID.fromString("BCCAE7E1-458D-4554-8D8A-DDADD926EFE3")
    val SETTINGS_STATUS: UUID = UUID.fromString("BCCAE7E2-458D-4554-8D8A-DDADD926EFE3")
    val OPERATION_COMMAND: UUID = UUID.fromString("7D971CD1-8EBD-4684-B771-B2362B7E922A")
    val OPERATION_STATUS: UUID = UUID.fromString("7D971CD2-8EBD-4684-B771-B2362B7E922A")
    val OPERATION_ODO: UUID = UUID.fromString("7D971CD3-8EBD-4684-B771-B2362B7E922A")
    val BATTERY_LEVEL: UUID = UUID.fromString("F4B68C11-9E9E-4B97-A9C9-272E32453252")
    val BATTERY_FIRMWARE: UUID = UUID.fromString("F4B68C12-9E9E-4B97-A9C9-272E32453252")
    val BATTERY_INFORMATION: UUID = UUID.fromString("F4B68C13-9E9E-4B97-A9C9-272E32453252")
    val MODEL: UUID = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb")
    val SERIAL: UUID = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb")
    val FIRMWARE: UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb")
    val HARDWARE: UUID = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb")
    val SOFTWARE: UUID = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb")
    val IDENTIFIER: UUID = UUID.fromString("70D1B672-EBA5-4D76-868F-6D1B66108FDC")
    val CHIP_TYPE: UUID = UUID.fromString("70D1B673-EBA5-4D76-868F-6D1B66108FDC")
    val CHIP_SOFTWARE: UUID = UUID.fromString("70D1B674-EBA5-4D76-868F-6D1B66108FDC")
}

const val DEFAULT_MAC = "C4:7F:0E:12:34:56"
const val DEFAULT_IDENTIFIER = "EGX0815"
/** "WUE" then "X…": DeviceType.fromSerial reads it as DEFAULT. */
const val DEFAULT_SERIAL = "WUEX2301234567890"

fun bytesOf(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

/**
 * A DEFAULT scooter as it leaves the factory: advertises [identifier] and holds
 * settings: activated, English, brightness 3, unlock code "1234", activation code "5678", limit 20 km/h, km/h, headlights level 2;
 * operation: on, lights on, ranges 25.0/20.0/15.0 km, factor 100, tour mode, no error, find-my 1;
 * odo (hm): total 12345, eco 5000, tour 4000, sport 3345, trip 42; battery 87 %, 12 cycles, 7800 mAh;
 * model "EGRET X", firmware 1.2.3, hardware 2.0.0, software 0.2.5, battery 1.0.3, chip "NRF52" 3.1.0.
 */
fun defaultScooter(mac: String = DEFAULT_MAC, identifier: String = DEFAULT_IDENTIFIER, serial: String = DEFAULT_SERIAL) =
    StandInScooter(mac, "escooter", identifier)
        .characteristic(DefaultGatt.SETTINGS_COMMAND)
        .characteristic(DefaultGatt.SETTINGS_STATUS, bytesOf(0x01, 1, 3) + "12345678".toByteArray() + bytesOf(20, 0, 0, 2))
        .characteristic(DefaultGatt.OPERATION_COMMAND)
        .characteristic(DefaultGatt.OPERATION_STATUS, bytesOf(0x05, 0, 0, 0, 0, 250, 0, 200, 0, 150, 100, 0, 2, 0, 1))
        .characteristic(DefaultGatt.OPERATION_ODO, bytesOf(0x39, 0x30, 0, 0x88, 0x13, 0, 0xA0, 0x0F, 0, 0x11, 0x0D, 0, 42, 0))
        .characteristic(DefaultGatt.BATTERY_LEVEL, bytesOf(87))
        .characteristic(DefaultGatt.BATTERY_FIRMWARE, "1.0.3".toByteArray())
        .characteristic(DefaultGatt.BATTERY_INFORMATION, bytesOf(0, 12, 0x1E, 0x78))
        .characteristic(DefaultGatt.MODEL, "EGRET X".toByteArray())
        .characteristic(DefaultGatt.SERIAL, serial.toByteArray())
        .characteristic(DefaultGatt.FIRMWARE, "1.2.3".toByteArray())
        .characteristic(DefaultGatt.HARDWARE, "2.0.0".toByteArray())
        .characteristic(DefaultGatt.SOFTWARE, "0.2.5".toByteArray())
        .characteristic(DefaultGatt.IDENTIFIER, identifier.toByteArray())
        .characteristic(DefaultGatt.CHIP_TYPE, "NRF52".toByteArray())
        .characteristic(DefaultGatt.CHIP_SOFTWARE, "3.1.0".toByteArray())

/** The scooter map as the JS side passes it to selectScooter (numbers as Double). */
fun scooterMap(identifier: String = DEFAULT_IDENTIFIER, serial: String = DEFAULT_SERIAL): Map<String, Any> =
    mapOf("id" to 1.0, "identifier" to identifier, "serialNumber" to serial)
