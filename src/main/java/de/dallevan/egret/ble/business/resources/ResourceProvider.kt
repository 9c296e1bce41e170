/*
 * Wraps an Android Context to hand out strings, drawables and the files directory.
 */
package de.dallevan.egret.ble.business.resources

import android.content.Context
import android.graphics.drawable.Drawable
import de.dallevan.egret.ble.business.utils.getDrawableCompat
import java.io.File

class ResourceProvider(private val context: Context) {
    /**
     * Empty formatArgs takes the plain getString overload; otherwise the arguments are spread into
     * the formatting overload.
     */
    fun getString(stringId: Int,vararg formatArgs : Any): String = if(formatArgs.isEmpty())
        context.getString(stringId) else context.getString(stringId, *formatArgs)

    fun getDrawable(drawableId : Int): Drawable? = context.getDrawableCompat(drawableId)

    val filesDir: File get() = context.filesDir

}
