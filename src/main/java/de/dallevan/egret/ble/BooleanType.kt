/*
 * Names Boolean as a module-internal alias, interchangeable with Boolean everywhere.
 */
package de.dallevan.egret.ble

internal typealias BooleanType = Boolean
