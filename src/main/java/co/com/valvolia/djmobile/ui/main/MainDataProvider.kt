/*
 * Holds the data behind an expandable list: four groups made at construction, each paired with a
 * mutable list of song children, plus one-step undo state for the latest group or child removal.
 * The set*List methods add a song to the group with id 200, 300 or 400 only when no child with
 * that id is in any of those three groups. Otherwise setNextList and setSoonList overwrite its
 * caption. Move and remove methods edit the lists in place, and removals record what
 * undoLastRemoval needs to reinsert the item and return its packed position.
 */
package co.com.valvolia.djmobile.ui.main

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager

import java.util.ArrayList
import java.util.LinkedList

import kotlin.Pair

class MainDataProvider : AbstractExpandableDataProvider() {
    /**
     * Each entry pairs a group with its children, and list order is the group position the adapter
     * sees.
     */
    private val mData: MutableList<Pair<GroupData, ArrayList<ChildData>>> = LinkedList()
    /**
     * Only a group removal or a child removal is pending at a time, never both, and -1 marks that
     * none is pending.
     */
    private var mLastRemovedGroup: Pair<GroupData, ArrayList<ChildData>>? = null
    private var mLastRemovedGroupPosition = -1
    private var mLastRemovedChild: ChildData? = null
    private var mLastRemovedChildParentGroupId = -1L
    private var mLastRemovedChildPosition = -1

    /**
     * The setters find this group by groupId 200, not by position, so moving groups does not
     * change where new songs go.
     */
    private val nextList = ConcreteGroupData(200, false, "", "Next Song", "","")

    private val soonList = ConcreteGroupData(300, false, "", "Playing Soon", "","")

    private val waitList = ConcreteGroupData(400, false, "", "Pending Suggestion", "","")


    init {
        // sectionHeader is true here, so moveChildItem refuses to move children into or out of
        // this group.
        val guestRequests = ConcreteGroupData(1, true, "", "Guest Requests", "","")
        // Initial group order is Next Song, Guest Requests, Playing Soon, Pending Suggestion, at
        // positions 0 to 3.
        mData.add(Pair(nextList, ArrayList()))
        mData.add(Pair(guestRequests, ArrayList()))
        mData.add(Pair(soonList, ArrayList()))
        mData.add(Pair(waitList, ArrayList()))
    }

    override fun getGroupCount(): Int {
        return mData.size
    }

    override fun setNextList(id: String, title: String, subtitle: String, caption: String) {
        // true when no song group holds a child with this id yet
        val notExists = mData.filter { it.first.groupId == 200L  || it.first.groupId == 300L|| it.first.groupId == 400L  }
                .all { group -> group.second.none { child -> child.id == id } }

        if (notExists) {
            // If the group with id 200 was removed or clean() ran, first throws
            // NoSuchElementException.
            val data = mData.first { it.first.groupId == 200L  }
            // Child ids come from this group's own counter, so the first song added gets 0 and the
            // next gets 1.
            data.second.add(ConcreteChildData(nextList.generateNewChildId(), id, title, subtitle, caption))
        } else {
            // The existing child's caption is replaced in whichever song group holds it.
            mData.flatMap { it.second }.first { it.id == id }.caption = caption
        }
    }

    override fun setSoonList(id: String, title: String, subtitle: String, caption: String) {
        // true when no song group holds a child with this id yet
        val notExists = mData.filter { it.first.groupId == 200L  || it.first.groupId == 300L|| it.first.groupId == 400L  }
                .all { group -> group.second.none { child -> child.id == id } }

        if (notExists) {
            val data = mData.first { it.first.groupId == 300L  }
            data.second.add(ConcreteChildData(soonList.generateNewChildId(), id, title, subtitle, caption))
        } else {
            // The existing child's caption is replaced in whichever song group holds it.
            mData.flatMap { it.second }.first { it.id == id }.caption = caption
        }
    }

    /**
     * Unlike the other two setters, an id that is already present leaves its existing child
     * unchanged.
     */
    override fun setWaitList(id: String, title: String, subtitle: String, caption: String) {
        // true when no song group holds a child with this id yet
        val notExists = mData.filter { it.first.groupId == 200L  || it.first.groupId == 300L|| it.first.groupId == 400L  }
                .all { group -> group.second.none { child -> child.id == id } }

        if (notExists) {
            val data = mData.first { it.first.groupId == 400L  }
            data.second.add(ConcreteChildData(waitList.generateNewChildId(), id, title, subtitle, caption))
        }
    }

    override fun getChildCount(groupPosition: Int): Int {
        return mData[groupPosition].second.size
    }

