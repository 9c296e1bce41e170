/*
 * Lists the scooter failures as a sealed set, so a `when` over them can be exhaustive.
 */
package de.dallevan.egret.ble.business.scooter

sealed class ScooterException(
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause) {
    /**
     * Each case is one shared object with no message or cause.
     */
    object ScooterNotFound : ScooterException()
    object NotPermitted : ScooterException()
    object RegisteredForOtherUser : ScooterException()
    object AlreadyRegistered : ScooterException()
    object NoIdentifier : ScooterException()
    object InvalidSerialNumber : ScooterException()
}
