/*
 * Converts FirmwareCheck to and from JSON through Moshi. The constructor fetches one delegate
 * adapter per field type. fromJson matches each key against options, hands its value to the
 * delegate and keeps the results in local nullable variables. It builds the object only after
 * endObject, which is when the two required fields are checked. toJson writes the six keys in a
 * fixed order through the same delegates.
 */
package de.dallevan.egret.ble.business.firmware

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

class FirmwareCheckJsonAdapter(moshi: Moshi) : JsonAdapter<FirmwareCheck>() {
    /**
     * selectName returns the position in this list, so 0 is updateAvailable and 5 is updateTarget;
     * the when branches in fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "updateAvailable",
        "newVersion",
        "download",
        "releaseNotes",
        "datetime",
        "updateTarget"
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.javaPrimitiveType,
        emptySet(),
        "updateAvailable"
    )

    /**
     * Shared by newVersion, download and releaseNotes, which all have type String?.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "newVersion"
    )

    /**
     * Moshi has no built-in Date adapter, so the Moshi passed in must provide one or this lookup
     * throws while the adapter is constructed.
     */
    private val nullableDateAdapter: JsonAdapter<Date?> = moshi.adapter(
        Date::class.java,
        emptySet(),
        "datetime"
    )

    private val updateTargetAdapter: JsonAdapter<FirmwareFile.UpdateTarget> = moshi.adapter(
        FirmwareFile.UpdateTarget::class.java,
        emptySet(),
        "updateTarget"
    )

    /**
     * Capacity 35 is the exact result length: 21 characters of GeneratedJsonAdapter( plus 13 of
     * FirmwareCheck plus the closing parenthesis.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("FirmwareCheck").append(')')
    }

    override fun fromJson(reader: JsonReader): FirmwareCheck {
        // A key that appears twice is decoded again, so the last occurrence wins.
        var updateAvailable: Boolean? = null
        var newVersion: String? = null
        var download: String? = null
        var releaseNotes: String? = null
        var datetime: Date? = null
        var updateTarget: FirmwareFile.UpdateTarget? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit null here fails at once with unexpectedNull; an absent key fails
                    // after the loop with missingProperty instead.
                    updateAvailable = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "updateAvailable",
                        "updateAvailable",
                        reader
                    )
                }
                1 -> {
                    newVersion = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    download = nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    releaseNotes = nullableStringAdapter.fromJson(reader)
                }
                4 -> {
                    datetime = nullableDateAdapter.fromJson(reader)
                }
                5 -> {
                    updateTarget = updateTargetAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "updateTarget",
                        "updateTarget",
                        reader
                    )
                }
                -1 -> {
                    // For unknown keys selectName consumes nothing, so both the name and its value
                    // must be skipped before the next hasNext.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With input {} the updateAvailable check runs first, so that property is the one reported
        // missing.
        return FirmwareCheck(
            updateAvailable = updateAvailable ?: throw Util.missingProperty(
                "updateAvailable",
                "updateAvailable",
                reader
            ),
            newVersion = newVersion,
            download = download,
            releaseNotes = releaseNotes,
            datetime = datetime,
            updateTarget = updateTarget ?: throw Util.missingProperty(
                "updateTarget",
                "updateTarget",
                reader
            )
        )
    }

    override fun toJson(writer: JsonWriter, value_: FirmwareCheck?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("updateAvailable")
        booleanAdapter.toJson(writer, value_.updateAvailable)
        writer.name("newVersion")
        nullableStringAdapter.toJson(writer, value_.newVersion)
        writer.name("download")
        nullableStringAdapter.toJson(writer, value_.download)
        writer.name("releaseNotes")
        nullableStringAdapter.toJson(writer, value_.releaseNotes)
        writer.name("datetime")
        nullableDateAdapter.toJson(writer, value_.datetime)
        writer.name("updateTarget")
        updateTargetAdapter.toJson(writer, value_.updateTarget)
        writer.endObject()
    }
}
