/*
 * Names Any as the module-internal result type for OTA operations.
 */
package de.dallevan.egret.ble

internal typealias OtaResultType = Any
