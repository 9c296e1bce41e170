/*
 * Names String as the OTA text type; initializeOtaOrLog casts the firmware path to it.
 */
package de.dallevan.egret.ble

internal typealias OtaStringType = String
