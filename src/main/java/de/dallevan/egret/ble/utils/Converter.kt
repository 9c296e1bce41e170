/*
 * Converts the module's enums and data objects into plain values (integer codes and string-keyed
 * maps), and parses incoming codes and maps back into those types. Each enum that goes both ways
 * has a pair of functions, one writing a fixed code and one reading it back, and both must use the
 * same numbers. Most readers accept null or unknown codes and return a default entry instead of
 * failing. The firmware-target readers are the exception and throw instead. Object converters nest
 * the boolean flags under a "flags" key and turn enum fields into codes with the functions defined
 * here.
 */
package de.dallevan.egret.ble.utils

import com.polidea.rxandroidble2.RxBleClient
import de.dallevan.egret.ble.business.communication.operation.DrivingMode
import de.dallevan.egret.ble.business.communication.operation.FindMyStatus
import de.dallevan.egret.ble.business.communication.operation.OdoStatus
import de.dallevan.egret.ble.business.communication.operation.OperationStatus
import de.dallevan.egret.ble.business.communication.settings.AutomaticHeadlights
import de.dallevan.egret.ble.business.communication.settings.DisplayBrightness
import de.dallevan.egret.ble.business.communication.settings.Language
import de.dallevan.egret.ble.business.communication.settings.Settings
import de.dallevan.egret.ble.business.communication.settings.SpeedLimit
import de.dallevan.egret.ble.business.communication.settings.SpeedUnit
import de.dallevan.egret.ble.business.connectivity.ScannedScooter
import de.dallevan.egret.ble.business.connectivity.ScooterType
import de.dallevan.egret.ble.business.firmware.FirmwareFile
import de.dallevan.egret.ble.business.firmware.FirmwareUpdateState
import de.dallevan.egret.ble.business.scooter.Scooter
import de.dallevan.egret.ble.core.connector.ConnectionState
import de.dallevan.egret.ble.core.device.DeviceType
import de.dallevan.egret.ble.core.precondition.PreconditionState
import de.dallevan.egret.ble.ey.firmware.EyFirmwareFile
import de.dallevan.egret.ble.ey.protocol.eyData.EyBasicData
import de.dallevan.egret.ble.ey.protocol.eyData.EyGearSwitchData
import de.dallevan.egret.ble.ey.protocol.eyData.EyMileageData
import de.dallevan.egret.ble.ey.protocol.eyData.EySerialData
import de.dallevan.egret.ble.ey.protocol.eyData.EyTotalMileageData
import de.dallevan.egret.ble.ey.protocol.eyData.EyVersionData

/**
 * Uses the enum's declaration order as its code, so adding or reordering entries in
 * ConnectionState changes the numbers sent out.
 */
fun ConnectionState.toReactRepresentation(): Int {
    return this.ordinal
}

/**
 * The code is the ordinal, so it shifts whenever PreconditionState entries are reordered.
 */
fun PreconditionState.toReactRepresentation(): Int {
    return this.ordinal
}

/**
 * The code is the ordinal, so it depends on the declaration order of ScooterType.
 */
fun ScooterType.toReactRepresentation(): Int {
    return this.ordinal
}

/**
 * deviceAddress is written twice, once at the top level and once inside the nested "metadata" map.
 */
fun ScannedScooter.toReactRepresentation(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "identifier" to identifier,
        "deviceAddress" to deviceAddress,
        "metadata" to mapOf(
            "deviceAddress" to deviceAddress
        )
    )
}

/**
 * The codes are fixed here, not taken from the ordinal, and must match toLanguage below.
 */
fun Language.toReactRepresentation(): Int {
    return when (this) {
        Language.GERMAN -> 0
        Language.ENGLISH -> 1
        Language.FRENCH -> 2
        Language.SPANISH -> 3
    }
}

/**
 * Reverses Language.toReactRepresentation; null and any code outside 0..3 fall back to GERMAN, so
 * 9 becomes GERMAN.
 */
fun Int?.toLanguage(): Language {
    return when (this) {
        0 -> Language.GERMAN
        1 -> Language.ENGLISH
        2 -> Language.FRENCH
        3 -> Language.SPANISH
        else -> Language.GERMAN
    }
}

/**
 * AUTO is encoded as -1 and the percentage steps as 0..3. toDisplayBrightness must read the same
 * codes back.
 */
fun DisplayBrightness.toReactRepresentation(): Int {
    return when (this) {
        DisplayBrightness.AUTO -> -1
        DisplayBrightness.PERCENT_25 -> 0
        DisplayBrightness.PERCENT_50 -> 1
        DisplayBrightness.PERCENT_75 -> 2
        DisplayBrightness.PERCENT_100 -> 3
    }
}

