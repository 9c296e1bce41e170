/*
 * Sealed set of H810x OTA update outcomes: progress tagged with a phase and optional message, an
 * error message, or the single finished state.
 */
package de.dallevan.egret.ble.business.firmware.h810x

/**
 * State of an H810x OTA firmware update.
 */
sealed class H810xOtaState {
    enum class Phase { REQUEST_BASE, ERASING, WRITING, FINALIZING }
    data class Progress(val phase: Phase, val progress: Int, val message: String? = null) : H810xOtaState()
    data class Error(val message: String) : H810xOtaState()
    data object Finished : H810xOtaState()
}
