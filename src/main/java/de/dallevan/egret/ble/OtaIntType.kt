/*
 * Names Int as the module-internal integer type for OTA values.
 */
package de.dallevan.egret.ble

internal typealias OtaIntType = Int
