package de.dallevan.egret.ble

import com.polidea.rxandroidble2.RxBleConnection
import de.dallevan.egret.ble.ey.connector.EyConnection
import de.dallevan.egret.ble.ey.protocol.EY_HANDSHAKE_NOTIFY_CHARACTERISTIC
import de.dallevan.egret.ble.ey.protocol.EY_HANDSHAKE_READ_WRITE_CHARACTERISTIC
import de.dallevan.egret.ble.ey.protocol.EY_HANDSHAKE_SERVICE
import de.dallevan.egret.ble.ey.protocol.EY_NOTIFY_CHARACTERISTIC
import de.dallevan.egret.ble.ey.protocol.EY_SERVICE
import de.dallevan.egret.ble.ey.protocol.EY_WRITE_CHARACTERISTIC
import de.dallevan.egret.ble.ey.protocol.EyCrc
import de.dallevan.egret.ble.ey.protocol.EyFunction
import de.dallevan.egret.ble.ey.protocol.EyFunction.*
import de.dallevan.egret.ble.ey.protocol.EyPacket
import de.dallevan.egret.ble.utils.macToGeneratedIdentifier
import scooter.standin.StandInScooter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A stand-in scooter of the EY family: it advertises EY_SERVICE, an "EY" name and [identifier],
 * has the EY data and handshake characteristics, unscrambles each write to EY_WRITE_CHARACTERISTIC
 * (a long frame comes as chunks scrambled one by one, as EyConnection sends them), joins the
 * chunks into [frames] and answers each frame by its function code from [answers], as plain frames
 * on EY_NOTIFY_CHARACTERISTIC, the form EyFunctionDecoder reads.
 *
 * Its values: 76 % battery, 17.2 km/h, cruise on, gear 2, km/h, unlocked, lights on (basic data);
 * X mode on, gear type 1, gear 2 (gear switch); controller "EYCT" hardware 1.2 software 3.4, meter
 * "EYMT" 1.0 / 2.7, BMS 5.1; total mileage 1234.5 km, single mileage 123 km; capacity 4000 mAh,
 * 2000 mAh remaining; 42 battery cycles; serial [serial] in three parts (type 1-3). The default
 * serial reads as EY_NO_PAIRING ("WUEEY00…" would be EY, paired by handshake and bond). Tests replace
 * or remove entries of [answers] to script other replies (e.g. the firmware update's).
 */
class EyScooter(
    val serial: String = "WUEEY1012345678",
    val mac: String = "C4:7F:51:12:34:56",
    /** null: it advertises none, and the JS side knows it by the identifier generated from its MAC. */
    val identifier: String? = "EY-7741",
) {
    val scooter = StandInScooter(mac, "EY" + mac.split(":").takeLast(4).joinToString(""), identifier, listOf(EY_SERVICE))
        .characteristic(EY_WRITE_CHARACTERISTIC, service = EY_SERVICE)
        .characteristic(EY_NOTIFY_CHARACTERISTIC, service = EY_SERVICE)
        .characteristic(EY_HANDSHAKE_READ_WRITE_CHARACTERISTIC, service = EY_HANDSHAKE_SERVICE)
        .characteristic(EY_HANDSHAKE_NOTIFY_CHARACTERISTIC, service = EY_HANDSHAKE_SERVICE)

    /** Every frame written to the scooter, unscrambled and joined, with its CRC. */
    val frames: MutableList<ByteArray> = CopyOnWriteArrayList()
    private var pending = byteArrayOf()

    /** Function code → the reply frames to a frame with that code; none when absent. */
    val answers: MutableMap<Byte, (EyPacket) -> List<ByteArray>> = ConcurrentHashMap()

    init {
        fun answer(function: EyFunction, vararg data: Int) {
            answers[function.byte] = { listOf(frame(it.deviceAddress, function, *data)) }
        }
        answer(BASIC_DATA, 76, 0x01, 0x2C, 0x42, 0x00, 0x08)
        answer(GEAR_SET, 0x8A)
        answer(TOTAL_MILEAGE_QUERY, 0x00, 0x00, 0x30, 0x39)
        answer(MILEAGE_QUERY, 0x04, 0xD7)
        answer(BATTERY_TOTAL_CAPACITY_QUERY, 0x00, 0x0F, 0xA0)
        answer(BATTERY_REMAINING_CAPACITY_QUERY, 0x00, 0x07, 0xD0)
        answer(BATTERY_CYCLES_QUERY, 0x00, 0x00, 0x2A)
        answer(BMS_VERSION_INFO, 5, 1)
        answers[VENDOR_INFO_QUERY.byte] = {
            val version = if (it.deviceAddress == 0xB3.toByte()) "EYMT".toByteArray() + byteArrayOf(1, 0, 2, 7)
            else "EYCT".toByteArray() + byteArrayOf(1, 2, 3, 4)
            listOf(frame(it.deviceAddress, VENDOR_INFO_QUERY, *version.map { b -> b.toInt() }.toIntArray()))
        }
        answers[SERIAL_NUMBER_QUERY.byte] = {
            val ord = it.data[0].toInt()
            val part = serial.chunked((serial.length + 2) / 3)[ord - 1].toByteArray()
            listOf(frame(it.deviceAddress, SERIAL_NUMBER_QUERY, ord, *part.map { b -> b.toInt() }.toIntArray()))
        }
        scooter.onWrite = { uuid, bytes -> if (uuid == EY_WRITE_CHARACTERISTIC) received(EyCrc.scrambleData(bytes)) }
    }

    @Synchronized
    private fun received(bytes: ByteArray) {
        pending += bytes
        while (pending.size >= EyPacket.MIN_PACKET_SIZE && pending.size >= (pending[4].toInt() and 0xFF) + EyPacket.MIN_PACKET_SIZE) {
            val size = (pending[4].toInt() and 0xFF) + EyPacket.MIN_PACKET_SIZE
            val frame = pending.copyOf(size)
            pending = pending.copyOfRange(size, pending.size)
            frames += frame
            val packet = EyPacket.fromBytesWithCrc(frame) ?: continue
            answers[packet.functionCode]?.invoke(packet)?.forEach { scooter.notify(EY_NOTIFY_CHARACTERISTIC, it) }
        }
    }

    /** An EyConnection to the scooter, open until the scooter loses it. */
    fun eyConnection(): EyConnection {
        var connection: RxBleConnection? = null
        scooter.establishConnection(false).subscribe({ connection = it }, {})
        return EyConnection(connection!!)
    }

    /** The scooter as the JS side selects it (selectScooter). */
    fun selection(): Map<String, Any> =
        mapOf("id" to 1.0, "identifier" to (identifier ?: macToGeneratedIdentifier(mac)), "serialNumber" to serial)

    companion object {
        /** A plain frame: 0x5A, address, the function code twice, data length, data, CRC-16. */
        fun frame(address: Byte, function: EyFunction, vararg data: Int): ByteArray = EyPacket.fromBytesNoCrc(
            byteArrayOf(0x5A, address, function.byte, function.byte, data.size.toByte()) + ByteArray(data.size) { data[it].toByte() }
        )!!.toBytes()
    }
}

