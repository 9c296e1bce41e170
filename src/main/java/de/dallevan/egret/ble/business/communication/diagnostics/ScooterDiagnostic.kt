/*
 * Decodes a diagnostic frame into motor temperature and RPM.
 */
package de.dallevan.egret.ble.business.communication.diagnostics

import de.dallevan.egret.ble.business.communication.uInt16

data class ScooterDiagnostic(
        val motorTemperatureCelsius: Float,
        val motorRpm: Int) {

    companion object {
        /**
         * A raw 253 at offset 0 gives 25.3 °C; offset 2 is the RPM unscaled.
         */
        fun fromBytes(bytes: ByteArray): ScooterDiagnostic =
            ScooterDiagnostic(
                    bytes.uInt16(0) / 10f,
                    bytes.uInt16(2)
            )
    }
}
