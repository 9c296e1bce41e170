package de.dallevan.egret.ble.ey.pairing

import kotlin.random.Random

object EyPairingUtils {

    private const val PAIRING_CODE_DIGITS = 6

    /**
     * A fresh random code of six ASCII digits, e.g. "042917", which fits a single handshake write.
     */
    fun generatePairingCode(): ByteArray {
        return (1..PAIRING_CODE_DIGITS)
            .joinToString("") { Random.nextInt(10).toString() }
            .toByteArray(Charsets.US_ASCII)
    }
}
