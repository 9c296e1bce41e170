/*
 * Persists a single Scooter as Moshi JSON in its own preferences file and exposes it as a property
 * that writes through on every assignment.
 */
package de.dallevan.egret.ble.business.storage

import android.content.Context
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import de.dallevan.egret.ble.business.scooter.Scooter

private const val DATABASE_NAME = "scooter"

class ScooterStorage(context: Context, moshi: Moshi) {
    private val prefs = context.getSharedPreferences(DATABASE_NAME, Context.MODE_PRIVATE)
    private val scooterAdapter: JsonAdapter<Scooter> = moshi.adapter(Scooter::class.java)

    private var scooterJson by prefs.string()

    /**
     * The value is decoded once at construction, and malformed JSON yields null. Assigning null
     * stores a null string, which removes the saved entry.
     */
    var scooter: Scooter? = scooterJson?.let { runCatching { scooterAdapter.fromJson(it) }.getOrNull() }
        set(scooter) {
            field = scooter
            scooterJson = scooter?.let { scooterAdapter.toJson(it) }
        }
}
