/*
 * Runs sign-up, sign-in, password reset, start-up routing and sign-out through the real screens,
 * with AppTestBase opening each activity the previous one started. Each test checks what the user
 * sees, such as toasts, the next screen and visible texts, and what ended up in the in-memory
 * sign-in service and database.
 */
package co.com.valvolia.djmobile

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import co.com.valvolia.djmobile.api.Dj
import co.com.valvolia.djmobile.api.User
import co.com.valvolia.djmobile.ui.auth.AuthActivity
import co.com.valvolia.djmobile.ui.main.component.PrincipalActivity
import co.com.valvolia.djmobile.ui.register.RegisterActivity
import co.com.valvolia.djmobile.ui.splash.component.SplashView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTestBase() {

    @Test
    fun registerCreatesTheDjAndOpensItsSettings() {
        val register = launchFromAuth(R.id.btnRegister)
        type(register, R.id.txtEmail, email)
        // Empty and blank passwords must both be refused with the same toast.
        for (password in listOf("", "   ")) {
            type(register, R.id.txtPassword, password)
            click(register, R.id.btnRegister)
            assertEquals("Completar los campos vacios.", ShadowToast.getTextOfLatestToast())
        }
        // After the refusals, no screen has been started.
        assertNull(shadowOf(register).nextStartedActivity)

        // The DJ leaves the screen while the sign-up is under way; the account still gets its records.
        type(register, R.id.txtName, "Ana")
        type(register, R.id.txtPassword, "secret1")
        // Clicked without idling, so the pause and stop below happen while the sign-up work is
        // still queued.
        register.findViewById<android.view.View>(R.id.btnRegister).performClick()
        controller(register).pause().stop()
        idle()
        // Once the queued work runs, the started activity is the DJ's board, on its create-event
        // step.
        val main = next(register)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertTrue(main is PrincipalActivity)
        assertTrue(texts(main).contains("CREATE EVENT"))
        val user = read("users/$uid").getValue(User::class.java)!!
        assertEquals("Ana" to email, user.name to user.email)
        val dj = read("djs/$uid").getValue(Dj::class.java)!!
        // The new DJ record holds the uid as its suggestion id, status false and a max approved of
        // 5.
        assertEquals(listOf(uid, false, 5), listOf(dj.suggestion, dj.status, dj.maxApproved))
        // The uid is also kept in the _UUID preferences, which the splash routing test relies on.
        assertEquals(uid, main.getSharedPreferences("_UUID", Context.MODE_PRIVATE).getString("_UUID", ""))
    }

    @Test
    fun aTakenEmailIsRefused() {
        register(email)
        // Signing out makes the second attempt start from the auth screen like a new user.
        FirebaseAuth.getInstance().signOut()
        val again = register(email, name = "Other")
        // Staying on RegisterActivity shows that nothing was started after the refusal.
        assertTrue(again is RegisterActivity)
        assertEquals("Error: The email address is already in use by another account.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loginOpensTheDjsBoardAndRefusesWrongInput() {
        register(email, name = "Ana")
        FirebaseAuth.getInstance().signOut()
        val login = launchFromAuth(R.id.btnLogin)

        type(login, R.id.email, email)
        for (password in listOf("", "   ")) {
            type(login, R.id.password, password)
            click(login, R.id.btnLogin)
            assertEquals("Fill fields please.", ShadowToast.getTextOfLatestToast())
        }
        // A wrong password is reported on the login screen, and no screen is opened.
        type(login, R.id.password, "wrong-one")
        click(login, R.id.btnLogin)
        assertEquals("Error: The password is wrong.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        // The register link on the login screen leads to sign-up.
        click(login, R.id.btnRegister)
        assertTrue(next(login) is RegisterActivity)

        type(login, R.id.email, email)
        type(login, R.id.password, "secret1")
        // Submitting from the keyboard's done action on the password field signs in as well.
        login.findViewById<EditText>(R.id.password).onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals("Bienvenido: $email", ShadowToast.getTextOfLatestToast())
        // On success, login finishes itself and hands the board the uid as suggestion and the
        // stored name.
        assertTrue(login.isFinishing)
        val main = next(login) as PrincipalActivity
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, main.intent.getStringExtra("suggestion"))
        assertEquals("Ana", main.intent.getStringExtra("name"))
    }

    @Test
    fun forgotPasswordSendsOnlyToAKnownEmail() {
        register(email)
        FirebaseAuth.getInstance().signOut()
        val login = launchFromAuth(R.id.btnLogin) as AppCompatActivity
        click(login, R.id.btnForgotPassword)
        // The forgot-password dialog is looked up by its tag, "fragment_".
        val dialog = login.supportFragmentManager.findFragmentByTag("fragment_") as DialogFragment
        val view = dialog.requireView()

        view.findViewById<android.view.View>(R.id.forgot_password_button).performClick()
        idle()
        assertEquals("Completar campos vacios.", ShadowToast.getTextOfLatestToast())
        view.findViewById<EditText>(R.id.email_forgot_password).setText("nobody@party.co")
        view.findViewById<android.view.View>(R.id.forgot_password_button).performClick()
        idle()
        assertEquals("There is no account with this email address.", ShadowToast.getTextOfLatestToast())
        // An unknown address leaves the dialog open so the user can correct it.
        assertTrue(dialog.dialog!!.isShowing)

        view.findViewById<EditText>(R.id.email_forgot_password).setText(email)
        view.findViewById<android.view.View>(R.id.forgot_password_button).performClick()
        idle()
        assertEquals("En breve sera enviado un email.", ShadowToast.getTextOfLatestToast())
        // A known address closes the dialog once the answer is shown.
        assertNull(login.supportFragmentManager.findFragmentByTag("fragment_"))

        // The dialog is closed before the answer comes; the answer is still told.
        click(login, R.id.btnForgotPassword)
        val closed = login.supportFragmentManager.findFragmentByTag("fragment_") as DialogFragment
        closed.requireView().findViewById<EditText>(R.id.email_forgot_password).setText(email)
        closed.requireView().findViewById<android.view.View>(R.id.forgot_password_button).performClick()
        // Dismissed before idling, so the reset answer arrives after the dialog is gone, and the
        // toast must still appear.
        closed.dismiss()
        login.supportFragmentManager.executePendingTransactions()
        idle()
        assertEquals("En breve sera enviado un email.", ShadowToast.getTextOfLatestToast())

        click(login, R.id.btnForgotPassword)
        val again = login.supportFragmentManager.findFragmentByTag("fragment_") as DialogFragment
        // Cancel closes the dialog without sending anything.
        again.requireView().findViewById<android.view.View>(R.id.cancel_forgot_password_button).performClick()
        idle()
        assertNull(login.supportFragmentManager.findFragmentByTag("fragment_"))
    }

    @Test
    fun splashRoutesBySignInStoredUidAndRecord() {
        register(email)
        // A signed-in DJ whose record exists is sent by the splash straight to the board.
        val main = next(launch(SplashView::class.java))
        assertTrue(main is PrincipalActivity)

        // Deleting the DJ record makes the splash show the error and route to auth.
        write("djs/${FirebaseAuth.getInstance().currentUser!!.uid}", null)
        val splash = launch(SplashView::class.java)
        assertEquals("Error: user is null", ShadowToast.getTextOfLatestToast())
        assertTrue(next(splash) is AuthActivity)

        // With a different uid stored, the splash still routes to auth.
        splash.getSharedPreferences("_UUID", Context.MODE_PRIVATE).edit().putString("_UUID", "another").apply()
        assertTrue(next(launch(SplashView::class.java)) is AuthActivity)
    }

    @Test
    fun logoutSignsOutAndReturnsToAuth() {
        val main = register(email)
        // Logging out from the drawer clears the sign-in and finishes the board, and a fresh start
        // then lands on auth too.
        drawer(main, R.id.nav_logout)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(main.isFinishing)
        assertTrue(next(main) is AuthActivity)
        assertTrue(next(launch(SplashView::class.java)) is AuthActivity)
    }
}
