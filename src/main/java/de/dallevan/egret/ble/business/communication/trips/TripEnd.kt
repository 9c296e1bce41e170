package de.dallevan.egret.ble.business.communication.trips

/**
 * The end half of a Trip, read with TripStart's layout: timestamp from byte 2, battery at byte 6,
 * odometer from byte 7.
 */
typealias TripEnd = TripStart
