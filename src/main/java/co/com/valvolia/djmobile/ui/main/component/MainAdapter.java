/*
 * Drives an expandable, draggable song-request list for the advrecyclerview library, reading
 * groups and children from an AbstractExpandableDataProvider and writing changes back to it. Each
 * child's caption holds pipe-separated fields: the first is shown in mPriceView, and in groups 2
 * and 3 the second and third give a start time and a minute count for a countdown. Binding a child
 * in those groups records its time view in mTimesList. A Timer then ticks every 6 seconds on
 * mHandler, rewrites those views, and removes and reports as DENIED any child whose countdown
 * reaches zero. Drags, menu picks and dialogs move or remove children and report each change
 * through changeStateItem, which must be set before any of them fire.
 */
package co.com.valvolia.djmobile.ui.main.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import co.com.valvolia.djmobile.R;
import co.com.valvolia.djmobile.ui.main.AbstractExpandableDataProvider;
import co.com.valvolia.djmobile.ui.main.ExpandableItemIndicator;
import co.com.valvolia.djmobile.ui.main.Status;
import co.com.valvolia.djmobile.utils.DrawableUtils;
import co.com.valvolia.djmobile.utils.ViewUtils;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemState;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemState;
import com.h6ah4i.android.widget.advrecyclerview.expandable.GroupPositionItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Acts as both the expandable adapter and the drag callback target, so the item manager asks it
 * where a touch may start a drag and calls back into it when a move completes.
 */
