package de.dallevan.egret.ble.business.communication.diagnostics

enum class ErrorCode(val byte: Byte?) {
    NONE(0x00),
    UNKNOWN(null);

    companion object {
        /**
         * A null byte never equals a real Byte, so UNKNOWN is only reached through the fallback.
         */
        fun fromByte(b: Byte) = values().firstOrNull { it.byte == b } ?: UNKNOWN
    }
}
