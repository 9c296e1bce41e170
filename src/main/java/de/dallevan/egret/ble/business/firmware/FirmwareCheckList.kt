/*
 * Groups firmware checks per component into four lists, any of which may be null.
 */
package de.dallevan.egret.ble.business.firmware

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FirmwareCheckList(
    val bluetooth: List<FirmwareCheck>?,
    val display: List<FirmwareCheck>?,
    val controller: List<FirmwareCheck>?,
    val bms: List<FirmwareCheck>?
)
