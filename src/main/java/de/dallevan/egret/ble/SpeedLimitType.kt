/*
 * Names Int as the module-internal value type for speed limits.
 */
package de.dallevan.egret.ble

internal typealias SpeedLimitType = Int
