/*
 * Names Any as the module-internal result type for operation-status queries.
 */
package de.dallevan.egret.ble

internal typealias OperationStatusResultType = Any
