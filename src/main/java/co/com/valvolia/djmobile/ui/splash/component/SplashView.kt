/*
 * At launch, decides whether to open the main screen or the auth screen. onCreate builds an
 * auth-state listener, which is attached in onStart and removed in onStop. The listener sets
 * isAuth and then calls authentication. When isAuth is true, authentication reads the Dj stored
 * under the saved uid once, through UdjReference.getDJ, and forwards it to goToMain. A missing
 * record, a cancelled read or a failed check opens AuthActivity instead. Every path ends with
 * finish, so the splash screen is never left on the back stack.
 */
package co.com.valvolia.djmobile.ui.splash.component

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import co.com.valvolia.djmobile.R
import co.com.valvolia.djmobile.api.Dj
import co.com.valvolia.djmobile.api.UdjReference
import co.com.valvolia.djmobile.ui.auth.AuthActivity
import co.com.valvolia.djmobile.ui.main.component.PrincipalActivity
import co.com.valvolia.djmobile.ui.splash.Splash
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SplashView : AppCompatActivity(), Splash.View {

    companion object {
        /**
         * Used both as the preferences file name and as the key inside it. RegisterActivity writes
         * the same literal.
         */
        const val UUID = "_UUID"
    }

    private var mAuth: FirebaseAuth? = null
    private var mAuthListener: FirebaseAuth.AuthStateListener? = null
    /**
     * Written only by the auth listener, and read by authentication right after it is set.
     */
    private var isAuth = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val settings = getSharedPreferences(UUID, Context.MODE_PRIVATE)
        mAuth = FirebaseAuth.getInstance()
        // Firebase invokes this listener right after it is registered, as well as on each auth
        // change, so every onStart runs a fresh check.
        mAuthListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            // Only treat the user as signed in when the stored uid matches the current one
            if (user != null && settings.getString(UUID, "") == user.uid) {
                // The stored uid already equals user.uid here, so this write leaves the value
                // unchanged.
                settings.edit().putString(UUID, user.uid).apply()
                isAuth = true
            } else {
                // Nothing saved yields the default "", which never equals a uid, so a signed-in
                // user without a saved uid is sent to AuthActivity.
                isAuth = false
            }
            authentication()
        }
    }

    override fun onStart() {
        super.onStart()
        // Relies on onCreate having built mAuthListener, since it is dereferenced with !!.
        mAuth!!.addAuthStateListener(mAuthListener!!)
    }

    override fun onStop() {
        super.onStop()
        if (mAuthListener != null) {
            // Removing the listener in onStop stops auth callbacks from navigating while the
            // activity is not visible.
            mAuth!!.removeAuthStateListener(mAuthListener!!)
        }
    }

    private fun authentication() {
        if (isAuth) {
            val settings = getSharedPreferences(UUID, Context.MODE_PRIVATE)
            // The default "" keeps this non-null, and isAuth means it matched the current uid, so
            // the !! below holds.
            val key = settings.getString(UUID, "")
            val ref = UdjReference().getDJ(key!!)

            // A single-value listener gets exactly one callback, either onDataChange or
            // onCancelled, and is then detached.
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // getValue maps the snapshot onto Dj and returns null when the path holds no
                    // data.
                    val user = snapshot.getValue(Dj::class.java)
                    if (user != null) {
                        goToMain(user)
                    } else {
                        Toast.makeText(
                            findViewById<ImageView>(R.id.imageView).context,
                            "Error: user is null",
                            Toast.LENGTH_LONG
                        ).show()
                        // A signed-in user whose record is missing is sent back to AuthActivity.
                        startActivity(Intent(this@SplashView, AuthActivity::class.java))
                        finish()
                    }
                }

                // A failed or denied read leads to the same fallback as a missing record.
                override fun onCancelled(error: DatabaseError) {
                    Toast.makeText(
                        findViewById<ImageView>(R.id.imageView).context,
                        "Error: in login",
                        Toast.LENGTH_LONG
                    ).show()
                    startActivity(Intent(this@SplashView, AuthActivity::class.java))
                    finish()
                }
            })
        } else {
            // Without a matching saved uid, the database is not read at all.
            startActivity(Intent(this, AuthActivity::class.java))
            finish()
        }
    }

    /**
     * Builds the same extras as RegisterActivity.goToMain but shows no welcome toast.
     */
    private fun goToMain(dj: Dj) {
        val intent = Intent(this, PrincipalActivity::class.java)
        intent.putExtra("email", mAuth!!.currentUser?.email)
        intent.putExtra("suggestion", dj.suggestion)
        intent.putExtra("status", dj.status)
        intent.putExtra("address", dj.address)
        intent.putExtra("permitted", dj.permitted)
        intent.putExtra("name", dj.name)
        intent.putExtra("minTip", dj.minTip)
        intent.putExtra("token", dj.token)
        intent.putExtra("maxApproved", dj.maxApproved)
        startActivity(intent)
        finish()
    }
}
