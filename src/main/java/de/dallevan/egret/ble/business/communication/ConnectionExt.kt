package de.dallevan.egret.ble.business.communication

import de.dallevan.egret.ble.core.connector.Connection

import java.util.UUID

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.rx2.await

suspend fun Connection.fetchList(
    statusCharacteristic: UUID,
    commandCharacteristic: UUID,
    command: Byte,
) = withContext(Dispatchers.IO) {
    // Collection starts before the command is written: the undispatched start subscribes at once.
    // The list ends at the first EOT frame, which is not included.
    val data = async(start = CoroutineStart.UNDISPATCHED) {
        setupNotification(statusCharacteristic)
            .takeWhile { !it.isEndOfTransmission() }
            .toList().await()
    }
    writeCharacteristic(commandCharacteristic, byteArrayOf(command))
    data.await()
}

// A first byte of 0x04 (EOT) marks the end of the list.
private fun ByteArray.isEndOfTransmission(): Boolean {
    // An empty frame throws IndexOutOfBoundsException here.
    return this[0] == 4.toByte()
}
