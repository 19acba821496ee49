package co.com.valvolia.djmobile.utils

import android.graphics.drawable.Drawable

class DrawableUtils {

    /**
     * Drops every state (pressed, focused...) of the drawable; a null drawable is left alone.
     */
    fun clearState(drawable: Drawable?) {
        drawable?.state = IntArray(0)
    }
}
