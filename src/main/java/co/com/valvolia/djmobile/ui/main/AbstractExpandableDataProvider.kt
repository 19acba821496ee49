/*
 * Declares the contract for a two-level list source made of groups that hold children, all
 * addressed by position. It supports moving, removing and undoing the last removal, and has three
 * setters that fill named lists from an id, title, subtitle and caption. Group and child records
 * share the editable text fields and the pinned flag from a common base, and each adds its own
 * numeric id.
 */
package co.com.valvolia.djmobile.ui.main

/**
 *
 * Abstract expandable item data provider.
 */
abstract class AbstractExpandableDataProvider {
    abstract class BaseData {
        abstract var id: String
        abstract var title: String
        abstract var subtitle: String
        abstract var caption: String

        abstract var isPinned: Boolean
    }

    abstract class GroupData : BaseData() {
        abstract val isSectionHeader: Boolean

        abstract val groupId: Long
    }

    abstract class ChildData : BaseData() {
        abstract val childId: Long
    }

    abstract fun getGroupCount(): Int

    abstract fun getChildCount(groupPosition: Int): Int

    abstract fun getGroupItem(groupPosition: Int): GroupData

    abstract fun getChildItem(groupPosition: Int, childPosition: Int): ChildData

    abstract fun moveGroupItem(fromGroupPosition: Int, toGroupPosition: Int)

    /**
     * Source and target each name a group and a child position, so the signature allows a child to
     * move into another group.
     */
    abstract fun moveChildItem(
        fromGroupPosition: Int, fromChildPosition: Int,
        toGroupPosition: Int, toChildPosition: Int)

    abstract fun removeGroupItem(groupPosition: Int)

    abstract fun removeChildItem(groupPosition: Int, childPosition: Int)

    abstract fun undoLastRemoval(): Long

    abstract fun clean()

    abstract fun setWaitList(id: String, title: String, subtitle: String, caption: String)

    abstract fun setNextList(id: String, title: String, subtitle: String, caption: String)

    abstract fun setSoonList(id: String, title: String, subtitle: String, caption: String)
}
