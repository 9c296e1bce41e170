/*
 * Names Int as the module-internal value type for automatic headlight settings.
 */
package de.dallevan.egret.ble

internal typealias AutomaticHeadlightsType = Int
