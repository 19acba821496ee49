package co.com.valvolia.djmobile.ui.main.component;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import co.com.valvolia.djmobile.R;

import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemState;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

/**
 * A board row that can be dragged and that keeps its expanded state; the views it names are
 * null in a layout that lacks them (the section header has only the container and the title).
 */
public abstract class MyBaseViewHolder extends AbstractDraggableItemViewHolder implements ExpandableItemViewHolder {
    public FrameLayout mContainer;
    public View mDragHandle;
    public TextView mTitleView;
    public TextView mSubtitleView;
    public TextView mTimeView;
    public TextView mPriceView;
    private final ExpandableItemState mExpandState = new ExpandableItemState();

    public MyBaseViewHolder(View v) {
        super(v);
        mContainer = v.findViewById(R.id.container);
        mDragHandle = v.findViewById(R.id.drag_handle);
        mTitleView = v.findViewById(R.id.title);
        mSubtitleView = v.findViewById(R.id.subtitle);
        mTimeView = v.findViewById(R.id.time);
        mPriceView = v.findViewById(R.id.price);
    }

    @Override
    public void setExpandStateFlags(int flags) {
        mExpandState.setFlags(flags);
    }

    @Override
    public int getExpandStateFlags() {
        return mExpandState.getFlags();
    }

    @NonNull
    @Override
    public ExpandableItemState getExpandState() {
        return mExpandState;
    }
}
