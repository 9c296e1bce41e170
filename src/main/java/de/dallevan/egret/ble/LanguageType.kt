/*
 * Names Int as the module-internal value type for language settings.
 */
package de.dallevan.egret.ble

internal typealias LanguageType = Int
