/*
 * Runs the live board end to end. A DJ signs up, the test writes suggestions under
 * suggestions/uid/guest/song in the in-memory database, opens the board from the drawer, and
 * checks both the visible texts and the stored records. Actions go through the real options popup,
 * the minute dialogs and the adapter's drag callbacks. The timing test sleeps in real time so that
 * the board's update timer can run.
 */
package co.com.valvolia.djmobile.ui.main.component

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.com.valvolia.djmobile.AppTestBase
import co.com.valvolia.djmobile.R
import co.com.valvolia.djmobile.api.Suggestion
import com.google.firebase.auth.FirebaseAuth
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date

/**
 * A tall screen, so that every group and row is laid out at once and texts() sees them all.
 */
@Config(qualifiers = "w400dp-h1000dp")
class BoardTest : AppTestBase() {

    private lateinit var main: Activity
    private lateinit var dj: String
    private lateinit var board: RecyclerView

    /**
     * Builds a suggestion as a guest would send it. ago moves its date back that many minutes, and
     * dateUpdate copies date, so a song counts from the same moment whatever its status. For
     * example, minutes=5 and ago=10 gives a song already five minutes over.
     */
    private fun song(title: String, status: String, msn: String = "", sku: String = "", minutes: Int = 15, ago: Long = 0) =
        Suggestion().also {
            it.title = title
            it.artist = "$title Artist"
            it.status = status
            it.msn = msn
            it.sku = sku
            it.keyProduct = if (sku.isEmpty()) "" else "key-$title"
            it.time = minutes
            it.date = SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Date(System.currentTimeMillis() - ago * 60000))
            it.dateUpdate = it.date
        }

    /** Signs a DJ up, writes the guests' suggestions and opens the board from the drawer. */
    private fun openBoard(vararg songs: Pair<String, Suggestion>) {
        main = register()
        dj = FirebaseAuth.getInstance().currentUser!!.uid
        songs.forEach { (path, song) -> write("suggestions/$dj/$path", song) }
        drawer(main, R.id.nav_manager)
        board = main.findViewById(R.id.recycler_view)
    }

    /**
     * Countdown texts change with the clock, so exact comparisons leave them out.
     */
    private fun shown() = texts(board).filter { !it.endsWith("min left") }

    private fun stored(path: String) = read("suggestions/$dj/$path").getValue(Suggestion::class.java)!!

    /**
     * Unwraps MainAdapter from under the drag and expandable wrappers so that its drag callbacks
     * can be called directly.
     */
    private fun adapter() = WrapperAdapterUtils.findWrappedAdapter(board.adapter, MainAdapter::class.java)

    private fun chooseOption(songTitle: String, option: String) {
        val row = (0 until board.childCount).map { board.getChildAt(it) }
            .first { texts(it).contains(songTitle) }
        row.findViewById<View>(R.id.options).performClick()
        idle()
        @Suppress("UNCHECKED_CAST")
        val windows = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews")
            .apply { isAccessible = true }.get(android.view.WindowManagerGlobal.getInstance()) as List<View>
        val list = windows.mapNotNull { findList(it) }.last()
        // The entry is picked by its text, so the test does not depend on the menu's order.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == option }
        list.performItemClick(null, position, position.toLong())
        idle()
    }

    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun chooseMinutes(row: Int) {
        // Taps a row of the minute list in the latest dialog; as the tests below show, row 0
        // stores 5 minutes and row 1 stores 10.
        latestDialog().listView.performItemClick(null, row, row.toLong())
        idle()
    }

    @Test
    fun boardGroupsTheGuestsSuggestions() {
        openBoard(
            "guest1/s1" to song("Uno", "Waiting", sku = "tip5dollar"),
            "guest1/s2" to song("Dos", "Approved", "Playing Soon", minutes = 10),
            "guest2/s3" to song("Tres", "Approved", "Next Song", sku = "tipstodj"),
            "guest2/s4" to song("Cuatro", "Denied", "Song not allowed"),
            "guest2/s5" to song("Cinco", "Tip Charged", "Played")
        )
        // The Next Song is under Playing Now, the Playing Soon song under Playing Soon, and the
        // Waiting one under Pending Suggestion; the denied and charged songs are absent. A tip
        // shows only for songs with a sku, and only pending rows carry the ⋮ options.
        assertEquals(listOf("Playing Now", "Tres", "Tres Artist", "$1", "Guest Requests",
            "Playing Soon", "Dos", "Dos Artist", "Pending Suggestion", "Uno", "Uno Artist", "$5", "⋮"), shown())
        // Only the two timed rows count down: Dos from 10 minutes and Uno from 15.
        assertEquals(listOf("10 min left", "15 min left"), texts(board).filter { it.endsWith("min left") })

        write("suggestions/$dj/guest3/s6", song("Seis", "Waiting"))
        // A new pending song appears after the existing one without the board being reopened.
        assertEquals(listOf("Uno", "Uno Artist", "$5", "⋮", "Seis", "Seis Artist", "⋮"), shown().takeLast(7))

        // Another of the DJ's devices moves two pending songs on.
        write("suggestions/$dj/guest1/s1", song("Uno", "Approved", "Next Song", sku = "tip5dollar"))
        write("suggestions/$dj/guest3/s6", song("Seis", "Approved", "Playing Soon"))
        // Songs moved by another writer are still shown.
        assertTrue(shown().containsAll(listOf("Uno", "Seis")))
    }

    @Test
    fun approveAndDenyFromTheOptionsMenu() {
        openBoard("guest1/s1" to song("Uno", "Waiting", sku = "tip5dollar"), "guest2/s2" to song("Dos", "Waiting"))
        chooseOption("Uno", "Playing Soon")
        // Choosing Playing Soon asks for minutes, and row 1 stores 10.
        chooseMinutes(1)
        val approved = stored("guest1/s1")
        assertEquals(listOf("Approved", "Playing Soon", 10), listOf(approved.status, approved.msn, approved.time))
        // The song now sits directly under the Playing Soon header.
        assertEquals("Playing Soon", shown()[shown().indexOf("Uno") - 1])

        chooseOption("Dos", "Song not allowed")
        val denied = stored("guest2/s2")
        // Denying asks for no minutes: time goes back to 0 and the song leaves the board.
        assertEquals(listOf("Denied", "Song not allowed", 0), listOf(denied.status, denied.msn, denied.time))
        assertFalse(shown().contains("Dos"))
    }

    @Test
    fun dragIntoPlayingSoonThenToNextSong() {
        openBoard(
            "guest1/s1" to song("Uno", "Waiting"),
            "guest2/s2" to song("Dos", "Approved", "Next Song")
        )
        // Positions are (group, child); a pending row, which is group 3, may not be dropped into
        // group 1.
        assertFalse(adapter().onCheckChildCanDrop(3, 0, 1, 0))
        // Dragging into Playing Soon opens the minute dialog, and row 0 stores 5.
        adapter().onMoveChildItem(3, 0, 2, 0)
        chooseMinutes(0)
        assertEquals(listOf("Approved", "Playing Soon", 5), stored("guest1/s1").let { listOf(it.status, it.msn, it.time) })
        assertEquals("Playing Soon", shown()[shown().indexOf("Uno") - 1])

        // Moving the song on to Next Song asks for confirmation, and accepting marks the song
        // already there as charged and played, which takes it off the board.
        adapter().onMoveChildItem(2, 0, 0, 0)
        idle()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Approved", "Next Song"), stored("guest1/s1").let { listOf(it.status, it.msn) })
        assertEquals(listOf("Tip Charged", "Played"), stored("guest2/s2").let { listOf(it.status, it.msn) })
        assertEquals(listOf("Playing Now", "Uno"), shown().take(2))
        assertFalse(shown().contains("Dos"))
    }

    @Test
    fun songsThatRunOutOfTimeAreDenied() {
        openBoard(
            "guest2/s2" to song("Dos", "Approved", "Playing Soon", minutes = 5, ago = 10),
            "guest3/s3" to song("Tres", "Waiting", minutes = 5, ago = 10),
            "guest3/s1" to song("Cuatro", "Waiting"),
            "guest4/s4" to song("Uno", "Approved", "Playing Soon", minutes = 20),
            "guest5/s5" to song("Cinco", "Waiting"),
            "guest5/s7" to song("Siete", "Waiting")
        )
        // The board is opened again through the drawer, so the list is looked up anew below.
        drawer(main, R.id.nav_edit)
        drawer(main, R.id.nav_manager)
        board = main.findViewById(R.id.recycler_view)
        // The board's timer needs real time to pass; Dos and Tres each started 10 minutes ago with
        // 5 minutes, so both are already over time.
        Thread.sleep(6500)
        idle()
        // A pending song that runs out is denied at once, while the approved one is denied only
        // after the dialog is confirmed.
        assertEquals(listOf("Denied", "Time out"), stored("guest3/s3").let { listOf(it.status, it.msn) })
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Denied", "Time out"), stored("guest2/s2").let { listOf(it.status, it.msn) })
        // Uno has 20 minutes, so it is still in time and stays approved.
        assertEquals("Approved", stored("guest4/s4").status)
        val left = listOf("Playing Now", "Guest Requests", "Playing Soon", "Uno", "Uno Artist",
            "Pending Suggestion", "Cuatro", "Cuatro Artist", "⋮", "Cinco", "Cinco Artist", "⋮", "Siete", "Siete Artist", "⋮")
        assertEquals(left, shown())

        // The next tick leaves the songs still in time where they are, and counts down no song
        // outside the two timed groups.
        write("suggestions/$dj/guest6/s6", song("Seis", "Approved", "Next Song"))
        Thread.sleep(6000)
        idle()
        assertEquals(listOf("Playing Now", "Seis", "Seis Artist") + left.drop(1), shown())
        // Four countdowns: Uno in Playing Soon and the three pending songs; Seis, under Playing
        // Now, gets none.
        assertEquals(4, texts(board).count { it.endsWith("min left") })
    }
}
