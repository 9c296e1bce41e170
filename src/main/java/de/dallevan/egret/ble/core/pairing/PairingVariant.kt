/*
 * Maps the pairing-variant integer from a pairing request intent to a named variant.
 */
package de.dallevan.egret.ble.core.pairing

enum class PairingVariant(val extra: Int) {
    PIN(0),
    PASSKEY(1),
    UNKNOWN(Int.MIN_VALUE);

    companion object {

        fun fromExtra(extra: Int): PairingVariant {
            // Any other value, including the absent-extra default Int.MIN_VALUE, gives UNKNOWN.
            return PairingVariant.entries.find { it.extra == extra } ?: UNKNOWN
        }
    }
}
