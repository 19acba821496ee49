/*
 * Runs the DJ's main screen: a navigation drawer swaps a live board and an edit board in one
 * container, the toolbar shows a live count of active guests, and a menu action closes the event.
 * onCreate copies the launch intent's extras into fields, and the "suggestion" value is the key of
 * the DJ's node in the database, used both by the guest counter and by closing the event. The
 * counter's listener is attached each time the menu is prepared and detached in onDestroy. Closing
 * the event asks the repository for the night's metrics, emails them as HTML and restarts the app
 * at the splash screen.
 */
package co.com.valvolia.djmobile.ui.main.component

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat

import co.com.valvolia.djmobile.R
import co.com.valvolia.djmobile.api.UDJRepo
import co.com.valvolia.djmobile.api.UdjReference
import co.com.valvolia.djmobile.ui.auth.AuthActivity
import co.com.valvolia.djmobile.ui.main.AbstractExpandableDataProvider
import co.com.valvolia.djmobile.ui.main.MainDataProviderFragment
import co.com.valvolia.djmobile.ui.splash.component.SplashView
import co.com.valvolia.djmobile.utils.ReportEmail

import com.google.android.gms.appinvite.AppInviteInvitation
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import kotlinx.android.synthetic.main.activity_principal.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Registers itself as the drawer's item listener, so onNavigationItemSelected handles every drawer
 * tap.
 */
class PrincipalActivity :AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener{
    /**
     * The provider tag is how the provider fragment is found again; the other two tags label
     * whichever board sits in the container.
     */
    private val FRAGMENT_TAG_DATA_PROVIDER = "data provider"
    private val FRAGMENT_LIST_VIEW = "list view"
    private val FRAGMENT_EDIT_BOARD = "edit view"
    /**
     * Filled once in onCreate from intent extras; email, name and address are later used in the
     * closing report, and token picks the first board.
     */
    internal var suggestion: String?=null
    internal var email: String?=null
    internal var status:Boolean = false
    internal var address: String?=null
    internal var permitted: String?=null
    internal var name: String?=null
    internal var minTip: String?=null
    internal var mostRequest: Int?=null
    internal var token: String?=null
    /**
     * Kept so the same listener object can be detached from "numUsers" before a new one is
     * attached and when the activity is destroyed.
     */
    private var numUsersListener: ValueEventListener? = null

    companion object {
        const val TAG = "PrincipalActivity"
        const val NUMBER_OF_INVITES = "_NUMBER_OF_INVITES"
        /**
         * Request code matched in onActivityResult to recognise the invitation result.
         */
        const val REQUEST_INVITE = 100
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_principal)

        setSupportActionBar(toolbar)
        // The `!!` makes onCreate throw when the activity is started with no extras at all; a
        // single missing key just gets its default, for example "1" for minTip and 5 for
        // maxApproved.
        suggestion =  intent.extras!!.getString("suggestion",  "")
        email = intent.extras!!.getString("email",  "")
        status = intent.extras!!.getBoolean("status",  false)
        address = intent.extras!!.getString("address",  "")
        permitted = intent.extras!!.getString("permitted",  "")
        name = intent.extras!!.getString("name",  "")
        minTip = intent.extras!!.getString("minTip",  "1")
        mostRequest = intent.extras!!.getInt("maxApproved",  5)
        token = intent.extras!!.getString("token",  "")

