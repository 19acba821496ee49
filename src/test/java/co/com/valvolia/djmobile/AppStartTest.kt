/*
 * Checks the app's entry points. The splash sends a signed-out user to the auth cards, the auth
 * title follows its intent extra, App.isNetworkAvailable follows the shadowed connectivity
 * service, and MessageHandler is the one service matched for messaging events.
 */
package co.com.valvolia.djmobile

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import co.com.valvolia.djmobile.ui.auth.AuthActivity
import co.com.valvolia.djmobile.ui.login.LoginActivity
import co.com.valvolia.djmobile.ui.register.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

class AppStartTest : AppTestBase() {

    @Test
    fun newUserLandsOnAuthAndEachCardOpensItsScreen() {
        val auth = startApp()
        assertTrue(auth is AuthActivity)
        // The auth screen shows exactly these two texts, in this order.
        assertEquals(listOf("Login", "Register"), texts(auth))

        click(auth, R.id.btnLogin)
        assertTrue(next(auth) is LoginActivity)
        click(auth, R.id.btnRegister)
        assertTrue(next(auth) is RegisterActivity)
    }

    @Test
    fun authTitleComesFromTheTitleExtra() {
        // The title comes from the "title" extra of the launching intent.
        val auth = launch(AuthActivity::class.java, Intent().putExtra("title", "Welcome DJ"))
        assertEquals("Welcome DJ", auth.title)
    }

    @Test
    fun networkAvailabilityFollowsTheConnectivityService() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A connected Wi-Fi network reads as available; with no active network, availability reads
        // false.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        assertTrue(App.isNetworkAvailable)
        shadowOf(manager).setActiveNetworkInfo(null)
        assertFalse(App.isNetworkAvailable)
    }

    @Test
    fun messageHandlerIsTheMessagingService() {
        val service = Robolectric.buildService(MessageHandler::class.java).create().get()
        // Restricting the intent to this package limits the query to the app's own declared
        // services.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(service.packageName)
        val found = service.packageManager.queryIntentServices(intent, 0)
        // single() fails if no service or more than one service answers the messaging event.
        assertEquals(MessageHandler::class.java.name, found.single().serviceInfo.name)
    }
}