    override fun getGroupItem(groupPosition: Int): GroupData {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw IndexOutOfBoundsException("groupPosition = $groupPosition")
        }
        return mData[groupPosition].first
    }

    override fun getChildItem(groupPosition: Int, childPosition: Int): ChildData {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw IndexOutOfBoundsException("groupPosition = $groupPosition")
        }
        val children = mData[groupPosition].second
        if (childPosition < 0 || childPosition >= children.size) {
            throw IndexOutOfBoundsException("childPosition = $childPosition")
        }
        return children[childPosition]
    }

    /**
     * The group keeps its groupId, so the id-based lookups still find it at its new position.
     */
    override fun moveGroupItem(fromGroupPosition: Int, toGroupPosition: Int) {
        if (fromGroupPosition == toGroupPosition) {
            return
        }
        // Removal happens before insertion, so toGroupPosition indexes the shortened list: moving
        // 0 to 2 in [A,B,C,D] gives [B,C,A,D].
        val item = mData.removeAt(fromGroupPosition)
        mData.add(toGroupPosition, item)
    }

    override fun moveChildItem(fromGroupPosition: Int, fromChildPosition: Int, toGroupPosition: Int, toChildPosition: Int) {
        if (fromGroupPosition == toGroupPosition && fromChildPosition == toChildPosition) {
            return
        }
        val fromGroup = mData[fromGroupPosition]
        val fromChildList = fromGroup.second
        val toGroup = mData[toGroupPosition]
        val toChildList = toGroup.second
        if (fromGroup.first.isSectionHeader) {
            throw IllegalStateException("Source group is a section header!")
        }
        if (toGroup.first.isSectionHeader) {
            throw IllegalStateException("Destination group is a section header!")
        }

        // As with groups, within one group toChildPosition indexes the list after removal.
        val item = fromChildList.removeAt(fromChildPosition) as ConcreteChildData
        if (toGroupPosition != fromGroupPosition) {
            // assign a new ID
            val group = toGroup.first as ConcreteGroupData
            // Child ids are unique only within a group, so a child crossing groups takes a fresh
            // id from the destination's counter.
            item.childId = group.generateNewChildId()
        }
        toChildList.add(toChildPosition, item)
    }

    override fun removeGroupItem(groupPosition: Int) {
        // Recording a group removal drops any pending child undo, so undo restores only the latest
        // removal.
        mLastRemovedGroup = mData.removeAt(groupPosition)
        mLastRemovedGroupPosition = groupPosition
        mLastRemovedChild = null
        mLastRemovedChildParentGroupId = -1
        mLastRemovedChildPosition = -1
    }

    /**
     * Undo state is left as it was, and afterwards the set*List methods find no target group.
     */
    override fun clean(){
        this.mData.clear()
    }

    override fun removeChildItem(groupPosition: Int, childPosition: Int) {
        mLastRemovedChild = mData[groupPosition].second.removeAt(childPosition)
        // The parent is remembered by groupId rather than position, so undo still finds it after
        // groups are moved.
        mLastRemovedChildParentGroupId = mData[groupPosition].first.groupId
        mLastRemovedChildPosition = childPosition
        mLastRemovedGroup = null
        mLastRemovedGroupPosition = -1
    }

    /**
     * Returns the packed position of the restored item, or -1 when nothing is pending or the
     * child's parent group is gone.
     */
    override fun undoLastRemoval(): Long {
        return if (mLastRemovedGroup != null) {
            undoGroupRemoval()
        } else if (mLastRemovedChild != null) {
            undoChildRemoval()
        } else {
            -1
        }
    }

    private fun undoGroupRemoval(): Long {
        // A stale position past the end appends instead. If group 3 of 4 is removed and then
        // another group, size is 2, so it returns at index 2.
        val insertedPosition = if (mLastRemovedGroupPosition >= 0 && mLastRemovedGroupPosition < mData.size) {
            mLastRemovedGroupPosition
        } else {
            mData.size
        }
        mData.add(insertedPosition, mLastRemovedGroup!!)
        mLastRemovedGroup = null
        mLastRemovedGroupPosition = -1
        return RecyclerViewExpandableItemManager.getPackedPositionForGroup(insertedPosition).toLong()
    }

    private fun undoChildRemoval(): Long {
        var group: Pair<GroupData, ArrayList<ChildData>>? = null
        var groupPosition = -1

        // find out which group the item will be inserted into
        for (i in mData.indices) {
            if (mData[i].first.groupId == mLastRemovedChildParentGroupId) {
                group = mData[i]
                groupPosition = i
                break
            }
        }
        // With the parent group gone nothing is inserted, and the pending child stays recorded.
        if (group == null) {
            return -1
        }

        val children = group.second
        val insertedPosition = if (mLastRemovedChildPosition >= 0 && mLastRemovedChildPosition < children.size) {
            mLastRemovedChildPosition
        } else {
            children.size
        }
        children.add(insertedPosition, mLastRemovedChild!!)
        mLastRemovedChildParentGroupId = -1
        mLastRemovedChildPosition = -1
        mLastRemovedChild = null
        return RecyclerViewExpandableItemManager.getPackedPositionForChild(groupPosition, insertedPosition)
    }

    /**
     * Each instance has its own child-id counter starting at 0, so groups number their children
     * independently.
     */
    class ConcreteGroupData(override val groupId: Long, private val sectionHeader: Boolean,  override var id: String, override var title: String, override var subtitle: String, override var caption: String): GroupData() {
        override var isPinned = false
        override val isSectionHeader: Boolean
            get() = sectionHeader

        private var mNextChildId: Long = 0

        fun generateNewChildId(): Long {
            // Post-increment returns the current value and then advances it, so calls yield 0, 1,
            // 2.
            return mNextChildId++
        }

    }

    /**
     * childId is mutable so moveChildItem can renumber a child, and caption is mutable so the
     * setters can update it.
     */
    class ConcreteChildData : ChildData{
        override var childId: Long
        override var title: String
        override var subtitle: String
        override var id: String
        override var caption: String

        constructor(childId: Long, id: String, title: String, subtitle: String, caption: String) {
            this.childId = childId
            this.title = title
            this.subtitle = subtitle
            this.id = id
            this.caption = caption
        }

        override var isPinned = false
    }


}
