package de.dallevan.egret.ble

import de.dallevan.egret.ble.ey.protocol.EyFunction.UPDATE_END
import de.dallevan.egret.ble.ey.protocol.EyFunction.UPDATE_READINESS_QUERY
import de.dallevan.egret.ble.ey.protocol.EyFunction.UPDATE_TRANSFER
import de.dallevan.egret.ble.wrapper.H810X_OTA_RX
import de.dallevan.egret.ble.wrapper.H810X_OTA_SERVICE
import de.dallevan.egret.ble.wrapper.H810X_OTA_TX
import scooter.standin.StandInScooter
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/*
 * The firmware updates' part of the stand-in scooters, scripted as the project's code expects,
 * for the OTA example and tests. A script maps each frame the scooter gets to the frames it
 * answers (none: it stays silent). DEFAULT and H810x answers come 20 ms later from another thread,
 * as over the air.
 */

val OTA_CHARACTERISTIC: UUID = UUID.fromString("25102b51-8710-4602-a91a-5f279cb3b17c")
private val OTA_SERVICE = UUID.fromString("25102b50-8710-4602-a91a-5f279cb3b17c")
private val air = Executors.newSingleThreadScheduledExecutor { Thread(it, "air").apply { isDaemon = true } }

/** Answers each write to [written] by [answers] of it, notified on [notified]. */
private fun StandInScooter.answering(written: UUID, notified: UUID, answers: (ByteArray) -> List<ByteArray>) = apply {
    val before = onWrite
    onWrite = { uuid, frame ->
        before(uuid, frame)
        if (uuid == written) answers(frame).forEach { air.schedule({ notify(notified, it) }, 20, TimeUnit.MILLISECONDS) }
    }
}

/** DEFAULT: handshake 0x43, name 0x23 and chunks 0x01 accepted; end of program answered by 0x03 updating 50 %, then done. */
fun otaAnswers(frame: ByteArray): List<ByteArray> = when (frame[0].toInt()) {
    0x43 -> listOf(bytesOf(0x43, 3, 0))
    0x23 -> listOf(bytesOf(0x23, 3, 0))
    0x01 -> listOf(bytesOf(0x01, 3, 0))
    0x02 -> listOf(bytesOf(0x03, 4, 50, 1), bytesOf(0x03, 4, 0, 0))
    else -> emptyList()
}

/** Adds the OTA characteristic (alone in its service, as the notification is found there). */
fun StandInScooter.withOta(answers: (ByteArray) -> List<ByteArray> = ::otaAnswers) =
    characteristic(OTA_CHARACTERISTIC, service = OTA_SERVICE).answering(OTA_CHARACTERISTIC, OTA_CHARACTERISTIC, answers)

/** H810x: each request acknowledged with status 0, its opcode, then its address (and length). */
fun h810xAnswers(frame: ByteArray): List<ByteArray> = when (frame[0].toInt()) {
    0x01 -> listOf(bytesOf(0, 0x01, 0, 0, 0x00, 0x00, 0x01, 0x00))
    0x03 -> listOf(bytesOf(0, 0x03, 0, 0) + frame.copyOfRange(3, 7))
    0x05 -> listOf(bytesOf(0, 0x05, 0, 0) + frame.copyOfRange(3, 9))
    0x09 -> listOf(bytesOf(0, 0x09, 0, 0))
    else -> emptyList()
}

fun StandInScooter.withH810x(answers: (ByteArray) -> List<ByteArray> = ::h810xAnswers) =
    characteristic(H810X_OTA_TX, service = H810X_OTA_SERVICE).characteristic(H810X_OTA_RX, service = H810X_OTA_SERVICE)
        .answering(H810X_OTA_TX, H810X_OTA_RX, answers)

/** EY: ready to update, each packet accepted by its number, the end a success (status [end]). */
fun EyScooter.withUpdate(end: Int? = 0) = apply {
    answers[UPDATE_READINESS_QUERY.byte] = { listOf(EyScooter.frame(it.deviceAddress, UPDATE_READINESS_QUERY, 0)) }
    answers[UPDATE_TRANSFER.byte] = { listOf(EyScooter.frame(it.deviceAddress, UPDATE_TRANSFER, 0, it.data[0].toInt(), it.data[1].toInt())) }
    if (end != null) answers[UPDATE_END.byte] = { listOf(EyScooter.frame(it.deviceAddress, UPDATE_END, end)) }
}

/** A firmware file for the run, of [size] bytes. */
fun firmwareFile(dir: File, name: String, size: Int): File =
    File(dir, name).apply { writeBytes(ByteArray(size) { (it * 7 + 1).toByte() }) }

/** The ota_state_changed events so far, each as its "event" map (state ordinal, progress, error). */
fun BleHost.otaStates(): List<Map<*, *>> = bodies("ota_state_changed").map { it!!["event"] as Map<*, *> }

/** Waits for an ota_state_changed of [state] (an UpdateState ordinal). */
fun BleHost.awaitOta(state: Int, millis: Long = 5000) = awaitEvent("ota_state_changed", millis) { (it!!["event"] as Map<*, *>)["state"] == state }