/**
 * Unknown or null codes fall back to PERCENT_100, not AUTO, so 7 becomes PERCENT_100 while -1
 * becomes AUTO.
 */
fun Int?.toDisplayBrightness(): DisplayBrightness {
    return when (this) {
        -1 -> DisplayBrightness.AUTO
        0 -> DisplayBrightness.PERCENT_25
        1 -> DisplayBrightness.PERCENT_50
        2 -> DisplayBrightness.PERCENT_75
        3 -> DisplayBrightness.PERCENT_100
        else -> DisplayBrightness.PERCENT_100
    }
}

/**
 * Accepts two code ranges: 0, 1 and 2 select the OLD entries, while 10..45 in steps of 5 map to
 * the matching km value. Anything else, including null or 12, falls back to KM25. So 25 gives KM25
 * but 0 gives KM25OLD.
 */
fun Int?.toSpeedLimit(): SpeedLimit {
    return when (this) {
        0 -> SpeedLimit.KM25OLD
        1 -> SpeedLimit.KM35OLD
        2 -> SpeedLimit.KM45OLD
        10 -> SpeedLimit.KM10
        15 -> SpeedLimit.KM15
        20 -> SpeedLimit.KM20
        25 -> SpeedLimit.KM25
        30 -> SpeedLimit.KM30
        35 -> SpeedLimit.KM35
        40 -> SpeedLimit.KM40
        45 -> SpeedLimit.KM45
        else -> SpeedLimit.KM25
    }
}

/**
 * The match is exact and case-sensitive, so "ey1" or null gives DEFAULT; only the listed names
 * give EY_NO_PAIRING and only "None" gives NONE.
 */
fun String?.toDeviceType(): DeviceType {
    return when (this) {
        "EY1", "EY2", "EY3", "EY6", "EY7", "EYS", "EY2p", "EY6p" -> DeviceType.EY_NO_PAIRING
        "None" -> DeviceType.NONE
        else -> DeviceType.DEFAULT
    }
}

/**
 * KMH is encoded as 0 and MPH as 1, matching toSpeedUnit.
 */
fun SpeedUnit.toReactRepresentation(): Int {
    return when (this) {
        SpeedUnit.KMH -> 0
        SpeedUnit.MPH -> 1
    }
}

/**
 * Null or any code other than 1 yields KMH.
 */
fun Int?.toSpeedUnit(): SpeedUnit {
    return when (this) {
        0 -> SpeedUnit.KMH
        1 -> SpeedUnit.MPH
        else -> SpeedUnit.KMH
    }
}

/**
 * The receiver is non-null, unlike the other readers. Codes outside 0..4 return OFF.
 */
fun Int.toAutomaticHeadlights(): AutomaticHeadlights {
    return when (this) {
        0 -> AutomaticHeadlights.OFF
        1 -> AutomaticHeadlights.LEVEL_1
        2 -> AutomaticHeadlights.LEVEL_2
        3 -> AutomaticHeadlights.LEVEL_3
        4 -> AutomaticHeadlights.LEVEL_4
        else -> AutomaticHeadlights.OFF
    }
}

/**
 * Writes the enum's own value field as an Int rather than a code fixed in this file.
 */
fun AutomaticHeadlights.toReactRepresentation(): Int {
    return this.value.toInt()
}

/**
 * Only language, speedUnit and automaticHeadlights go through this file's encoders. brightness is
 * passed through unchanged and speedLimit is sent as its byte, so the reading side must handle
 * those raw forms.
 */
fun Settings.toReactRepresentation(): Map<String, Any?> {
    return mapOf(
        "flags" to mapOf(
            "isActivated" to isActivated,
            "displayLockEnabled" to displayLockEnabled,
            "bluetoothAlwaysOn" to bluetoothAlwaysOn
        ),
        "language" to language.toReactRepresentation(),
        "displayBrightness" to brightness,
        "unlockCodeDisplay" to unlockCodeDisplay,
        "activationCodeDisplay" to activationCode,
        "speedLimit" to speedLimit.byte,
        "speedUnit" to speedUnit.toReactRepresentation(),
        "automaticHeadlights" to automaticHeadlights.toReactRepresentation()
    )
}

/**
 * The codes 0..3 must match toDrivingMode.
 */
fun DrivingMode.toReactRepresentation(): Int {
    return when (this) {
        DrivingMode.OFF_OR_6KM -> 0
        DrivingMode.ECO_MODE -> 1
        DrivingMode.TOUR_MODE -> 2
        DrivingMode.SPORT_MODE -> 3
    }
}