class MainAdapter extends AbstractExpandableItemAdapter<MainAdapter.MyGroupViewHolder, MainAdapter.MyChildViewHolder>
        implements ExpandableDraggableItemAdapter<MainAdapter.MyGroupViewHolder, MainAdapter.MyChildViewHolder> {
    /**
     * Group view types: a header only shows a title and can neither expand nor drag, while an item
     * can do both.
     */
    private static final int GROUP_ITEM_VIEW_TYPE_SECTION_HEADER = 0;
    private static final int GROUP_ITEM_VIEW_TYPE_SECTION_ITEM = 1;

    /**
     * The index of the option picked here becomes (index + 1) * 5 minutes, which matches each
     * label, so the two must change together.
     */
    private final String[] times = {"5 min", "10 min", "15 min", "20 min", "25 min"};
    private AbstractExpandableDataProvider mProvider;
    private Context mContext;
    /**
     * Maps a child's id to the TextView now showing its countdown. It is read by the timer
     * runnable and edited while binding, both under a lock on this map.
     */
    private final HashMap<String, TextView> mTimesList;
    /**
     * Ids of children whose timeout has already been handled, so each one is dealt with once.
     */
    private final HashMap<String, Boolean> mPopupOpps;
    /**
     * When true, every group except position 0 gets no drag range, so it is not held between
     * section headers.
     */
    private boolean mAllowItemsMoveAcrossSections;
    /**
     * A Handler built with no arguments is tied to the looper of the constructing thread, so the
     * adapter must be created on a thread that has one, normally the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * A single background Timer thread for the countdown. Once it is cancelled it cannot schedule
     * again, so a stopped adapter stays stopped.
     */
    private final Timer timer = new Timer();
    /**
     * Stays null until setChangeStateItem is called, and every deny, approve or played report goes
     * through it.
     */
    private MainFragment.ChangeStateItem changeStateItem;
    /**
     * Static, so the neutral button's choice to skip the confirmation applies to every adapter in
     * the process until YES is pressed in a later dialog.
     */
    private static boolean showDialogToNext=true;

    /**
     * Starts the countdown at once, so stopUpdateTimer must be called when the adapter is dropped,
     * or the timer thread keeps running.
     */
    public MainAdapter(AbstractExpandableDataProvider dataProvider,
                       Context context) {
        this.mProvider = dataProvider;
        this.mContext = context;
        this.mTimesList = new HashMap<>();
        this.mPopupOpps = new HashMap<>();
        // Stable ids come from getGroupId and getChildId, which read the provider's own ids, so
        // those ids must be unique within the list.
        setHasStableIds(true);
        startUpdateTimer();
    }

    /**
     * True for ordinary items, that is every view type other than the section header.
     */
    private static boolean isSectionItem(MyGroupViewHolder holder) {
        return (RecyclerViewExpandableItemManager.getGroupViewType(holder.getItemViewType()) != GROUP_ITEM_VIEW_TYPE_SECTION_HEADER);
    }

    @SuppressLint("SimpleDateFormat")
    private String getMinuteLeft(String name, String dateTimeNow, String minutes) {
        // The current time is read before parsing, so the remaining time is measured from the
        // moment of the call.
        long timeInitial = System.currentTimeMillis();

        // This pattern must match the one used where captions are written in the minute-selection
        // handlers, or parsing fails and the fallback text is shown.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            Date dateSelect = formatter.parse(dateTimeNow);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateSelect);
            calendar.add(Calendar.MINUTE, Integer.parseInt(minutes));

            // The difference is minutes until the deadline, a started minute counted whole, then
            // reduced modulo 60, so only spans under an hour read correctly. Example: selected at
            // 10:00:00 with 15 minutes, checked at 10:04:30 gives 630000 ms, 11 min left. A
            // deadline 70 minutes away shows "10 min left".
            long minuteLeft = (long) Math.ceil((calendar.getTimeInMillis() - timeInitial) / (60 * 1000.0)) % 60;
            if (minuteLeft <= 0) {
                name = " 0 min left";
            } else {
                name = minuteLeft + " min left";
            }
        } catch (ParseException e) {
        }

        // Holds either the computed text or, after a parse failure, the unchanged first caption
        // field.
        return name;
    }

    /**
     * Fires every 6 seconds after a 6 second delay and hands the work to mHandler, so the views
     * are touched on the thread that created the adapter. It runs until stopUpdateTimer.
     */
    private void startUpdateTimer() {
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                // Timer threads must not touch views, so each tick only posts the shared runnable
                // to the handler's thread.
                mHandler.post(updateRemainingTimeRunnable);
            }
        };
        // Six-second period: a countdown shown in whole minutes can lag by up to that long.
        timer.schedule(updateTask, 6000, 6000);
    }

    /** Stops the countdown for good, once the board's view is gone. */
    void stopUpdateTimer() {
        timer.cancel();
        // Also drops a tick that was already posted but has not run yet.
        mHandler.removeCallbacks(updateRemainingTimeRunnable);
    }

    /**
     * On each tick, recomputes the text of every tracked countdown view and handles children whose
     * time has run out.
     */
    private Runnable updateRemainingTimeRunnable = new Runnable() {
        @SuppressLint("SetTextI18n")
        @Override
        public void run() {
            // The same lock is taken in onBindChildViewHolder, so the map is not changed while it
            // is being walked.
            synchronized (mTimesList) {
                for (TextView remainingTimeTV : mTimesList.values()) {
                    // The tag is the DataItemTrans set at the last bind, so the caption and
                    // positions are those the view was bound with.
                    DataItemTrans dataTrans = (DataItemTrans) remainingTimeTV.getTag();
                    String[] fields = dataTrans.pattern.split(Pattern.quote("|"));
                    String timeLeft = fields[0];
                    // A caption without '|' is shown as is; one with exactly two fields would
                    // throw here on fields[2].
                    if (fields.length > 1) {
                        timeLeft = getMinuteLeft(fields[0], fields[1], fields[2]);
                    }

                    // getMinuteLeft returns exactly this string for zero or negative time, so any
                    // other text means the song still has time.
                    if (" 0 min left".equals(timeLeft)) {
                        String itemId = dataTrans.id;
                        final int groupPosition = dataTrans.groupPosition;
                        final int childPosition = dataTrans.childPosition;

                        // mPopupOpps keeps the timeout dialog from being shown, or the song denied,
                        // again on every 6 second tick for the same child; entries are never
                        // cleared.
                        if (!mPopupOpps.containsKey(itemId)) {
                            try {
                                // In group 2 the removal waits until the user presses OK, but the
                                // id is marked right after the dialog opens, so later ticks do not
                                // stack more dialogs.
                                if (groupPosition == 2) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
                                    builder.setMessage(mContext.getString(R.string.opp_countdown_finish)).setTitle("Oops\u2026.!");
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mProvider.removeChildItem(groupPosition, childPosition);
                                            // Rebinding drops the removed child's view from the
                                            // visible list.
                                            notifyDataSetChanged();
                                            changeStateItem.change(Status.DENIED, "Time out", itemId,0);
                                            dialog.cancel();
                                        }
                                    });
                                    builder.show();
                                    mPopupOpps.put(itemId, true);
                                } else if (groupPosition == 3) {
                                    mPopupOpps.put(itemId, true);
                                    mProvider.removeChildItem(groupPosition, childPosition);
                                    notifyDataSetChanged();
                                    changeStateItem.change(Status.DENIED, "Time out", itemId,0);
                                }
                            } catch (Throwable e) {
                            }
                        }
                    }
                    // The text is written even for a child that was just removed, because the view
                    // stays in the map until it is rebound.
                    remainingTimeTV.setText(timeLeft);
                }
            }
        }
    };

    @Override
    public int getGroupCount() {
        // Group and child counts and ids come straight from the provider, so the list always
        // mirrors its current contents.
        return mProvider.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return mProvider.getChildCount(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mProvider.getGroupItem(groupPosition).getGroupId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return mProvider.getChildItem(groupPosition, childPosition).getChildId();
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // The header flag on the group data alone decides which layout and bind path a group gets.
        if (mProvider.getGroupItem(groupPosition).isSectionHeader()) {
            return GROUP_ITEM_VIEW_TYPE_SECTION_HEADER;
        } else {
            return GROUP_ITEM_VIEW_TYPE_SECTION_ITEM;
        }
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        // Every child uses one layout, so a single type is enough.
        return 0;
    }

    @Override
    @NonNull
    public MyGroupViewHolder onCreateGroupViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view;

        // group item view
        switch (viewType) {
            case GROUP_ITEM_VIEW_TYPE_SECTION_HEADER:
                view = inflater.inflate(R.layout.list_section_header, parent, false);
                break;
            case GROUP_ITEM_VIEW_TYPE_SECTION_ITEM:
                view = inflater.inflate(R.layout.list_group_item_draggable, parent, false);
                break;
            default:
                // Only the two group types above are ever returned by getGroupItemViewType, so any
                // other value means a mismatch between the two methods.
                throw new IllegalStateException("Unexpected viewType (= " + viewType + ")");
        }
        return new MyGroupViewHolder(view);
    }

    @Override
    @NonNull
    public MyChildViewHolder onCreateChildViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final View v = inflater.inflate(R.layout.list_item_draggable, parent, false);
        return new MyChildViewHolder(v);
    }

    @Override
    public void onBindGroupViewHolder(@NonNull MyGroupViewHolder holder, int groupPosition, int viewType) {
        // group item view
        switch (viewType) {
            // Dispatches on the type that was chosen in getGroupItemViewType.
            case GROUP_ITEM_VIEW_TYPE_SECTION_HEADER:
                onBindSectionHeaderGroupViewHolder(holder, groupPosition);
                break;
            case GROUP_ITEM_VIEW_TYPE_SECTION_ITEM:
                onBindItemGroupViewHolder(holder, groupPosition);
                break;
        }
    }

    private void onBindSectionHeaderGroupViewHolder(@NonNull MyGroupViewHolder holder, int groupPosition) {
        AbstractExpandableDataProvider.GroupData item = mProvider.getGroupItem(groupPosition);
        // Headers only show their title, with no drag or expand styling.
        holder.mTitleView.setText(item.getTitle());
    }

    private void onBindItemGroupViewHolder(@NonNull MyGroupViewHolder holder, int groupPosition) {
        // set text
        final AbstractExpandableDataProvider.GroupData item = mProvider.getGroupItem(groupPosition);

        // The group whose title equals Status.NEXT_SONG is labelled "Playing Now" on screen, while
        // its stored title stays the same.
        if (Status.NEXT_SONG.equals(item.getTitle()))
            holder.mTitleView.setText("Playing Now");
        else
            holder.mTitleView.setText(item.getTitle());

        // set background resource (target view ID: container)
        final DraggableItemState dragState = holder.getDragState();
        final ExpandableItemState expandState = holder.getExpandState();

        // The background and indicator change only when the drag or expand state changed, so a
        // plain rebind leaves them alone.
        if (dragState.isUpdated() || expandState.isUpdated()) {
            int bgResId;
            // The indicator animates only when the expanded state itself flipped; other updates
            // set it without animation.
            boolean animateIndicator = expandState.hasExpandedStateChanged();


            // Precedence: the item being dragged, then items in the allowed drop range during a
            // drag, then expanded, then normal.
            if (dragState.isActive()) {
                bgResId = R.drawable.bg_group_item_dragging_active_state;

                // clear the foreground drawable state of the dragging item
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    DrawableUtils drawableUtils = new DrawableUtils();
                    drawableUtils.clearState(holder.mContainer.getForeground());
                }
            } else if (dragState.isDragging() && dragState.isInRange()) {
                bgResId = R.drawable.bg_group_item_dragging_state;
            } else if (expandState.isExpanded()) {
                bgResId = R.drawable.bg_group_item_expanded_state;
            } else {
                bgResId = R.drawable.bg_group_item_normal_state;
            }

            holder.mContainer.setBackgroundResource(bgResId);
            holder.mIndicator.setExpandedState(expandState.isExpanded(), animateIndicator);
        }
    }

    @Override
    public void onBindChildViewHolder(@NonNull MyChildViewHolder holder, int groupPosition, int childPosition, int viewType) {
        // child item
        final AbstractExpandableDataProvider.ChildData item = mProvider.getChildItem(groupPosition, childPosition);
        holder.mTitleView.setText(item.getTitle());
        holder.mSubtitleView.setText(item.getSubtitle());
        final DataItemTrans dataTrans = new DataItemTrans();
        dataTrans.pattern = item.getCaption();
        dataTrans.childId = item.getChildId();
        dataTrans.childPosition = childPosition;
        dataTrans.groupPosition = groupPosition;
        dataTrans.id = item.getId();
        holder.mTimeView.setTag(dataTrans);

        // In groups 2 and 3 the caption must have at least three fields, for example
        // "10|01/02/2024 20:00:00|15"; elsewhere only the first field is read.
        final String[] fields = item.getCaption().split(Pattern.quote("|"));
        if (groupPosition == 2 || groupPosition == 3) {
            String minuteLeft = getMinuteLeft(fields[0], fields[1], fields[2]);
            holder.mTimeView.setText(minuteLeft);
        } else {
            holder.mTimeView.setText("");
        }
        // The first caption field is shown in every group.
        holder.mPriceView.setText(fields[0]);
        // Only views bound in groups 2 and 3 are tracked for the countdown. A recycled view is
        // first dropped from the songs it showed before, so the timer stops rewriting it for them.
        synchronized (mTimesList) {
            // Removes every map entry whose value is this recycled view, whatever id it was stored
            // under.
            mTimesList.values().removeAll(Collections.singleton(holder.mTimeView));
            if (groupPosition == 2 || groupPosition == 3) {
                mTimesList.put(item.getId(), holder.mTimeView);
            } else {
                // A child bound outside groups 2 and 3 is no longer counted down, so any entry
                // left over from an earlier position is dropped.
                if (mTimesList.containsKey(item.getId())) {
                    mTimesList.remove(item.getId());
                }
                holder.mTimeView.setText("");
            }
        }

        // Net result of the next steps: options stay hidden except in group 3, and the drag handle
        // shows everywhere except group 0.
        holder.mDragHandle.setVisibility(View.VISIBLE);
        holder.mOptions.setVisibility(View.VISIBLE);

        // hide options
        holder.mOptions.setVisibility(View.GONE);


        // Children in group 0 cannot be picked up, because the drag check only accepts touches on
        // the handle.
        if (groupPosition == 0) {
            holder.mDragHandle.setVisibility(View.GONE);
            holder.mDragHandle.setClickable(false);
        } else {
            holder.mDragHandle.setVisibility(View.VISIBLE);
            holder.mDragHandle.setClickable(true);
        }

        // Only group 3 children get the options menu.
        if (groupPosition == 3) {
            holder.mDragHandle.setVisibility(View.VISIBLE);
            holder.mOptions.setVisibility(View.VISIBLE);
            // Each bind sets a new listener, so the captured positions and item always match this
            // bind.
            holder.mOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is anchored to the options view that was tapped.
                    PopupMenu popup = new PopupMenu(holder.mContainer.getContext(), holder.mOptions);
                    //inflate menu
                    popup.inflate(R.menu.option_menu);

                    //implement click events
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem itemMenu) {
                            switch (itemMenu.getItemId()) {
                                // Both deny choices remove the child and report DENIED, with the
                                // menu item's title as the reason.
                                case R.id.songIsNotInTheLibrary:
                                    mProvider.removeChildItem(groupPosition, childPosition);
                                    changeStateItem.change(Status.DENIED, itemMenu.getTitle().toString(), item.getId(),0);
                                    break;
                                case R.id.songsNotAllowed:
                                    mProvider.removeChildItem(groupPosition, childPosition);
                                    changeStateItem.change(Status.DENIED, itemMenu.getTitle().toString(), item.getId(),0);
                                    break;
                                case R.id.soonListener:
                                    // Asks for a minute count first; the move to group 2 and the
                                    // report wait for that choice.
                                    showDialogSelect(new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Worked example: the third option has index 2, so (2
                                            // + 1) * 5 = 15 minutes.
                                            int minute = (which + 1) * 5;
                                            // The child is put at the head of group 2, so the
                                            // caption below is written through position (2, 0).
                                            mProvider.moveChildItem(groupPosition, childPosition, 2, 0);
                                            changeStateItem.change(Status.APPROVED, itemMenu.getTitle().toString(), item.getId(),minute);

                                            String dateTimeNow = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
                                            String[] info = item.getCaption().split(Pattern.quote("|"));
                                            // Keeps the first caption field and adds a new start
                                            // time and minute count, the format getMinuteLeft
                                            // reads.
                                            String pattern = info[0] + "|" + dateTimeNow + "|" + minute;

                                            mProvider.getChildItem(2, 0).setCaption(pattern);
                                        }
                                    });
                                    break;
                            }
                            // Runs as soon as a menu item is picked; for the minute option that is
                            // before the dialog is answered.
                            notifyDataSetChanged();
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }

        // set background resource (target view ID: container)
        final DraggableItemState dragState = holder.getDragState();
        // Children skip the expanded case and only reflect drag state.
        if (dragState.isUpdated()) {
            int bgResId;

            if (dragState.isActive()) {
                bgResId = R.drawable.bg_item_dragging_active_state;
                // clear the foreground drawable state of the dragging item
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    DrawableUtils drawableUtils = new DrawableUtils();
                    drawableUtils.clearState(holder.mContainer.getForeground());
                }
            } else if (dragState.isDragging() && dragState.isInRange()) {
                bgResId = R.drawable.bg_item_dragging_state;
            } else {
                bgResId = R.drawable.bg_item_normal_state;
            }
            holder.mContainer.setBackgroundResource(bgResId);
        }
    }
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(@NonNull MyGroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        // Headers never expand or collapse.
        if (!isSectionItem(holder)) {
            return false;
        }
        if (!holder.itemView.isEnabled()) {
            // the view can not click
            return false;
        }

        // check is drag hit or not
        final View containerView = holder.mContainer;
        final View dragHandleView = holder.mDragHandle;

        // Adds the container's translation, rounded by adding 0.5 and truncating. Example: left 10
        // and translationX 2.6 give 10 + 3 = 13, which is then taken off the touch x.
        final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);
        final int offsetY = containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f);

        ViewUtils viewUtils = new ViewUtils();
        // A tap expands or collapses a group unless it lands on the drag handle, which is kept for
        // dragging.
        return !viewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public boolean onCheckGroupCanStartDrag(@NonNull MyGroupViewHolder holder, int groupPosition, int x, int y) {
        if (!isSectionItem(holder)) {
            return false;
        }
        // check is drag hit or not
        final View containerView = holder.mContainer;
        final View dragHandleView = holder.mDragHandle;

        final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);
        final int offsetY = containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f);

        ViewUtils viewUtils = new ViewUtils();
        // A group drag can start only from its handle.
        return viewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public boolean onCheckChildCanStartDrag(@NonNull MyChildViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        // check is drag hit or not
        final View containerView = holder.mContainer;
        final View dragHandleView = holder.mDragHandle;

        final int offsetX = containerView.getLeft() + (int) (containerView.getTranslationX() + 0.5f);
        final int offsetY = containerView.getTop() + (int) (containerView.getTranslationY() + 0.5f);

        ViewUtils viewUtils = new ViewUtils();
        // A child drag also starts only from its handle, which is hidden in group 0.
        return viewUtils.hitTest(dragHandleView, x - offsetX, y - offsetY);
    }

    @Override
    public boolean onCheckGroupCanDrop(int groupPosition, int toGroupPosition) {
        // Groups may drop anywhere inside the range given by onGetGroupItemDraggableRange.
        return true;
    }

    @Override
    public boolean onCheckChildCanDrop(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
        // A child cannot be dropped into a header group, which has no children of its own.
        boolean isSection = mProvider.getGroupItem(toGroupPosition).isSectionHeader();
        return !isSection;
    }

    @Override
    public ItemDraggableRange onGetGroupItemDraggableRange(@NonNull MyGroupViewHolder holder, int groupPosition) {
        // The range is the run of item groups between the nearest headers above and below this
        // one.
        if (mAllowItemsMoveAcrossSections && groupPosition != 0) {
            return null;
        }
        final int top = findFirstSectionItem(groupPosition);
        final int bottom = findLastSectionItem(groupPosition);

        return new GroupPositionItemDraggableRange(top, bottom);
    }

    @Override
    public ItemDraggableRange onGetChildItemDraggableRange(@NonNull MyChildViewHolder holder, int groupPosition, int childPosition) {
        if (mAllowItemsMoveAcrossSections && groupPosition != 0) {
            return null;
        }
        // Without cross-section moves, a child stays inside its own group while dragging.
        return new GroupPositionItemDraggableRange(groupPosition, groupPosition);
    }

    @Override
    public void onMoveGroupItem(int fromGroupPosition, int toGroupPosition) {
        // Group moves go straight to the provider, with no reporting.
        mProvider.moveGroupItem(fromGroupPosition, toGroupPosition);
    }

    @Override
    public void onMoveChildItem(final int fromGroupPosition, final int fromChildPosition, final int toGroupPosition,
                                final int toChildPosition) {
        final AbstractExpandableDataProvider.GroupData group = mProvider.getGroupItem(toGroupPosition);
        final AbstractExpandableDataProvider.ChildData item = mProvider.getChildItem(fromGroupPosition, fromChildPosition);

        // Dragging a child from group 2 into the NEXT_SONG group replaces the song at the head of
        // group 0, after confirmation.
        if (group.getTitle().equals(Status.NEXT_SONG) && fromGroupPosition == 2) {
            try {
                // If reading the first child of group 0 throws, the dialog is skipped: the item is
                // approved and moved straight to the head of group 0.
                final AbstractExpandableDataProvider.ChildData nextSong = mProvider.getChildItem(0, 0);
                showDialogToNext(fromGroupPosition, fromChildPosition, group.getTitle(), item.getId(), nextSong.getId());
            } catch (Exception e) {
                changeStateItem.change(Status.APPROVED, group.getTitle(), item.getId(),0);
                mProvider.moveChildItem(fromGroupPosition, fromChildPosition, 0, 0);
            }
        } else {
            // Reordering inside one group is silent. Moves to groups other than 2 and NEXT_SONG
            // are not applied to the provider.
            if (fromGroupPosition == toGroupPosition) {
                try {
                    mProvider.moveChildItem(fromGroupPosition, fromChildPosition, toGroupPosition, toChildPosition);
                } catch (Throwable e) {
                }
            } else if (toGroupPosition == 2) {
                // Moving into group 2 asks for a minute count, and the provider move happens only
                // after a choice.
                showDialogSelect(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int minute = (which + 1) * 5;
                        changeStateItem.change(Status.APPROVED, group.getTitle(), item.getId(),minute);

                        String dateTimeNow = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
                        String[] info = item.getCaption().split(Pattern.quote("|"));
                        String pattern = info[0] + "|" + dateTimeNow + "|" + minute;
                        // The new caption is set before the move, so the child carries its start
                        // time and minute count into group 2.
                        item.setCaption(pattern);
                        try {
                            mProvider.moveChildItem(fromGroupPosition, fromChildPosition, toGroupPosition, toChildPosition);
                        } catch (Throwable e) {
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onGroupDragStarted(int groupPosition) {
        // A full rebind lets every item refresh its drag-state background when a drag starts or
        // ends.
        notifyDataSetChanged();
    }

    @Override
    public void onChildDragStarted(int groupPosition, int childPosition) {
        notifyDataSetChanged();
    }

    @Override
    public void onGroupDragFinished(int fromGroupPosition, int toGroupPosition, boolean result) {
        notifyDataSetChanged();
    }

    @Override
    public void onChildDragFinished(int fromGroupPosition, int fromChildPosition, int toGroupPosition,
                                    int toChildPosition, boolean result) {
        notifyDataSetChanged();
    }

    /**
     * Walks up to the first item group after the nearest header above. Example: groups [header, A,
     * B, header, C] from position 2 stop at position 1, because position 0 is a header.
     */
    private int findFirstSectionItem(int groupPosition) {
        if (mProvider.getGroupItem(groupPosition).isSectionHeader()) {
            throw new IllegalStateException("section item is expected");
        }

        int i = groupPosition;
        while (i > 0) {
            if (mProvider.getGroupItem(i - 1).isSectionHeader()) {
                break;
            }
            i -= 1;
        }
        return i;
    }

    /**
     * The mirror of findFirstSectionItem: with the same groups, position 1 gives 2, because
     * position 3 is a header. Both throw if called on a header.
     */
    private int findLastSectionItem(int groupPosition) {
        if (mProvider.getGroupItem(groupPosition).isSectionHeader()) {
            throw new IllegalStateException("section item is expected");
        }

        int i = groupPosition;
        final int lastItemIndex = getGroupCount() - 1;
        while (i < lastItemIndex) {
            if (mProvider.getGroupItem(i + 1).isSectionHeader()) {
                break;
            }
            i += 1;
        }
        return i;
    }

    public static class MyGroupViewHolder extends MyBaseViewHolder {
        /**
         * Shows the expand or collapse arrow; headers use a different layout, and their bind path
         * never reads it.
         */
        public ExpandableItemIndicator mIndicator;

        public MyGroupViewHolder(View v) {
            super(v);
            mIndicator = v.findViewById(R.id.indicator);
        }

    }

    public static class MyChildViewHolder extends MyBaseViewHolder {
        /**
         * The button that opens the deny and approve menu, shown only in group 3.
         */
        public TextView mOptions;
        
        public MyChildViewHolder(View v) {
            super(v);
            mOptions = v.findViewById(R.id.options);
        }
    }

    /**
     * Must be called before any drag, menu or timer event that reports a change.
     */
    public void setChangeStateItem(MainFragment.ChangeStateItem changeStateItem) {
        this.changeStateItem = changeStateItem;
    }

    /**
     * Shows the five-entry list from times under a white custom title; the listener gets the index
     * of the row that was tapped.
     */
    private void showDialogSelect(DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
        TextView titleView = new TextView(mContext);
        titleView.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
        titleView.setPadding(10, 10, 10, 0);
        titleView.setText(mContext.getString(R.string.show_dialog_select_minute));
        titleView.setTextColor(Color.WHITE);

        builder.setCustomTitle(titleView);
        builder.setItems(times, onClickListener);
        builder.show();
    }


    /**
     * Asks before replacing the song at the head of group 0 with the dragged child. YES and the
     * neutral button do the same work, but the neutral one also turns later prompts off.
     */
    private void showDialogToNext(final int groupPosition, final int childPosition, final String title, final String idApproved, final String idPlayed) {
        if(showDialogToNext){
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
            TextView titleView = new TextView(mContext);
            titleView.setTextAppearance(mContext, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle);
            titleView.setPadding(10, 10, 10, 0);
            titleView.setText(mContext.getString(R.string.title_show_dialog_to_next));
            titleView.setTextColor(Color.WHITE);
            builder.setCustomTitle(titleView);
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The current first child is removed and reported played before the new one is
                    // approved and moved into position (0, 0).
                    mProvider.removeChildItem(0, 0);
                    changeStateItem.change(Status.TIP_CHARGED,"Played", idPlayed,0);
                    changeStateItem.change(Status.APPROVED, title, idApproved,0);
                    mProvider.moveChildItem(groupPosition, childPosition, 0, 0);
                    dialog.cancel();
                    showDialogToNext=true;
                }
            }).setNeutralButton(mContext.getString(R.string.next_to_neutral_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mProvider.removeChildItem(0, 0);
                    changeStateItem.change(Status.TIP_CHARGED,"Played", idPlayed,0);
                    changeStateItem.change(Status.APPROVED, title, idApproved,0);
                    mProvider.moveChildItem(groupPosition, childPosition, 0, 0);
                    dialog.cancel();
                    showDialogToNext=false;
                }
            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // NO leaves the provider unchanged.
                    dialog.cancel();
                }
            });
            builder.show();
        }else{
            // With prompts turned off, the same replacement runs at once.
            mProvider.removeChildItem(0, 0);
            changeStateItem.change(Status.TIP_CHARGED,"Played", idPlayed,0);
            changeStateItem.change(Status.APPROVED, title, idApproved,0);
            mProvider.moveChildItem(groupPosition, childPosition, 0, 0);
        }

    }

    /**
     * Read by both draggable-range methods, so it should be set before a drag begins.
     */
    public void setAllowItemsMoveAcrossSections(boolean mAllowItemsMoveAcrossSections) {
        this.mAllowItemsMoveAcrossSections = mAllowItemsMoveAcrossSections;
    }

    /**
     * A per-bind snapshot kept in the time view's tag, giving the timer the caption and the
     * positions and id to act on when time runs out.
     */
    public class DataItemTrans {
        String id;
        Long childId;
        String pattern;
        int groupPosition;
        int childPosition;
    }
}
