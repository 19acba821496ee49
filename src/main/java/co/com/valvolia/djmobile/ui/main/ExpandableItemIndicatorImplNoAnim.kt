/*
 * Shows the same indicator as the animated variant but ignores the animate flag, so it always sets
 * the static icon for the given state. onInit must run first, because setExpandedState
 * dereferences the image view it stores.
 */
package co.com.valvolia.djmobile.ui.main

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageView
import co.com.valvolia.djmobile.R

class ExpandableItemIndicatorImplNoAnim : ExpandableItemIndicator.Impl() {
    private var mImageView: AppCompatImageView? = null

    override fun onInit(context: Context, attrs: AttributeSet?, defStyleAttr: Int, thiz: ExpandableItemIndicator) {
        mImageView = LayoutInflater.from(context).inflate(R.layout.widget_expandable_item_indicator, thiz, true).findViewById<AppCompatImageView>(R.id.image_view)
    }

    override fun setExpandedState(isExpanded: Boolean, animate: Boolean) {
        // Expanded maps to the expand-less icon and collapsed maps to expand-more.
        val resid = if (isExpanded) {
            R.drawable.ic_expand_less
        } else {
            R.drawable.ic_expand_more
        }

        mImageView!!.setImageResource(resid)
    }
}
