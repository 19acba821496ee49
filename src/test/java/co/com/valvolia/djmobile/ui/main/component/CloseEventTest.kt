/*
 * Robolectric tests of closing a DJ event from PrincipalActivity's menu. Each test uses openEvent
 * to register a DJ and seed the in-memory database with an address, a token and guests'
 * suggestions. It then uses closeEvent to open the close dialog and press one of its buttons. A
 * GreenMail SMTP server, on the host and port named in the app's resources, starts before each
 * test and stops after it, so it can catch the report mail. The first test follows a close that
 * succeeds; the second follows one refused because a funded song is playing soon.
 */
package co.com.valvolia.djmobile.ui.main.component

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import co.com.valvolia.djmobile.AppTestBase
import co.com.valvolia.djmobile.R
import co.com.valvolia.djmobile.api.Dj
import co.com.valvolia.djmobile.api.Suggestion
import co.com.valvolia.djmobile.ui.splash.component.SplashView
import com.google.firebase.auth.FirebaseAuth
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class CloseEventTest : AppTestBase() {

    private lateinit var mail: GreenMail
    private lateinit var main: PrincipalActivity
    private lateinit var dj: String

    @Before
    fun startMailServer() {
        val context = RuntimeEnvironment.getApplication()
        mail = GreenMail(ServerSetup(context.resources.getInteger(R.integer.mail_port),
            context.getString(R.string.mail_host), ServerSetup.PROTOCOL_SMTP))
        mail.start()
    }

    @After
    fun stopMailServer() = mail.stop()

    /**
     * Builds a suggestion that is Waiting when msn is empty and Approved otherwise. keyProduct is
     * set only when funded, which defaults to having a sku, so song("Cuatro", "Playing Soon",
     * "tip10dollar", funded = false) is Approved with a sku but an empty keyProduct.
     */
    private fun song(title: String, msn: String, sku: String = "", funded: Boolean = sku.isNotEmpty()) =
        Suggestion().also {
            it.title = title
            it.status = if (msn.isEmpty()) "Waiting" else "Approved"
            it.msn = msn
            it.sku = sku
            it.keyProduct = if (funded) "key-$title" else ""
        }

    private fun openEvent(vararg songs: Pair<String, Suggestion>) {
        // register's activity must be a PrincipalActivity, and the signed-in user's uid keys every
        // node of this DJ.
        main = register(name = "Ana") as PrincipalActivity
        dj = FirebaseAuth.getInstance().currentUser!!.uid
        write("djs/$dj/address", "Calle 10 #5")
        write("djs/$dj/token", "event-token")
        // The first part of each pair is a guest/suggestion path under the DJ, such as guest1/s1.
        songs.forEach { (path, song) -> write("suggestions/$dj/$path", song) }
    }

    private fun closeEvent(answer: Int) {
        shadowOf(main).clickMenuItem(R.id.close_event)
        // The first idle lets the dialog appear before it is looked up; the second lets the work
        // posted by the answer run before the checks.
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
        idle()
    }

    @Test
    fun closingKeepsTheHistoryResetsTheDjAndMailsTheReport() {
        openEvent(
            "guest1/s1" to song("Uno", "Next Song", "tip5dollar"),
            "guest1/s2" to song("Dos", ""),
            "guest2/s3" to song("Tres", "Next Song", "tipstodj"),
            "guest2/s4" to song("Cuatro", "Playing Soon", "tip10dollar", funded = false)
        )
        closeEvent(DialogInterface.BUTTON_POSITIVE)

        // The stub database keeps maps in key order, so guest2 comes back as the last child and s3
        // as its first.
        val history = read("history-event/$dj").children.single()
        assertEquals(listOf("guest1", "guest2"), history.children.map { it.key })
        assertEquals(listOf("s3", "s4"), history.children.last().children.map { it.key })
        assertEquals("Tres", history.children.last().children.first().getValue(Suggestion::class.java)!!.title)
        assertNull(read("suggestions/$dj").getValue(Any::class.java))
        val reset = read("djs/$dj").getValue(Dj::class.java)!!
        // The event's settings are emptied and its status turned off, while maxApproved and the
        // name stay.
        assertEquals(listOf("", "", "", "", false, 5, "Ana"),
            listOf(reset.address, reset.permitted, reset.minTip, reset.token, reset.status, reset.maxApproved, reset.name))
        assertEquals("", read("djs/$dj/numUsers").getValue(String::class.java))
        assertTrue(main.isFinishing)
        assertEquals(SplashView::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        assertTrue(mail.waitForIncomingEmail(10000, 1))
        val report = mail.receivedMessages.single()
        assertEquals(email, report.allRecipients.single().toString())
        val body = report.content as String
        assertTrue(body.contains("(Ana)"))
        // Two guests and four songs were seeded; the played and tip figures are what the report
        // must derive from those four songs.
        listOf("# Users logged to your Event: 2", "# Songs requested: 4", "# Songs Successfully Played: 2", "TIPS Earned: 6")
            .forEach { assertTrue(it, body.contains("<li>$it</li>")) }
    }

    @Test
    fun aFundedSongPlayingSoonStopsTheClose() {
        openEvent("guest1/s1" to song("Uno", "Playing Soon", "tip5dollar"), "guest1/s2" to song("Dos", ""))
        closeEvent(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Unable to close event in Approved State with TIPS Ready, funded by the Client!", ShadowToast.getTextOfLatestToast())
        // Nothing moves or resets: both suggestions stay, no history is written and the token is
        // kept.
        assertEquals(2, read("suggestions/$dj/guest1").children.count())
        assertNull(read("history-event/$dj").getValue(Any::class.java))
        assertEquals("event-token", read("djs/$dj/token").getValue(String::class.java))
        assertFalse(main.isFinishing)

        // Pressing the negative button leaves the event as it is.
        closeEvent(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, read("suggestions/$dj/guest1").children.count())
        assertFalse(main.isFinishing)
    }
}
