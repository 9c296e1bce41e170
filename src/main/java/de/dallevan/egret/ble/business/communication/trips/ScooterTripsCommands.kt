package de.dallevan.egret.ble.business.communication.trips

import de.dallevan.egret.ble.business.communication.fetchList
import de.dallevan.egret.ble.core.connector.Connection
import java.util.UUID

private const val READ_TRIPS: Byte = 0x01

private val TRIPS: UUID = UUID.fromString("3F9836D1-BCD8-4754-B1B2-216A6FDF255D")

/**
 * Reads the trip records; each trip is made of a start and an end payload. Replies alternate start
 * and end payloads, so chunked(2) pairs each start with the end that follows it.
 */
suspend fun Connection.getTrips() = fetchList(TRIPS, TRIPS, READ_TRIPS).chunked(2) { Trip.fromBytes(it[0], it[1]) }
