/*
 * Draws the expand/collapse arrow of an expandable item inside the host indicator view. When
 * animation is requested, it loads a transition drawable and starts it; otherwise it sets the
 * static icon for the end state. onInit must run before setExpandedState, because the image view
 * is only looked up there and is dereferenced with !!.
 */
package co.com.valvolia.djmobile.ui.main

import android.annotation.TargetApi
import android.content.Context
import android.graphics.drawable.Animatable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageView
import co.com.valvolia.djmobile.R

/**
 *
 * Implementation of ExpandableItemIndicator for API 11 or later.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class ExpandableItemIndicatorImplAnim : ExpandableItemIndicator.Impl() {
    private var mImageView: AppCompatImageView? = null

    override fun onInit(context: Context, attrs: AttributeSet?, defStyleAttr: Int, thiz: ExpandableItemIndicator) {
        // Inflates the indicator layout attached to the host view and keeps its image view for
        // later state changes.
        mImageView = LayoutInflater.from(context).inflate(R.layout.widget_expandable_item_indicator, thiz, true).findViewById<AppCompatImageView>(R.id.image_view)
    }

    override fun setExpandedState(isExpanded: Boolean, animate: Boolean) {
        val resid: Int

        if (animate) {
            if (isExpanded) {
                resid = R.drawable.ic_expand_more_to_expand_less
            } else {
                resid = R.drawable.ic_expand_less_to_expand_more
            }

            mImageView!!.setImageResource(resid)

            // The transition resource must yield an Animatable drawable, or the cast throws. Start
            // runs after the resource is set, so the newly loaded drawable is the one that plays.
            val drawable = mImageView!!.drawable

            (drawable as Animatable).start()
        } else {
            // Expanded shows the expand-less icon and collapsed shows expand-more, matching the
            // end frames of the transitions above.
            if (isExpanded) {
                resid = R.drawable.ic_expand_less
            } else {
                resid = R.drawable.ic_expand_more
            }

            mImageView!!.setImageResource(resid)
        }
    }
}
