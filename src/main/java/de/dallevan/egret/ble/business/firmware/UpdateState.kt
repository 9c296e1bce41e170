/*
 * Names the stages a firmware update can be in.
 */
package de.dallevan.egret.ble.business.firmware

enum class UpdateState {
    UPLOADING, UPDATING, FINISHED, ERROR
}
