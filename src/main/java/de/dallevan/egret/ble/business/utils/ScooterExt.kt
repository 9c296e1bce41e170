/*
 * Maps a scooter's model string to a short code and decides which feature screens to show. Each
 * visibility check parses the firmware version from the software string the same way. It then
 * compares that version, using Version's ordering, against a threshold for each model.
 */
package de.dallevan.egret.ble.business.utils

import de.dallevan.egret.ble.business.communication.Version
import de.dallevan.egret.ble.business.scooter.Scooter

const val EGRET_ONE = "EGRET ONE"
const val EGRET_PRO = "EGRET PRO"
const val EGRET_X = "EGRET X"

fun Scooter.getScooterModelShortcut() : String? {
    return when (model) {
        EGRET_ONE -> "E1"
        EGRET_PRO -> "S2"
        EGRET_X -> "R1"
        else -> null
    }
}

fun Scooter?.getScooterDetailFeaturesVisible() : Boolean {
    val splitted = this?.software?.split(".")
    // If software is null or does not have exactly three dot-separated parts, every part falls
    // back to -1. A part that is not an integer makes toInt throw NumberFormatException.
    val parts = splitted?.takeIf {
        it.size == 3
    } ?: listOf("-1", "-1", "-1")
    val version = Version(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())

    // A null scooter gives a null model, so no clause matches and the result is false.
    return (this?.model == EGRET_PRO && version >= Version(0, 1, 1)) ||
        (this?.model == EGRET_X && version >= Version(0, 0, 1)) ||
        (this?.model == EGRET_ONE && version >= Version(0, 0, 1))
}

fun Scooter?.getScooterLanguageVisible() : Boolean {
    val splitted = this?.software?.split(".")
    val parts = splitted?.takeIf {
        it.size == 3
    } ?: listOf("-1", "-1", "-1")
    val version = Version(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())

    return when {
        this?.model == EGRET_PRO -> false
        this?.model == EGRET_X -> false
        this?.model == EGRET_ONE && version >= Version(0, 0, 1) -> true
        else -> false
    }
}

fun Scooter?.getScooterFirmwareUpdateVisible() : Boolean {
    val splitted = this?.software?.split(".")
    val parts = splitted?.takeIf {
        it.size == 3
    } ?: listOf("-1", "-1", "-1")
    val version = Version(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())

    return when {
        this?.model == EGRET_PRO && version >= Version(0, 2, 4) -> true
        this?.model == EGRET_X && version >= Version(0, 2, 4) -> true
        this?.model == EGRET_ONE && version >= Version(0, 2, 4) -> true
        else -> false
    }
}