/**
 * Null or out-of-range codes default to ECO_MODE, not to the OFF_OR_6KM entry at 0.
 */
fun Int?.toDrivingMode(): DrivingMode {
    return when (this) {
        0 -> DrivingMode.OFF_OR_6KM
        1 -> DrivingMode.ECO_MODE
        2 -> DrivingMode.TOUR_MODE
        3 -> DrivingMode.SPORT_MODE
        else -> DrivingMode.ECO_MODE
    }
}

/**
 * Sends the status byte widened to Int.
 */
fun FindMyStatus.toReactRepresentation(): Int {
    return this.byte.toInt()
}

/**
 * The boolean state is grouped under "flags". Note that the temperature flags are renamed with a
 * "Warning" suffix. drivingMode and findMyStatus are converted to integer codes, and the remaining
 * numbers are passed unchanged.
 */
fun OperationStatus.toReactRepresentation(): Map<String, Any?> {
    return mapOf(
        "flags" to mapOf(
            "poweredOn" to poweredOn,
            "locked" to locked,
            "lightsOn" to lightsOn,
            "charging" to charging,
            "temperatureLowWarning" to temperatureLow,
            "temperatureHighWarning" to temperatureHigh
        ),
        "speed" to speed,
        "powerOutput" to powerOutput,
        "rangeEcoMode" to ecoModeRange,
        "rangeTourMode" to tourModeRange,
        "rangeSportMode" to sportModeRange,
        "rangeCorrectionFactor" to rangeFactor,
        "throttle" to throttle,
        "drivingMode" to drivingMode.toReactRepresentation(),
        "errorCode" to errorCode,
        "findMyStatus" to findMyStatus.toReactRepresentation()
    )
}

/**
 * Copies every field under its own name, except "batterySerialNumber", which is always null here.
 */
fun Scooter.toReactRepresentation(): Map<String, Any?> {
    return mapOf(
        "batteryCycles" to batteryCycles,
        "batteryFirmware" to batteryFirmware,
        "batteryFullChargeCapacity" to batteryFullChargeCapacity,
        "batteryLevel" to batteryLevel,
        "batterySerialNumber" to null,
        "bluetoothChipType" to bluetoothChipType,
        "bluetoothChipVersion" to bluetoothChipVersion,
        "errorCode" to errorCode,
        "software" to software,
        "firmware" to firmware,
        "hardware" to hardware,
        "hektometers" to hektometers,
        "hektometersEco" to hektometersEco,
        "hektometersSport" to hektometersSport,
        "hektometersTour" to hektometersTour,
        "hektometersTrip" to hektometersTrip,
        "id" to id,
        "identifier" to identifier,
        "lastDrivingMode" to lastDrivingMode,
        "model" to model,
        "rangeEco" to rangeEco,
        "rangeSport" to rangeSport,
        "rangeTour" to rangeTour,
        "serialNumber" to serialNumber,
        "speedLimit" to speedLimit,
        "speedUnit" to speedUnit,
        "updatedAt" to updatedAt
    )
}

// Numbers arrive from React as Double and are truncated to Int.
fun Map<String, Any>.toScooter(): Scooter {
    // id, identifier and serialNumber are cast without '?', so a missing or wrongly typed value
    // for these keys throws. The other keys may be absent or null and yield null. Double.toInt
    // truncates toward zero, so -2.7 becomes -2.
    return Scooter(
        id = (get("id") as Double).toInt(),
        identifier = get("identifier") as String,
        model = get("model") as String?,
        serialNumber = get("serialNumber") as String,
        batteryLevel = (get("batteryLevel") as Double?)?.toInt(),
        hektometers = (get("hektometers") as Double?)?.toInt(),
        software = get("software") as String?,
        firmware = get("firmware") as String?,
        hardware = get("hardware") as String?,
        batteryFirmware = get("batteryFirmware") as String?,
        batteryCycles = (get("batteryCycles") as Double?)?.toInt(),
        batteryFullChargeCapacity = (get("batteryFullChargeCapacity") as Double?)?.toInt(),
        hektometersEco = (get("hektometersEco") as Double?)?.toInt(),
        hektometersTour = (get("hektometersTour") as Double?)?.toInt(),
        hektometersSport = (get("hektometersSport") as Double?)?.toInt(),
        hektometersTrip = (get("hektometersTrip") as Double?)?.toInt(),
        speedLimit = (get("speedLimit") as Double?)?.toInt(),
        speedUnit = get("speedUnit") as String?,
        rangeEco = (get("rangeEco") as Double?)?.toInt(),
        rangeTour = (get("rangeTour") as Double?)?.toInt(),
        rangeSport = (get("rangeSport") as Double?)?.toInt(),
        lastDrivingMode = (get("lastDrivingMode") as Double?)?.toInt(),
        bluetoothChipType = get("bluetoothChipType") as String?,
        bluetoothChipVersion = get("bluetoothChipVersion") as String?,
        errorCode = (get("errorCode") as Double?)?.toInt(),
        updatedAt = get("updatedAt") as String?
    )
}

