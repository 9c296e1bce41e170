/*
 * Creates property delegates backed by SharedPreferences. The string and boolean variants each
 * hand a typed getter and putter to one generic delegate, which reads the preference on every get
 * and writes it on every set.
 */
package de.dallevan.egret.ble.business.storage

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A missing string entry reads as defaultValue, which is null unless a default is given.
 */
internal fun SharedPreferences.string(
    defaultValue: String? = null,
    key: String? = null
): ReadWriteProperty<Any, String?> = delegate(defaultValue, key, SharedPreferences::getString) { editor, key, value ->
    editor.putString(key, value)
}

internal fun SharedPreferences.boolean(defaultValue: Boolean = false, key: String? = null): ReadWriteProperty<Any, Boolean> = delegate(defaultValue, key, SharedPreferences::getBoolean) { editor, key, value ->
    editor.putBoolean(key, value)
}

// Falls back to the property name when no explicit preference key is given.
private fun <T> SharedPreferences.delegate(
    defaultValue: T,
    key: String? = null,
    read: SharedPreferences.(String, T) -> T,
    write: (SharedPreferences.Editor, String, T) -> SharedPreferences.Editor
): ReadWriteProperty<Any, T> {
    return object : ReadWriteProperty<Any, T> {
        override fun getValue(thisRef: Any, property: KProperty<*>): T {
            return read(key ?: property.name, defaultValue)
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            // Every assignment opens its own editor and applies it asynchronously, so consecutive
            // sets are separate writes.
            write(edit(), key ?: property.name, value).apply()
        }
    }
}
