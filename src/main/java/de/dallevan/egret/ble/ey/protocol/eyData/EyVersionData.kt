/*
 * Builds version records either from an eight-byte device reply tagged with an address byte or
 * from a two-byte battery-management reply. Versions are formatted as "a.b.0", using signed byte
 * values, so 0xFF shows as -1.
 */
package de.dallevan.egret.ble.ey.protocol.eyData

import de.dallevan.egret.ble.ey.protocol.EyComponent

data class EyVersionData(
    val vendorCode: String,
    val hardwareVersion: String,
    val softwareVersion: String,
    val component: EyComponent
) {
    companion object {
        fun fromBytes(data: ByteArray, deviceAddressByte: Byte): EyVersionData {
            // Bytes 0–3 become the ASCII vendor code, 4–5 the hardware version and 6–7 the
            // software version.
            return try {
                EyVersionData(
                    String(data.sliceArray(0..3), Charsets.US_ASCII),
                    "${data[4].toInt()}.${data[5].toInt()}.0",
                    "${data[6].toInt()}.${data[7].toInt()}.0",
                    EyComponent.fromByte(deviceAddressByte)
                )
            } catch (e: Exception) {
                // Any exception, such as a reply shorter than eight bytes, yields this placeholder
                // record.
                EyVersionData("", "0.0.0", "0.0.0", EyComponent.UNKNOWN)
            }
        }

        /**
         * Has no try, so fewer than two bytes throws. The vendor is fixed and the hardware version
         * is empty.
         */
        fun fromBmsVersionBytes(data: ByteArray): EyVersionData {
            return EyVersionData(
                "bms",
                "",
                "${data[0].toInt()}.${data[1].toInt()}.0",
                EyComponent.BATTERY
            )
        }
    }
}
