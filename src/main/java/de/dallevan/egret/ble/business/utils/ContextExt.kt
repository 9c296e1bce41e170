/*
 * Thin Context extensions that hand color and drawable lookups to ContextCompat and attribute
 * lookups to the current theme, so callers can use a Context receiver.
 */
package de.dallevan.egret.ble.business.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue

import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

fun Context.getColorCompat(@ColorRes colorId: Int): Int = ContextCompat.getColor(this, colorId)

fun Context.getDrawableCompat(@DrawableRes drawableId: Int): Drawable? = ContextCompat.getDrawable(this, drawableId)

fun Context.resolveAttribute(@AttrRes attrId: Int, resolveReferences: Boolean = true): TypedValue {
    val outValue = TypedValue()
    // The Boolean result is ignored, so an attribute that cannot be resolved still returns the
    // fresh TypedValue.
    theme.resolveAttribute(attrId, outValue, resolveReferences)
    return outValue
}
