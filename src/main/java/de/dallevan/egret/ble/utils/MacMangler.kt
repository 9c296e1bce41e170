/*
 * Converts a MAC address to and from a scrambled identifier by rotating each digit and hex letter,
 * and checks whether a MAC matches an identifier; for example "A1" becomes "F6" and decodes back
 * to "A1".
 */
package de.dallevan.egret.ble.utils

import java.util.Locale

fun macToGeneratedIdentifier(mac: String): String {
    // Colons are dropped, so a standard MAC gives a 12-character identifier.
    val macWithoutColon = mac.replace(":", "")
    // Uppercasing lets lowercase hex letters reach the A-F branch below instead of passing
    // through.
    val macWithoutColonUpper = macWithoutColon.uppercase(Locale.getDefault())
    // Digits are rotated forward by 5 (mod 10), hex letters A-F forward by 5 (mod 6)
    val rotatedChars = macWithoutColonUpper.map {
        // Characters outside 0-9 and A-F are kept unchanged.
        when (it.code) {
            in 48..57 -> '0' + (it.code - 43) % 10
            in 65..70 -> 'A' + (it.code - 60) % 6
            else -> it
        }
    }
    return rotatedChars.joinToString("")
}

fun generatedIdentifierToMac(generatedMac: String): String {
    val generatedMacUpper = generatedMac.uppercase(Locale.getDefault())
    // Reverses the rotation: digits by 5 (mod 10), hex letters A-F by 1 (mod 6)
    val rotatedChars = generatedMacUpper.map {
        when (it.code) {
            in 48..57 -> '0' + (it.code - 43) % 10
            in 65..70 -> 'A' + (it.code - 64) % 6
            else -> it
        }
    }
    val mac = rotatedChars.joinToString("")
    // Characters are regrouped in pairs with colons; an odd length leaves a single character at
    // the end.
    return mac.chunked(2).joinToString(":")
}

/**
 * The MAC is scrambled and compared against the uppercased identifier, so letter case in the
 * identifier does not matter.
 */
fun compareMacAndGeneratedIdentifier(mac: String, generatedIdentifier: String): Boolean {
    val generatedMac = macToGeneratedIdentifier(mac)
    val generatedIdentifierUpper = generatedIdentifier.uppercase(Locale.getDefault())
    return generatedMac == generatedIdentifierUpper
}
