/*
 * Subscribes to notifications on the events characteristic and turns each received byte array into
 * a ScooterEvent through ScooterEvent.fromBytes.
 */
package de.dallevan.egret.ble.business.communication.events

import de.dallevan.egret.ble.core.connector.Connection

import io.reactivex.Observable

import java.util.UUID

private val EVENTS = UUID.fromString("87CC4E11-B698-4A97-A7BD-7FCD3930D092")

fun Connection.notifyEvents(): Observable<ScooterEvent> =
    setupNotification(EVENTS).map { getEvent(it) }

private fun getEvent(bytes: ByteArray): ScooterEvent =
    ScooterEvent.fromBytes(bytes)
