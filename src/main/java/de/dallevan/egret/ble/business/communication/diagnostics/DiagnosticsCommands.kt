/*
 * Reads diagnostics from a custom service. The status can be read once or observed through
 * notifications, and both paths parse with ScooterDiagnostic.fromBytes. The charge and error
 * histories both go through fetchList. It is given the history characteristic, the shared command
 * characteristic and an opcode, and each byte array it returns is parsed into one record.
 */
package de.dallevan.egret.ble.business.communication.diagnostics

import de.dallevan.egret.ble.business.communication.fetchList
import de.dallevan.egret.ble.core.connector.Connection

import io.reactivex.Observable

import java.util.UUID

/**
 * These opcodes are passed to fetchList with DIAGNOSTICS_COMMAND to pick which history is fetched.
 */
private const val READ_CHARGE_HISTORY: Byte = 1
private const val READ_ERROR_HISTORY: Byte = 2

private val DIAGNOSTICS_COMMAND = UUID.fromString("2B419D91-ADEF-4CA3-8652-C02093B6C84E")
private val DIAGNOSTICS_STATUS  = UUID.fromString("2B419D92-ADEF-4CA3-8652-C02093B6C84E")
private val DIAGNOSTICS_CHARGE_HISTORY = UUID.fromString("2B419D93-ADEF-4CA3-8652-C02093B6C84E")
private val DIAGNOSTICS_ERROR_HISTORY = UUID.fromString("2B419D94-ADEF-4CA3-8652-C02093B6C84E")

suspend fun Connection.getDiagnosticsStatus() = getDiagnostics(readCharacteristic(DIAGNOSTICS_STATUS))

/**
 * This call does not suspend. It returns an Observable that parses each notification payload as it
 * arrives.
 */
fun Connection.notifyDiagnosticsStatus(): Observable<ScooterDiagnostic> {
    val observable = setupNotification(DIAGNOSTICS_STATUS)
    return observable.map { getDiagnostics(it) }
}

suspend fun Connection.getChargeHistory() = fetchList(DIAGNOSTICS_CHARGE_HISTORY, DIAGNOSTICS_COMMAND, READ_CHARGE_HISTORY).map { getChargeHistory(it) }

suspend fun Connection.getErrorHistory() = fetchList(DIAGNOSTICS_ERROR_HISTORY, DIAGNOSTICS_COMMAND, READ_ERROR_HISTORY).map { getErrorHistory(it) }

private fun getDiagnostics(bytes: ByteArray) = ScooterDiagnostic.fromBytes(bytes)

private fun getChargeHistory(bytes: ByteArray) = ChargeHistory.fromBytes(bytes)

private fun getErrorHistory(bytes: ByteArray) = ErrorHistory.fromBytes(bytes)
