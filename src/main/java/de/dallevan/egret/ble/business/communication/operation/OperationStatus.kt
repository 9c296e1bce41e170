/*
 * Turns a raw status payload into a snapshot of flags, scaled readings and enum codes, and decides
 * when two snapshots count as the same. fromBytes reads fixed offsets: six flags from byte 0,
 * tenths-scaled 16-bit values for speed and the three mode ranges, single-byte values, and enum
 * codes that each type's own fromByte decodes. equals compares every field exactly except power
 * output, which allows a gap of up to 3, and hashCode follows this by hashing only the other
 * fields.
 */
package de.dallevan.egret.ble.business.communication.operation

import de.dallevan.egret.ble.business.communication.diagnostics.ErrorCode
import de.dallevan.egret.ble.business.communication.flag
import de.dallevan.egret.ble.business.communication.uInt16
import de.dallevan.egret.ble.business.communication.uInt8
import kotlin.math.abs

data class OperationStatus(
    val poweredOn: Boolean,
    val locked: Boolean,
    val lightsOn: Boolean,
    val charging: Boolean,
    val temperatureLow: Boolean,
    val temperatureHigh: Boolean,
    val speed: Float,
    val powerOutput: Int,
    val ecoModeRange: Float,
    val tourModeRange: Float,
    val sportModeRange: Float,
    val rangeFactor: Int,
    val throttle: Int,
    val drivingMode: DrivingMode,
    val errorCode: ErrorCode,
    val findMyStatus: FindMyStatus
) {
    companion object {
        /**
         * Needs at least 14 bytes, because bytes[13] is indexed directly and throws on a shorter
         * array. Byte 14 is optional: when it is absent, -1 goes to FindMyStatus.fromByte instead.
         * Raw 16-bit values are divided by 10, so a raw 253 at offset 1 gives a speed of 25.3.
         */
        fun fromBytes(bytes: ByteArray) =
            OperationStatus(
                poweredOn = bytes[0].flag(0),
                locked = bytes[0].flag(1),
                lightsOn = bytes[0].flag(2),
                charging = bytes[0].flag(3),
                temperatureLow = bytes[0].flag(4),
                temperatureHigh = bytes[0].flag(5),
                speed = bytes.uInt16(1) / 10f,
                powerOutput = bytes.uInt8(3),
                ecoModeRange = bytes.uInt16(4) / 10f,
                tourModeRange = bytes.uInt16(6) / 10f,
                sportModeRange = bytes.uInt16(8) / 10f,
                rangeFactor = bytes.uInt8(10),
                throttle = bytes.uInt8(11),
                drivingMode = DrivingMode.fromByte(bytes[12]),
                errorCode = ErrorCode.fromByte(bytes[13]),
                findMyStatus = FindMyStatus.fromByte(bytes.getOrNull(14) ?: -1)
            )
    }

    // Power output differences below 4 are treated as equal.
    override fun equals(other: Any?) =
        if (this === other) {
            true
        } else if (other !is OperationStatus) {
            false
        } else if (poweredOn != other.poweredOn ||
            locked != other.locked ||
            lightsOn != other.lightsOn ||
            charging != other.charging ||
            temperatureLow != other.temperatureLow ||
            temperatureHigh != other.temperatureHigh ||
            speed != other.speed ||
            abs(powerOutput - other.powerOutput) >= 4 ||
            ecoModeRange != other.ecoModeRange ||
            tourModeRange != other.tourModeRange ||
            sportModeRange != other.sportModeRange ||
            rangeFactor != other.rangeFactor
            || throttle != other.throttle
            || drivingMode != other.drivingMode
            || errorCode != other.errorCode
            || findMyStatus != other.findMyStatus
        ) {
            // Reached when any field differs. For power output, 10 against 13 still matches
            // because the gap is 3, while 10 against 14 does not because the gap is 4.
            false
        } else {
            true
        }

    /**
     * Folds each field into a running value, multiplying by 31 before adding the next, in
     * declaration order. It covers exactly the fields that equals compares without tolerance.
     */
    override fun hashCode(): Int {
        var result = poweredOn.hashCode()
        result = result * 31 + locked.hashCode()
        result = result * 31 + lightsOn.hashCode()
        result = result * 31 + charging.hashCode()
        result = result * 31 + temperatureLow.hashCode()
        result = result * 31 + temperatureHigh.hashCode()
        result = result * 31 + speed.hashCode()
        // powerOutput stays out: equals tolerates differences below 4, so equal statuses can differ in it.
        result = result * 31 + ecoModeRange.hashCode()
        result = result * 31 + tourModeRange.hashCode()
        result = result * 31 + sportModeRange.hashCode()
        result = result * 31 + rangeFactor.hashCode()
        result = result * 31 + throttle.hashCode()
        result = result * 31 + drivingMode.hashCode()
        result = result * 31 + errorCode.hashCode()
        result = result * 31 + findMyStatus.hashCode()
        return result
    }
}
