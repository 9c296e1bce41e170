/*
 * Lists the function codes a packet can carry and maps a raw byte back to its entry by linear
 * search. Any unlisted byte maps to UNKNOWN, and so does 0xFF itself.
 */
package de.dallevan.egret.ble.ey.protocol

enum class EyFunction(val byte: Byte) {
    BASIC_DATA(0x01),
    STATUS_SET(0x02),
    PARAMETER_SET(0x03),
    GEAR_SET(0x05),
    MILEAGE_QUERY(0x08),
    TOTAL_MILEAGE_QUERY(0x09),
    TEMPERATURE_QUERY(0x0A),
    BATTERY_TOTAL_CAPACITY_QUERY(0x0D),
    BATTERY_REMAINING_CAPACITY_QUERY(0x0E),
    BATTERY_CYCLES_QUERY(0x0F),
    VENDOR_INFO_QUERY(0x11),
    BMS_VERSION_INFO(0x2A),
    SERIAL_NUMBER_QUERY(0x1D),
    /**
     * Codes of 0x80 and above need toByte() because the constructor takes a signed Byte.
     */
    UPDATE_READINESS_QUERY(0xE0.toByte()),
    UPDATE_TRANSFER(0xE1.toByte()),
    UPDATE_END(0xE2.toByte()),
    UNKNOWN(0xFF.toByte());

    companion object {
        fun fromByte(byte: Byte): EyFunction {
            return entries.find { it.byte == byte } ?: UNKNOWN
        }
    }
}
