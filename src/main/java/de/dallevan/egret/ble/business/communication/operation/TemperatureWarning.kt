/*
 * Three temperature warning states, each tied to a byte value.
 */
package de.dallevan.egret.ble.business.communication.operation

enum class TemperatureWarning(val byte: Byte) {
    OFF(0),
    LOW(1),
    HIGH(2)
}
