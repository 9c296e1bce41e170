/*
 * Names Int as the module-internal value type for speed units.
 */
package de.dallevan.egret.ble

internal typealias SpeedUnitType = Int