/**
 * The fields are copied as they are, with no conversion.
 */
fun EySerialData.toReactRepresentation() = mapOf(
    "type" to type,
    "serialNumber" to serialNumber
)

/**
 * The version fields are passed unchanged.
 */
fun EyVersionData.toReactRepresentation() = mapOf(
    "vendorCode" to vendorCode,
    "hardwareVersion" to hardwareVersion,
    "softwareVersion" to softwareVersion
)

/**
 * Only unit goes through a converter. drivingMode stays as the raw value held by EyBasicData, not
 * the DrivingMode code.
 */
fun EyBasicData.toReactRepresentation() = mapOf(
    "powerPercentage" to powerPercentage,
    "speed" to speed,
    "cruiseControl" to cruiseControl,
    "drivingMode" to drivingMode,
    "unit" to unit.toReactRepresentation(),
    "locked" to locked,
    "pushModeOn" to pushModeOn,
    "lightsOn" to lightsOn
)

/**
 * Passes the gear state through as held.
 */
fun EyGearSwitchData.toReactRepresentation() = mapOf(
    "gear" to gear,
    "xActivated" to xActivated,
    "gearType" to gearType
)

/**
 * The single value is wrapped under "mileageKm".
 */
fun EyMileageData.toReactRepresentation() = mapOf(
    "mileageKm" to mileageKm
)

/**
 * The single value is wrapped under "totalMileageKm".
 */
fun EyTotalMileageData.toReactRepresentation() = mapOf(
    "totalMileageKm" to totalMileageKm
)

/**
 * The output keys differ from the OdoStatus property names, so renaming either side requires
 * changing this mapping.
 */
fun OdoStatus.toReactRepresentation() = mapOf(
    "tripKilometres" to tripHectoMeters,
    "totalKilometres" to total,
    "totalEcoModeKilometres" to totalEco,
    "totalTourModeKilometres" to totalTour,
    "totalSportModeKilometres" to totalSport
)

/**
 * Accepts codes 1..4 only. Null or any other value throws IllegalArgumentException instead of
 * falling back to a default.
 */
fun Int?.toUpdateTarget(): FirmwareFile.UpdateTarget {
    return when (this) {
        1 -> FirmwareFile.UpdateTarget.BLEChip
        2 -> FirmwareFile.UpdateTarget.DisplayMCU
        3 -> FirmwareFile.UpdateTarget.Controller
        4 -> FirmwareFile.UpdateTarget.BMS
        else -> throw IllegalArgumentException("Invalid OtaTargetReact: $this")
    }
}

/**
 * Shares the code scheme of toUpdateTarget but has no entry for 1, so code 1 throws here even
 * though toUpdateTarget accepts it.
 */
fun Int?.toUpdateTargetEy(): EyFirmwareFile.EyUpdateTarget {
    return when (this) {
        2 -> EyFirmwareFile.EyUpdateTarget.DisplayMCU
        3 -> EyFirmwareFile.EyUpdateTarget.Controller
        4 -> EyFirmwareFile.EyUpdateTarget.BMS
        else -> throw IllegalArgumentException("Invalid OtaTargetReact: $this")
    }
}

/**
 * Uses the same codes: 2 gives true, 3 and 4 give false. Code 1, null and anything else throw.
 */
fun Int?.toUpdateTargetUnit(): Boolean {
    return when (this) {
        2 -> true
        3, 4 -> false
        else -> throw IllegalArgumentException("Invalid OtaTargetReact: $this")
    }
}

/**
 * state is sent as its ordinal, so the order of its enum entries defines the codes. progress and
 * error pass through unchanged.
 */
fun FirmwareUpdateState.toReactRepresentation(): Map<String, Any?> {
    return mapOf(
        "state" to state.ordinal,
        "progress" to progress,
        "error" to error
    )
}

/**
 * Gives fixed codes 0..4 for the library's adapter states, independent of the library enum's
 * declaration order.
 */
fun RxBleClient.State.toReactRepresentation(): Int {
    return when (this) {
        RxBleClient.State.READY -> 0
        RxBleClient.State.BLUETOOTH_NOT_ENABLED -> 1
        RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> 2
        RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> 3
        RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> 4
    }
}
