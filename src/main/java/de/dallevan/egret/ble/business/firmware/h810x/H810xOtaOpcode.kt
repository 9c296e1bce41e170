/*
 * Maps OTA opcode bytes to names, and fromByte returns UNKNOWN for any byte not listed.
 */
package de.dallevan.egret.ble.business.firmware.h810x

enum class H810xOtaOpcode(val value: Byte) {
    STORAGE_BASE(0x01),
    PAGE_ERASE(0x03),
    WRITE_DATA(0x05),
    FINALIZE_AND_REBOOT(0x09),
    UNKNOWN(-1);

    companion object {
        fun fromByte(b: Byte): H810xOtaOpcode =
            entries.firstOrNull { it.value == b } ?: UNKNOWN
    }
}
