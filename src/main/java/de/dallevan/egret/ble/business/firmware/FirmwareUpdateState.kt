/*
 * Pairs an UpdateState with integer progress and optional error text.
 */
package de.dallevan.egret.ble.business.firmware

data class FirmwareUpdateState(
    val state: UpdateState,
    val progress: Int,
    val error: String?
)
