/*
 * Exception type for pairing failures, carrying no message or cause.
 */
package de.dallevan.egret.ble.core.pairing

internal class PairingException : Exception() {

}
