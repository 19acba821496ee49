package co.com.valvolia.djmobile.utils

import android.view.View

class ViewUtils {

    /**
     * True when (x, y), in the coordinates of the view's parent, falls inside the view as it is
     * drawn, translation included.
     */
    fun hitTest(v: View, x: Int, y: Int): Boolean {
        val tx = (v.translationX + 0.5f).toInt()
        val ty = (v.translationY + 0.5f).toInt()
        return x >= v.left + tx && x <= v.right + tx && y >= v.top + ty && y <= v.bottom + ty
    }
}
