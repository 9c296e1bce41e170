/*
 * Describes one firmware update check; FirmwareCheckJsonAdapter decodes it, and only
 * updateAvailable and updateTarget must be present.
 */
package de.dallevan.egret.ble.business.firmware

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class FirmwareCheck(
    val updateAvailable: Boolean,
    val newVersion: String?,
    val download: String?,
    val releaseNotes: String?,
    val datetime: Date?,
    val updateTarget: FirmwareFile.UpdateTarget
)
