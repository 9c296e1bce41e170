/*
 * Names Boolean as the unlock-code-required type; SetUnlockCodeRequiredFunction casts its argument
 * to it.
 */
package de.dallevan.egret.ble

internal typealias UnlockCodeRequiredType = Boolean
