/*
 * Converts FirmwareCheckList to and from JSON through Moshi. One list adapter, fetched in the
 * constructor, handles all four fields and delegates each element to the FirmwareCheck adapter
 * that the Moshi instance supplies. fromJson collects values key by key and builds the object
 * after endObject. Because every field is nullable, no key is required.
 */
package de.dallevan.egret.ble.business.firmware

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class FirmwareCheckListJsonAdapter(moshi: Moshi) : JsonAdapter<FirmwareCheckList>() {
    /**
     * selectName returns 0 to 3 in this order, which the when branches in fromJson rely on.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "bluetooth",
        "display",
        "controller",
        "bms"
    )

    private val nullableListOfFirmwareCheckAdapter: JsonAdapter<List<FirmwareCheck>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, FirmwareCheck::class.java),
            emptySet(),
            "bluetooth"
        )

    /**
     * Capacity 39 is 21 characters of GeneratedJsonAdapter( plus 17 of FirmwareCheckList plus the
     * parenthesis.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("FirmwareCheckList").append(')')
    }

    override fun fromJson(reader: JsonReader): FirmwareCheckList {
        // An absent key and an explicit null both leave a field null, so {} decodes to four null
        // lists.
        var bluetooth: List<FirmwareCheck>? = null
        var display: List<FirmwareCheck>? = null
        var controller: List<FirmwareCheck>? = null
        var bms: List<FirmwareCheck>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    bluetooth = nullableListOfFirmwareCheckAdapter.fromJson(reader)
                }
                1 -> {
                    display = nullableListOfFirmwareCheckAdapter.fromJson(reader)
                }
                2 -> {
                    controller = nullableListOfFirmwareCheckAdapter.fromJson(reader)
                }
                3 -> {
                    bms = nullableListOfFirmwareCheckAdapter.fromJson(reader)
                }
                -1 -> {
                    // Unknown keys are skipped name first, then value, so the loop resumes at the
                    // next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return FirmwareCheckList(
            bluetooth = bluetooth,
            display = display,
            controller = controller,
            bms = bms
        )
    }

    override fun toJson(writer: JsonWriter, value_: FirmwareCheckList?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("bluetooth")
        nullableListOfFirmwareCheckAdapter.toJson(writer, value_.bluetooth)
        writer.name("display")
        nullableListOfFirmwareCheckAdapter.toJson(writer, value_.display)
        writer.name("controller")
        nullableListOfFirmwareCheckAdapter.toJson(writer, value_.controller)
        writer.name("bms")
        nullableListOfFirmwareCheckAdapter.toJson(writer, value_.bms)
        writer.endObject()
    }
}
