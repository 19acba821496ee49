package co.com.valvolia.djmobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import co.com.valvolia.djmobile.ui.splash.component.SplashView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app as the system would: from the launcher activity, opening each activity that the
 * last one started. The in-memory sign-in service and database live for the whole process, so
 * each test starts them empty and signed out.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    private val opened = ArrayList<ActivityController<out Activity>>()

    /** Accounts outlive a test, so each test signs up with an address of its own. */
    val email = "dj${System.nanoTime()}@party.co"

    @Before
    fun emptyServices() {
        FirebaseAuth.getInstance().signOut()
        FirebaseDatabase.getInstance().getReference("").removeValue()
        idle()
    }

    @After
    fun closeActivities() {
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        opened.add(controller)
        idle()
        return controller.get()
    }

    /** The controller that opened [activity], to take it through the lifecycle as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> controller(activity: T) = opened.first { it.get() === activity } as ActivityController<T>

    fun startApp(): Activity = next(launch(SplashView::class.java))

    /** The activity that [from] started, opened with its intent. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        val opening = launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        opened.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        idle()
        return opening
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Picks [item] in the main screen's drawer. */
    fun drawer(main: Activity, item: Int) {
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        idle()
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** Signs a DJ up from the app's start and returns the screen it lands on. */
    fun register(email: String = this.email, password: String = "secret1", name: String = "DJ Test"): Activity {
        val register = launchFromAuth(R.id.btnRegister)
        type(register, R.id.txtName, name)
        type(register, R.id.txtEmail, email)
        type(register, R.id.txtPassword, password)
        click(register, R.id.btnRegister)
        return if (shadowOf(register).peekNextStartedActivity() == null) register else next(register)
    }

    fun launchFromAuth(card: Int): Activity {
        val auth = startApp()
        click(auth, card)
        return next(auth)
    }

    /** The value at [path], read through the database's own listener. */
    fun read(path: String): DataSnapshot {
        var result: DataSnapshot? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { result = snapshot }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return result!!
    }

    fun write(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value)
        idle()
    }

    /** Every text that a person sees on the activity's screen. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
