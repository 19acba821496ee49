/*
 * Robolectric tests of PrincipalActivity covering an event's settings, the toolbar's count of
 * active guests, and the drawer's share, invite and back handling. Helpers from AppTestBase
 * register a DJ, type, click, open drawer items, idle the main looper, and read or write the
 * in-memory database. After each step, board checks which single fragment fills the container. The
 * first test also recreates the activity in the middle of a save, to show that the save and the
 * shown board survive a rotation.
 */
package co.com.valvolia.djmobile.ui.main.component

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import co.com.valvolia.djmobile.AppTestBase
import co.com.valvolia.djmobile.R
import co.com.valvolia.djmobile.api.Dj
import co.com.valvolia.djmobile.ui.main.MainDataProviderFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

class EventTest : AppTestBase() {

    /**
     * The fragment that the board's container shows, the only one there, beside one data provider
     * at most.
     */
    private fun board(main: Activity): Any {
        val container = main.findViewById<FrameLayout>(R.id.container)
        assertEquals(1, container.childCount)
        val fragments = (main as PrincipalActivity).supportFragmentManager.fragments
        assertTrue(fragments.count { it is MainDataProviderFragment } <= 1)
        // single fails when the container holds no fragment or more than one.
        return fragments.single { it.id == R.id.container }
    }

    @Test
    fun newEventIsSavedOnlyOnlineThenShowsTheBoard() {
        val main = register(name = "Ana")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // A new DJ first sees the edit form in its create mode, with the registered name filled
        // in.
        assertTrue(board(main) is EditEventFragment)
        assertEquals("Ana", main.findViewById<EditText>(R.id.nickname).text.toString())
        assertTrue(texts(main).contains("CREATE EVENT"))
        type(main, R.id.address, "Calle 10 #5")
        type(main, R.id.genderAllowed, "Salsa")
        type(main, R.id.minTip, "500")
        // The field refuses 500, so it stays empty; the 5 typed next is kept.
        assertEquals("", main.findViewById<EditText>(R.id.minTip).text.toString())
        type(main, R.id.minTip, "5")
        type(main, R.id.mostRequest, "many")

        click(main, R.id.btnSubmit)
        assertEquals("You must activate the online status of the event", ShadowToast.getTextOfLatestToast())
        // register leaves a DJ node with an empty address, so an empty address here means the
        // refused submit wrote nothing.
        assertEquals("", read("djs/$uid").getValue(Dj::class.java)!!.address)

        main.findViewById<SwitchCompat>(R.id.status).isChecked = true
        click(main, R.id.btnSubmit)
        assertEquals("Setting save successful!!", ShadowToast.getTextOfLatestToast())
        val dj = read("djs/$uid").getValue(Dj::class.java)!!
        var token = ""
        // The stub's instance id task is already complete, but its success listener still runs
        // through the main looper. The idle is needed before token holds the id that the event
        // should have saved.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { token = it.token }
        idle()
        assertEquals(listOf("Calle 10 #5", "Salsa", "Ana", "5", true, 5, token),
            listOf(dj.address, dj.permitted, dj.name, dj.minTip, dj.status, dj.maxApproved, dj.token))
        // The guest list starts as an empty string rather than a node.
        assertEquals("", read("djs/$uid/numUsers").getValue(String::class.java))
        assertTrue(board(main) is MainFragment)

        drawer(main, R.id.nav_edit)
        assertTrue(board(main) is EditEventFragment)
        assertTrue(texts(main).containsAll(listOf("UPDATE EVENT", "Calle 10 #5", "Salsa", "5")))
        drawer(main, R.id.nav_manager)
        assertTrue(board(main) is MainFragment)

        // The screen turns before the token comes: the settings are still saved.
        drawer(main, R.id.nav_edit)
        type(main, R.id.address, "Calle 11")
        // The click is made directly and the activity is recreated at once; the idle after the
        // recreate lets the pending save finish.
        main.findViewById<View>(R.id.btnSubmit).performClick()
        val turned = controller(main as PrincipalActivity).recreate().get()
        idle()
        assertEquals("Setting save successful!!", ShadowToast.getTextOfLatestToast())
        assertEquals("Calle 11", read("djs/$uid").getValue(Dj::class.java)!!.address)
        // The recreated activity keeps the edit board, and the manager board survives a second
        // recreate.
        assertTrue(board(turned) is EditEventFragment)
        drawer(turned, R.id.nav_manager)
        assertTrue(board(controller(turned).recreate().get()) is MainFragment)
    }

    @Test
    fun badgeCountsGuestsActiveInTheLastTwentyMinutes() {
        val main = register()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val format = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        fun ago(minutes: Int) = format.format(Date(System.currentTimeMillis() - minutes * 60000L))
        // g1 at 2 minutes and g2 at 19 fall inside the twenty minutes and g3 at 40 does not, so
        // the badge shows 2; g4 at 0 then makes it 3.
        write("djs/$uid/numUsers", mapOf("g1" to ago(2), "g2" to ago(19), "g3" to ago(40)))
        val badge = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.activity_main_alerts_menu_item)
            .actionView!!.findViewById<TextView>(R.id.num_users)
        assertEquals("2", badge.text.toString())

        write("djs/$uid/numUsers/g4", ago(0))
        assertEquals("3", badge.text.toString())
        // Once an entry that is not a date is stored, the badge stays at 3, even after g0, from a
        // minute ago, is added.
        write("djs/$uid/numUsers/g5", "not a date")
        write("djs/$uid/numUsers/g0", ago(1))
        assertEquals("3", badge.text.toString())
    }

    @Test
    fun shareInviteAndBack() {
        val main = register()
        drawer(main, R.id.nav_share)
        // Share starts a chooser that wraps an intent whose text is the app's text_share string.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(main.getString(R.string.text_share), share.getStringExtra(Intent.EXTRA_TEXT))

        drawer(main, R.id.nav_send)
        // Invite is started for a result under REQUEST_INVITE; an OK result carrying two
        // invitation ids leaves the activity open.
        val invite = shadowOf(main).nextStartedActivityForResult
        assertEquals(PrincipalActivity.REQUEST_INVITE, invite.requestCode)
        shadowOf(main).receiveResult(invite.intent, Activity.RESULT_OK,
            Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", arrayOf("inv1", "inv2")))
        assertFalse(main.isFinishing)

        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // Back while the drawer is open does not finish the activity; once the drawer is closed,
        // back does.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        drawer.closeDrawer(GravityCompat.START, false)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
