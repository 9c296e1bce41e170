/*
 * Decodes a battery diagnostics payload of three 16-bit fields, at offsets 0, 2 and 4, into scaled
 * readings.
 */
package de.dallevan.egret.ble.business.communication.battery

import de.dallevan.egret.ble.business.communication.uInt16

data class BatteryDiagnostic(
    val temperatureCelsius: Float,
    val voltage: Float,
    val current: Float
) {
    companion object {
        fun fromBytes(bytes: ByteArray): BatteryDiagnostic {
            // Each raw value is divided by ten, and temperature first subtracts
            // TEMPERATURE_OFFSET, so a raw 2990 gives 25.0.
            return BatteryDiagnostic(
                temperatureCelsius = (bytes.uInt16(0) - TEMPERATURE_OFFSET) / 10.0f,
                voltage = bytes.uInt16(2) / 10.0f,
                current = bytes.uInt16(4) / 10.0f
            )
        }
    }
}
