/*
 * Builds the live board from one MainAdapter over the activity's data provider, wrapped for
 * expanding and dragging and fed by a database listener on this DJ's suggestions. On each change
 * the listener walks the snapshot guest by guest and song by song, puts each song in the
 * provider's next, soon or wait list, and refreshes the adapter. Actions taken in the adapter go
 * back to the database through the ChangeStateItem callback. onViewCreated adds the listener, and
 * onDestroyView removes it and stops the adapter's update timer, so onDestroyView relies on
 * onViewCreated having run first.
 */
package co.com.valvolia.djmobile.ui.main.component

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.com.valvolia.djmobile.R
import co.com.valvolia.djmobile.api.Suggestion
import co.com.valvolia.djmobile.api.UDJRepo
import co.com.valvolia.djmobile.api.UdjReference
import co.com.valvolia.djmobile.ui.main.Status
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The live board: the guests' suggestions for this DJ, kept in the activity's data provider and
 * shown through MainAdapter; the adapter's actions are written back through ChangeStateItem.
 */
class MainFragment : Fragment() {

    /**
     * Callback the adapter uses to change one suggestion; id is the "user/song" key path built in
     * onDataChange, and minute becomes the stored time.
     */
    interface ChangeStateItem {
        fun change(status: String, msn: String, id: String, minute: Int)
    }

    private var mListener: ValueEventListener? = null
    private var mAdapter: MainAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val act = activity as PrincipalActivity
        val provider = act.getDataProvider()
        val adapter = MainAdapter(provider, act)
        mAdapter = adapter
        adapter.setAllowItemsMoveAcrossSections(true)
        adapter.setChangeStateItem(object : ChangeStateItem {
            @SuppressLint("SimpleDateFormat")
            override fun change(status: String, msn: String, id: String, minute: Int) {
                // updateChildren rewrites only these four children, so title, artist, sku and the
                // other fields of the suggestion stay as they were.
                val update = HashMap<String, Any?>()
                update["status"] = status
                update["msn"] = msn
                update["time"] = minute
                // Written from the device clock; once the status is Approved, the board reads this
                // back as the song's start.
                update["dateUpdate"] = SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Date())
                UdjReference().getSuggestion(djId, id).updateChildren(update)
            }
        })

        val expandableManager = RecyclerViewExpandableItemManager(null)
        val dragDropManager = RecyclerViewDragDropManager()
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(act)
        // MainAdapter sits inside the expandable wrapper, which sits inside the drag wrapper; the
        // managers are attached only after this wrapped adapter is set on the list.
        recyclerView.adapter = dragDropManager.createWrappedAdapter(expandableManager.createWrappedAdapter(adapter))
        dragDropManager.attachRecyclerView(recyclerView)
        expandableManager.attachRecyclerView(recyclerView)
        expandableManager.expandAll()

        // The listener is kept so that onDestroyView can remove it; otherwise updates would keep
        // reaching an adapter whose view is gone.
        mListener = UdjReference().getSuggestionById(djId).addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The snapshot is the DJ's whole tree two levels deep, guests and then their
                // songs, and every change walks all of it.
                for (user in snapshot.children) {
                    for (song in user.children) {
                        // A child whose value is null (getValue returns null) is skipped.
                        val suggestion = song.getValue(Suggestion::class.java) ?: continue
                        // The id carries both keys, so the callback above can address the song
                        // under its guest.
                        val id = "${user.key}/${song.key}"
                        // Only a song with a sku shows a tip, for example "$5"; a song without one
                        // gets an empty first field.
                        val tip = if (suggestion.sku.isEmpty()) "" else "$" + UDJRepo().getPrice(suggestion.sku)
                        // An approved song counts from its last update, and any other song counts
                        // from when it was suggested.
                        val start = if (suggestion.status == Status.APPROVED) suggestion.dateUpdate else suggestion.date
                        // Three pipe-separated fields, tip, start and minutes; for example
                        // "$5|<start>|15".
                        val caption = "$tip|$start|${suggestion.time}"
                        // Order matters: denied and charged songs are dropped before msn is looked
                        // at, and msn is tested before Waiting. So an approved song carrying
                        // neither message is left off the board.
                        when {
                            suggestion.status == Status.DENIED || suggestion.status == Status.TIP_CHARGED -> {}
                            suggestion.msn == Status.NEXT_SONG -> provider.setNextList(id, suggestion.title, suggestion.artist, caption)
                            suggestion.msn == "Playing Soon" -> provider.setSoonList(id, suggestion.title, suggestion.artist, caption)
                            suggestion.status == Status.WAITING -> provider.setWaitList(id, suggestion.title, suggestion.artist, caption)
                        }
                    }
                }
                adapter.notifyDataSetChanged()
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the listener from the same query it was added to; !! needs onViewCreated to have
        // set mListener and mAdapter.
        UdjReference().getSuggestionById(djId).removeEventListener(mListener!!)
        mAdapter!!.stopUpdateTimer()
    }

    /**
     * Read from the activity on every use; it needs a PrincipalActivity whose suggestion id is
     * set, or the cast or the !! throws.
     */
    private val djId: String get() = (activity as PrincipalActivity).getSuggestion()!!
}
