/*
 * Names String? as a module-internal alias, so its values may be null.
 */
package de.dallevan.egret.ble

internal typealias NullableStringType = String?
