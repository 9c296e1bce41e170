/*
 * Names String as the unlock-code-display type; SetUnlockCodeDisplayFunction casts its argument to
 * it.
 */
package de.dallevan.egret.ble

internal typealias UnlockCodeDisplayType = String
