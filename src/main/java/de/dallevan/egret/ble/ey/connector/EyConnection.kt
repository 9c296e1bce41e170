/*
 * Wraps an RxBle connection for EY scooters and sends every write through logging overrides before
 * the base class handles it. Data packets are scrambled and written whole when they fit
 * PACKET_MAX_SIZE. Larger packets are split into chunks that are scrambled one by one and sent
 * with pauses between them. The handshake uses its own read/write and notify characteristics,
 * status updates arrive as an Observable, and a basic-data query can repeat on a five-second
 * timer.
 */
package de.dallevan.egret.ble.ey.connector

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import com.polidea.rxandroidble2.RxBleConnection
import de.dallevan.egret.ble.core.connector.BaseConnection
import de.dallevan.egret.ble.core.utils.isLongerThan
import de.dallevan.egret.ble.core.utils.partition
import de.dallevan.egret.ble.core.utils.toHexString
import de.dallevan.egret.ble.ey.pairing.EyPairingUtils
import de.dallevan.egret.ble.ey.protocol.EY_HANDSHAKE_NOTIFY_CHARACTERISTIC
import de.dallevan.egret.ble.ey.protocol.EY_HANDSHAKE_READ_WRITE_CHARACTERISTIC
import de.dallevan.egret.ble.ey.protocol.EY_NOTIFY_CHARACTERISTIC
import de.dallevan.egret.ble.ey.protocol.EY_WRITE_CHARACTERISTIC
import de.dallevan.egret.ble.ey.protocol.EyCrc
import de.dallevan.egret.ble.ey.protocol.EyPacket
import de.dallevan.egret.ble.ey.protocol.queryBasicData
import io.reactivex.Observable
import io.reactivex.Single
import kotlinx.coroutines.delay
import java.util.UUID
import java.util.concurrent.TimeUnit

class EyConnection(rxBleConnection: RxBleConnection) : BaseConnection(rxBleConnection) {

    override val TAG = "EyConnection"

    /**
     * Both overloads only log, running the bytes through scrambleData for the printout, then pass
     * the unchanged bytes to the base write.
     */
    override suspend fun writeCharacteristic(uuid: UUID, bytes: ByteArray) {
        Log.v(TAG, ">>> $uuid | ${EyCrc.scrambleData(bytes).toHexString()} unscrambled")
        super.writeCharacteristic(uuid, bytes)
    }

    override suspend fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        Log.v(TAG, ">>> ${characteristic.uuid} | ${EyCrc.scrambleData(bytes).toHexString()} unscrambled")
        super.writeCharacteristic(characteristic, bytes)
    }

    fun setupStatusNotification(): Observable<ByteArray> = setupNotification(uuid = EY_NOTIFY_CHARACTERISTIC)

    /**
     * The first tick fires after five seconds and then every five. flatMap lets a slow write
     * overlap the next tick, and the result of each write is emitted.
     */
    fun setupBasicDataInterval(): Observable<ByteArray> =
        Observable.interval(5, 5, TimeUnit.SECONDS)
            .flatMap {
                writeDataPacketNotSus(queryBasicData).toObservable()
            }

    fun setupHandshakeNotification(): Observable<ByteArray> = setupNotification(uuid = EY_HANDSHAKE_NOTIFY_CHARACTERISTIC)

    suspend fun writeDataPacket(packet: EyPacket) {
        val scrambledPacket = packet.toBytesScrambled()
        // The size test uses the scrambled form. The large path takes the unscrambled bytes
        // because each chunk is scrambled separately.
        if (scrambledPacket.isLongerThan(PACKET_MAX_SIZE)) {
            writeLargeDataPacket(EY_WRITE_CHARACTERISTIC, packet.toBytes())
        } else {
            writeCharacteristic(
                EY_WRITE_CHARACTERISTIC,
                scrambledPacket
            )
        }
    }

    /**
     * Rx counterpart of writeDataPacket for the timer. It has no chunking branch, so the packet
     * always goes out in a single write.
     */
    private fun writeDataPacketNotSus(packet: EyPacket): Single<ByteArray> {
        return writeCharacteristicNotSus(
            EY_WRITE_CHARACTERISTIC,
            packet.toBytesScrambled()
        )
    }

    suspend fun readHandshake(): ByteArray = readCharacteristic(EY_HANDSHAKE_READ_WRITE_CHARACTERISTIC)

    suspend fun writeHandshake() = writeCharacteristic(EY_HANDSHAKE_READ_WRITE_CHARACTERISTIC, EyPairingUtils.generatePairingCode())

    /**
     * Writes the packet, split across multiple characteristic writes
     */
    private suspend fun writeLargeDataPacket(uuid: UUID, packet: ByteArray) {
        Log.v(TAG, "Sending large packet >>> $uuid | ${packet.toHexString()}")
        // A 45-byte packet yields chunks of 20, 20 and 5 bytes, each scrambled on its own, with
        // two 30 ms pauses between them.
        val chunks = packet.partition(PACKET_MAX_SIZE)
            .map { EyCrc.scrambleData(it) }
        chunks.forEachIndexed { index, chunk ->
            Log.v(TAG, "Sending chunk ${index + 1}/${chunks.size} >>> ${chunk.toHexString()}")
            writeCharacteristic(uuid, chunk)

            // Wait a bit before transmitting the next part (if there is one)
            if (index != chunks.lastIndex) {
                delay(30L)
            }
        }

        // Wait a bit at the end
        delay(2000L)
    }
}

/**
 * The maximum acceptable size for EY bluetooth packets (in bytes)
 */
const val PACKET_MAX_SIZE = 20