        toolbar.title = ""

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        // Syncs the drawer toggle icon in the toolbar with the drawer's current open or closed
        // state.
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        // A missing "token" extra defaults to "", which opens the edit board instead of the live
        // board. A recreated activity gets its boards back from the fragment manager, and only
        // the icon of the board shown is set again.
        if (savedInstanceState == null) {
            if (token!!.isNotEmpty())
                forBoardMain()
            else
                forBoardEdit()
        } else
            iconTitle.setImageResource(if (supportFragmentManager.findFragmentById(R.id.container) is MainFragment) R.drawable.live else R.drawable.setting)

    }

    /**
     * Back closes an open drawer first and only leaves the activity when the drawer is already
     * closed.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_principal, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Reads the key from the intent again rather than from the field; both come from the same
        // "suggestion" extra.
        val suggestion = intent.extras!!.getString("suggestion",  "")

        val menuItem = menu.findItem(R.id.activity_main_alerts_menu_item)
        // The menu item's action view must be a FrameLayout holding a num_users TextView, or these
        // casts throw.
        val actionView = menuItem.actionView as FrameLayout
        val textView = actionView.findViewById(R.id.num_users) as TextView
        val udjReference = UdjReference()
        // The listener of the menu prepared before is replaced, so only one counts the guests.
        numUsersListener?.let { udjReference.getDJ(suggestion!!).child("numUsers").removeEventListener(it) }
        // addValueEventListener reports the current children once and then again on every change,
        // and returns the listener that is stored for later removal.
        numUsersListener = udjReference.getDJ(suggestion!!)
                .child("numUsers")
                .addValueEventListener(object : ValueEventListener {
                    @SuppressLint("SimpleDateFormat")
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        try {
                            val calendar = Calendar.getInstance()
                            var activeUsers = 0
                            // A user counts as active for 20 minutes after the stored time
                            for (child in dataSnapshot.children) {
                                // Each child under "numUsers" is expected to hold a time string in
                                // the "dd/MM/yyyy HH:mm:ss" format.
                                val lastTime: String? = child.getValue(String::class.java)
                                if (lastTime != null && lastTime.isNotEmpty()) {
                                    val now = System.currentTimeMillis()
                                    val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                                    // An unparsable string throws here; the catch below then skips
                                    // the whole update, so the counter keeps its previous value.
                                    val date: Date = formatter.parse(lastTime)
                                    calendar.time = date
                                    calendar.add(Calendar.MINUTE, 20)
                                    val endDate = calendar.timeInMillis
                                    val diff: Long = endDate - now
                                    // Worked example: stored 22:00:00 and now 22:15:00 gives an
                                    // end of 22:20:00, a diff of 300000 ms and min 5, so the user
                                    // counts. At 22:20:30 the diff is -30000, integer division
                                    // gives 0 and the user still counts. At 22:21:00 min is -1 and
                                    // the user is not counted.
                                    val min = diff/(1000 * 60)

                                    if(min>= 0)
                                        activeUsers += 1
                                }
                            }
                            // The count is written only after every child has parsed.
                            textView.text = activeUsers.toString()
                        } catch (e: Throwable) {
                            print(e)
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {

                    }
                })

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listener from the same node it was attached to, keyed by the suggestion
        // field.
        numUsersListener?.let { UdjReference().getDJ(suggestion!!).child("numUsers").removeEventListener(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Returning true marks the item handled; any other item goes to the superclass.
            R.id.close_event -> closeEvent()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_edit -> forBoardEdit()
            R.id.nav_manager -> forBoardMain()
            R.id.nav_share -> shareEstablishment()
            R.id.nav_send -> onInviteClicked()
            // Signing out and finishing means Back from the login screen cannot return here.
            R.id.nav_logout -> {
                FirebaseAuth.getInstance().signOut()
                startActivity(Intent(this, AuthActivity::class.java))
                finish()
            }
        }
        // The drawer is closed after every choice, including logout.
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    @SuppressLint("SetTextI18n")
    private fun closeEvent() {
        val alertDialogBuilder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        // Initializing a new TextView to use as the dialog title
        val tv = TextView(this)
        tv.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle)

        tv.setPadding(10, 10, 10, 0)
        tv.text = "Are you certain you are done for tonight?"
        // The colour -1 is opaque white in ARGB.
        tv.setTextColor(-1)
        //Setting the title manually
        alertDialogBuilder.setCustomTitle(tv)
                .setPositiveButton("YES") { dialog, id ->
                    try {
                        // On success the callback receives the night's metrics; on failure it
                        // receives a message, which is shown as a long toast.
                        UDJRepo().closeEvent(getSuggestion()!!, { numbers ->
                            var text = ""
                            for (metric in numbers) {
                                // Each metric becomes one HTML list item inside the email's <ul>.
                                text += "<li>${metric}</li>"
                            }
                            val dateT = getDate()
                            // The report is HTML: a greeting with the DJ's name, the event
                            // address, the closing time and the metrics list.
                            ReportEmail().send(
                                    this.email,
                                    "Good Evening DJ \u2026..(${this.name})<br><br>Thank you for using FEED THE PARTY as your compliment DJ platform to profit your touches.<H3>Here are the numbers of tonight's event (${this.address})</H3>${dateT}<ul>$text</ul>")
                            // After the report is sent, the app restarts at the splash screen and
                            // this activity is finished.
                            reset()
                        }, {msg ->
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                        })
                        dialog.cancel()
                    } catch (e: Throwable){
                        print(e)
                    }
                }
                .setNegativeButton("NO"
                ) { dialog, id -> dialog.cancel() }
        alertDialogBuilder.show()
    }

    @SuppressLint("SimpleDateFormat")
    fun getDate(): String{
        val simpleDateFormat = SimpleDateFormat(
                "dd/MM/yyyy HH:mm:ss"
        )
        val cal= Calendar.getInstance()
        simpleDateFormat.setCalendar(cal)
        return simpleDateFormat.format(Date())
    }

    /**
     * Starts the splash screen and finishes this activity, so Back cannot return to the closed
     * event.
     */
    fun reset(){
        startActivity(Intent(this, SplashView::class.java))
        finish()
    }

    fun forBoardMain(){
        iconTitle.setImageResource(R.drawable.live)
        // The data provider fragment has no view; its tag is how getDataProvider finds it. Only
        // forBoardMain adds it, once. Committing allows state loss, as a save may open the board
        // after the screen has stopped.
        if (supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_DATA_PROVIDER) == null)
            supportFragmentManager.beginTransaction().add(MainDataProviderFragment(),FRAGMENT_TAG_DATA_PROVIDER).commitAllowingStateLoss()
        // replace removes whichever board is in the container and adds a fresh MainFragment on
        // every call.
        supportFragmentManager.beginTransaction().replace(R.id.container, MainFragment(),FRAGMENT_LIST_VIEW).commitAllowingStateLoss()
    }

    private fun forBoardEdit(){
        iconTitle.setImageResource(R.drawable.setting)
        // A plain commit throws IllegalStateException if it runs after the activity's state has
        // been saved, unlike the live board's commits.
        supportFragmentManager.beginTransaction().replace(R.id.container, EditEventFragment(),FRAGMENT_EDIT_BOARD).commit()
    }

    /**
     * The cast fails when no fragment carries the provider tag, so callers need forBoardMain to
     * have run first.
     */
    fun getDataProvider(): AbstractExpandableDataProvider {
        val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG_DATA_PROVIDER) as MainDataProviderFragment
        return fragment.getDataProvider()
    }

   /**
    * Returns the key read from the intent in onCreate.
    */
   fun getSuggestion():String?{
        return try{
            suggestion
       } catch (e:Throwable){
            intent.extras!!.getString(
                    "suggestion",  ""
            )
        }
    }

    /**
     * Shares a fixed text from resources through the system chooser, as plain text.
     */
    private fun shareEstablishment(){
        val shareIntent = Intent(Intent.ACTION_SEND)
        val shareBody = getString(R.string.text_share)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Feed The Party")
        startActivity(Intent.createChooser(shareIntent, "Share using"))
    }

    /**
     * The invitation UI reports back through onActivityResult under REQUEST_INVITE.
     */
    private fun onInviteClicked() {
        val intent = AppInviteInvitation.IntentBuilder("I invite you to use this app\n")
                .setMessage(getString(R.string.text_say_for_invitation))
                .setDeepLink(Uri.parse(getString(R.string.url_apk_shop)))
                .setCallToActionText("Feed The Party")
                .build()
        startActivityForResult(intent, REQUEST_INVITE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the invitation IDs of all sent messages
                val ids = AppInviteInvitation.getInvitationIds(resultCode, data!!)
                for (i in ids.indices) {
                    Log.d(TAG, "onActivityResult: sent invitation " + ids[i])
                }
            }
        }
    }

}
