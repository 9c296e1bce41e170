/*
 * Converts Scooter objects to and from JSON objects with Moshi. Reading matches each key against a
 * fixed name list, stores the value in a local variable, and builds a Scooter once the object
 * ends. id, identifier and serialNumber are required and throw if null or absent, while every
 * other field may stay null. Writing emits the same twenty-six names in the same order, so output
 * from toJson can be read back by fromJson. All four delegate adapters come from the Moshi
 * instance passed to the constructor and are shared by both directions.
 */
package de.dallevan.egret.ble.business.scooter

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ScooterJsonAdapter(moshi: Moshi) : JsonAdapter<Scooter>() {

    /**
     * The position of each name is the contract with the branches in fromJson, because selectName
     * returns the index in this list. For example, "batteryLevel" sits at index 4, so branch 4
     * stores it. Inserting or reordering a name shifts every later index and sends values into the
     * wrong variables.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "identifier",
        "model",
        "serialNumber",
        "batteryLevel",
        "hektometers",
        "hektometersEco",
        "hektometersTour",
        "hektometersSport",
        "hektometersTrip",
        "software",
        "firmware",
        "hardware",
        "batteryFirmware",
        "batteryCycles",
        "batteryFullChargeCapacity",
        "speedLimit",
        "speedUnit",
        "rangeEco",
        "rangeTour",
        "rangeSport",
        "lastDrivingMode",
        "bluetoothChipType",
        "bluetoothChipVersion",
        "errorCode",
        "updatedAt",
    )

    /**
     * Used only for the required id. The last argument names the property that Moshi reports in
     * error messages.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")
    /**
     * Shared by the two required string fields, identifier and serialNumber.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "identifier")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "model")
    /**
     * javaObjectType yields the boxed Integer rather than the primitive int, so this adapter's
     * type can carry null for the optional numeric fields.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "batteryLevel")

    override fun toString(): String {
        // The capacity of 29 equals the length of the fixed label, so the builder never grows.
        return buildString(29) { append("GeneratedJsonAdapter(Scooter)") }
    }

    /**
     * The reader must be positioned at the start of an object. Every local starts as null, so
     * after the loop a null required field means the key never appeared.
     */
    override fun fromJson(reader: JsonReader): Scooter? {
        reader.beginObject()
        var id: Int? = null
        var identifier: String? = null
        var model: String? = null
        var serialNumber: String? = null
        var batteryLevel: Int? = null
        var hektometers: Int? = null
        var hektometersEco: Int? = null
        var hektometersTour: Int? = null
        var hektometersSport: Int? = null
        var hektometersTrip: Int? = null
        var software: String? = null
        var firmware: String? = null
        var hardware: String? = null
        var batteryFirmware: String? = null
        var batteryCycles: Int? = null
        var batteryFullChargeCapacity: Int? = null
        var speedLimit: Int? = null
        var speedUnit: String? = null
        var rangeEco: Int? = null
        var rangeTour: Int? = null
        var rangeSport: Int? = null
        var lastDrivingMode: Int? = null
        var bluetoothChipType: String? = null
        var bluetoothChipVersion: String? = null
        var errorCode: Int? = null
        var updatedAt: String? = null
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 for any key not in the list.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys have both their name and value consumed so that parsing
                    // continues instead of failing. A key that appears twice is not rejected: the
                    // later value overwrites the earlier one.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for a required field fails here with unexpectedNull. A
                    // key that is missing altogether is only detected after the loop.
                    id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    identifier = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("identifier", "identifier", reader)
                }
                2 -> {
                    // For optional fields, an explicit null and an absent key both leave the
                    // variable null, so the resulting Scooter cannot tell them apart.
                    model = nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    serialNumber = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serialNumber", "serialNumber", reader)
                }
                4 -> {
                    batteryLevel = nullableIntAdapter.fromJson(reader)
                }
                5 -> {
                    hektometers = nullableIntAdapter.fromJson(reader)
                }
                6 -> {
                    hektometersEco = nullableIntAdapter.fromJson(reader)
                }
                7 -> {
                    hektometersTour = nullableIntAdapter.fromJson(reader)
                }
                8 -> {
                    hektometersSport = nullableIntAdapter.fromJson(reader)
                }
                9 -> {
                    hektometersTrip = nullableIntAdapter.fromJson(reader)
                }
                10 -> {
                    software = nullableStringAdapter.fromJson(reader)
                }
                11 -> {
                    firmware = nullableStringAdapter.fromJson(reader)
                }
                12 -> {
                    hardware = nullableStringAdapter.fromJson(reader)
                }
                13 -> {
                    batteryFirmware = nullableStringAdapter.fromJson(reader)
                }
                14 -> {
                    batteryCycles = nullableIntAdapter.fromJson(reader)
                }
                15 -> {
                    batteryFullChargeCapacity = nullableIntAdapter.fromJson(reader)
                }
                16 -> {
                    speedLimit = nullableIntAdapter.fromJson(reader)
                }
                17 -> {
                    speedUnit = nullableStringAdapter.fromJson(reader)
                }
                18 -> {
                    rangeEco = nullableIntAdapter.fromJson(reader)
                }
                19 -> {
                    rangeTour = nullableIntAdapter.fromJson(reader)
                }
                20 -> {
                    rangeSport = nullableIntAdapter.fromJson(reader)
                }
                21 -> {
                    lastDrivingMode = nullableIntAdapter.fromJson(reader)
                }
                22 -> {
                    bluetoothChipType = nullableStringAdapter.fromJson(reader)
                }
                23 -> {
                    bluetoothChipVersion = nullableStringAdapter.fromJson(reader)
                }
                24 -> {
                    errorCode = nullableIntAdapter.fromJson(reader)
                }
                25 -> {
                    updatedAt = nullableStringAdapter.fromJson(reader)
                }
            }
        }
        // Consumes the closing brace before the object is built, leaving the reader positioned
        // after this object.
        reader.endObject()
        // missingProperty fires for any required field that never appeared. For example,
        // {"id":1,"identifier":"a"} fails on serialNumber, while optional fields pass through as
        // null.
        return Scooter(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            identifier = identifier ?: throw Util.missingProperty("identifier", "identifier", reader),
            model = model,
            serialNumber = serialNumber ?: throw Util.missingProperty("serialNumber", "serialNumber", reader),
            batteryLevel = batteryLevel,
            hektometers = hektometers,
            hektometersEco = hektometersEco,
            hektometersTour = hektometersTour,
            hektometersSport = hektometersSport,
            hektometersTrip = hektometersTrip,
            software = software,
            firmware = firmware,
            hardware = hardware,
            batteryFirmware = batteryFirmware,
            batteryCycles = batteryCycles,
            batteryFullChargeCapacity = batteryFullChargeCapacity,
            speedLimit = speedLimit,
            speedUnit = speedUnit,
            rangeEco = rangeEco,
            rangeTour = rangeTour,
            rangeSport = rangeSport,
            lastDrivingMode = lastDrivingMode,
            bluetoothChipType = bluetoothChipType,
            bluetoothChipVersion = bluetoothChipVersion,
            errorCode = errorCode,
            updatedAt = updatedAt,
        )
    }

    /**
     * A null Scooter is rejected outright. Callers that need to write null must wrap this adapter
     * with nullSafe, as the message says.
     */
    override fun toJson(writer: JsonWriter, value_: Scooter?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Fields are written in the same order as options, and every field is named regardless of
        // its value.
        writer.beginObject()
        writer.name("id")
        // id and the two required strings go through the non-null adapters, matching the checks in
        // fromJson.
        intAdapter.toJson(writer, value_.id)
        writer.name("identifier")
        stringAdapter.toJson(writer, value_.identifier)
        writer.name("model")
        // Optional values, including null ones, are handed to the nullable adapters. Whether a
        // null pair appears in the output is up to the writer.
        nullableStringAdapter.toJson(writer, value_.model)
        writer.name("serialNumber")
        stringAdapter.toJson(writer, value_.serialNumber)
        writer.name("batteryLevel")
        nullableIntAdapter.toJson(writer, value_.batteryLevel)
        writer.name("hektometers")
        nullableIntAdapter.toJson(writer, value_.hektometers)
        writer.name("hektometersEco")
        nullableIntAdapter.toJson(writer, value_.hektometersEco)
        writer.name("hektometersTour")
        nullableIntAdapter.toJson(writer, value_.hektometersTour)
        writer.name("hektometersSport")
        nullableIntAdapter.toJson(writer, value_.hektometersSport)
        writer.name("hektometersTrip")
        nullableIntAdapter.toJson(writer, value_.hektometersTrip)
        writer.name("software")
        nullableStringAdapter.toJson(writer, value_.software)
        writer.name("firmware")
        nullableStringAdapter.toJson(writer, value_.firmware)
        writer.name("hardware")
        nullableStringAdapter.toJson(writer, value_.hardware)
        writer.name("batteryFirmware")
        nullableStringAdapter.toJson(writer, value_.batteryFirmware)
        writer.name("batteryCycles")
        nullableIntAdapter.toJson(writer, value_.batteryCycles)
        writer.name("batteryFullChargeCapacity")
        nullableIntAdapter.toJson(writer, value_.batteryFullChargeCapacity)
        writer.name("speedLimit")
        nullableIntAdapter.toJson(writer, value_.speedLimit)
        writer.name("speedUnit")
        nullableStringAdapter.toJson(writer, value_.speedUnit)
        writer.name("rangeEco")
        nullableIntAdapter.toJson(writer, value_.rangeEco)
        writer.name("rangeTour")
        nullableIntAdapter.toJson(writer, value_.rangeTour)
        writer.name("rangeSport")
        nullableIntAdapter.toJson(writer, value_.rangeSport)
        writer.name("lastDrivingMode")
        nullableIntAdapter.toJson(writer, value_.lastDrivingMode)
        writer.name("bluetoothChipType")
        nullableStringAdapter.toJson(writer, value_.bluetoothChipType)
        writer.name("bluetoothChipVersion")
        nullableStringAdapter.toJson(writer, value_.bluetoothChipVersion)
        writer.name("errorCode")
        nullableIntAdapter.toJson(writer, value_.errorCode)
        writer.name("updatedAt")
        nullableStringAdapter.toJson(writer, value_.updatedAt)
        // Closes the object opened above; every beginObject needs its matching endObject for the
        // writer to stay valid.
        writer.endObject()
    }
}
