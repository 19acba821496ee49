/*
 * Shows a board group's expanded or collapsed state by handing both setup and every state change
 * to one Impl, picked once per view from the running API level. The Impl gets this view in onInit,
 * so it can set itself up here before any setExpandedState call.
 */
package co.com.valvolia.djmobile.ui.main

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The expand/collapse arrow of a board group; the drawing is left to an Impl chosen by API level.
 */
class ExpandableItemIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    abstract class Impl {
        abstract fun onInit(context: Context, attrs: AttributeSet?, defStyleAttr: Int, thiz: ExpandableItemIndicator)

        abstract fun setExpandedState(isExpanded: Boolean, animate: Boolean)
    }

    /**
     * Property initializers and init blocks run in declaration order, so mImpl is already set when
     * the init block calls onInit.
     */
    private val mImpl: Impl = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        ExpandableItemIndicatorImplAnim()
    } else {
        ExpandableItemIndicatorImplNoAnim()
    }

    init {
        mImpl.onInit(context, attrs, defStyleAttr, this)
    }

    fun setExpandedState(isExpanded: Boolean, animate: Boolean) {
        mImpl.setExpandedState(isExpanded, animate)
    }
}
