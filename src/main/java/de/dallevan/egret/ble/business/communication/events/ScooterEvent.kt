/*
 * Maps the first byte of an event notification to a trip event.
 */
package de.dallevan.egret.ble.business.communication.events

private const val TRIP_STARTED: Byte = 0x00

private const val TRIP_COMPLETED: Byte = 0x01

sealed interface ScooterEvent {
    object TripStarted : ScooterEvent
    object TripCompleted : ScooterEvent
    object UnknownEvent : ScooterEvent

    companion object {
        /**
         * Only bytes[0] is read, so extra bytes are ignored, any unlisted value becomes
         * UnknownEvent, and an empty array throws IndexOutOfBoundsException.
         */
        fun fromBytes(bytes: ByteArray): ScooterEvent =
            when (bytes[0]) {
                TRIP_STARTED -> TripStarted
                TRIP_COMPLETED -> TripCompleted
                else -> UnknownEvent
            }
    }
}
