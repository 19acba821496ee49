/*
 * Email-and-password login screen. Sign-in goes through FirebaseAuth; on success the user's uid is
 * written to the "_UUID" shared preferences, read back, and used to fetch a Dj record once through
 * UdjReference.getDJ. A found record is unpacked into extras for PrincipalActivity, and this
 * activity then finishes. Every failing stage ends in a toast. The other listeners open the
 * forgot-password dialog or the registration screen.
 */
package co.com.valvolia.djmobile.ui.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import co.com.valvolia.djmobile.R
import co.com.valvolia.djmobile.api.Dj
import co.com.valvolia.djmobile.api.UdjReference
import co.com.valvolia.djmobile.ui.forgotPassword.ForgotPasswordFragment
import co.com.valvolia.djmobile.ui.main.component.PrincipalActivity
import co.com.valvolia.djmobile.ui.register.RegisterActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class LoginActivity : AppCompatActivity() {

    /**
     * Set in initViews before any listener is attached, so the !! uses in the handlers always see
     * it assigned.
     */
    var mAuth: FirebaseAuth? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initViews()
    }

    private fun initViews(){
        mAuth = FirebaseAuth.getInstance()
        listeners()
    }

    private fun listeners(){
        val login_button: CardView = findViewById(R.id.btnLogin)
        login_button.setOnClickListener {
            Log.i(TAG, "Trying login_button LogIn.")
            emailAndPasswordLogin()
        }
        val forgotPassword: TextView = findViewById(R.id.btnForgotPassword)
        forgotPassword.setOnClickListener {
            // Each tap creates a new dialog fragment and shows it under the tag "fragment_".
            val forgotPasswordFragment: ForgotPasswordFragment = ForgotPasswordFragment.newInstance()
            forgotPasswordFragment.show(supportFragmentManager, "fragment_")
        }
        val register_button: CardView = findViewById(R.id.btnRegister)
        register_button.setOnClickListener {
            goToRegister()
        }
        val password: EditText = findViewById(R.id.password)
        // Done or a bare Enter on the password field runs the same login as the button; returning
        // true consumes the action, and other actions fall through to default handling.
        password.setOnEditorActionListener { _, id, _ ->
            when (id) {
                EditorInfo.IME_ACTION_DONE, EditorInfo.IME_NULL -> {
                    emailAndPasswordLogin()
                    true
                }
                else -> false
            }
        }

    }


    /**
     * The email comes from the signed-in Firebase user rather than from the Dj record; the other
     * extras copy fields of the fetched Dj.
     */
    private fun goToMain(user: Dj) {
        // If the current user has no email, the string template prints "null" in the greeting.
        Toast.makeText(this, "Bienvenido: ${mAuth!!.currentUser?.email}", Toast.LENGTH_LONG).show()
        val intent = Intent(this, PrincipalActivity::class.java)
        intent.putExtra("email", mAuth!!.currentUser?.email)
        intent.putExtra("suggestion", user.suggestion)
        intent.putExtra("status", user.status)
        intent.putExtra("address", user.address)
        intent.putExtra("permitted", user.permitted)
        intent.putExtra("minTip", user.minTip)
        intent.putExtra("name", user.name)
        intent.putExtra("token", user.token)
        intent.putExtra("maxApproved", user.maxApproved)
        this.startActivity(intent)
        // Finishing removes the login screen, so Back from the main screen does not return here.
        finish()
    }


    private fun goToRegister(){
        val intent = Intent(this, RegisterActivity::class.java)
        this@LoginActivity.startActivity(intent)
    }


    private fun emailAndPasswordLogin() {
        // A field holding only spaces counts as empty, since the text is trimmed below.
        if (!findViewById<EditText>(R.id.email).text.isNullOrBlank() && !findViewById<EditText>(R.id.password).text.isNullOrBlank()) {
            // Passing the activity scopes the completion listener to it, and the Task API removes
            // such listeners when the activity stops.
            mAuth!!.signInWithEmailAndPassword(findViewById<EditText>(R.id.email).text.toString().trim(), findViewById<EditText>(R.id.password).text.toString().trim())
                    .addOnCompleteListener(this ) { task ->
                        if (task.isSuccessful) {
                            // apply updates the in-memory preferences at once, so the read on the
                            // next line already sees this uid.
                            val editor = getSharedPreferences("_UUID", MODE_PRIVATE).edit()
                            editor.putString("_UUID", mAuth!!.currentUser!!.uid).apply()
                            val uuid = getSharedPreferences("_UUID", MODE_PRIVATE).getString("_UUID", "")
                            // The uid was just stored, so the default "" is not returned and the
                            // !! holds.
                            UdjReference().getDJ(uuid!!)
                                .addListenerForSingleValueEvent(object : ValueEventListener {
                                    override fun onDataChange(snapshot: DataSnapshot) {
                                        // getValue yields null when no data exists at the uid's
                                        // path, which leads to the "user is null" toast.
                                        val dj: Dj? = snapshot.getValue(Dj::class.java)
                                        if (dj != null) {
                                            goToMain(dj)
                                        } else {
                                            // Inside the anonymous listener object, this refers to
                                            // the listener, so the login form's view supplies the
                                            // activity context for the toast.
                                            Toast.makeText(
                                                findViewById<ScrollView>(R.id.loginForm).context,
                                                "Error: user is null",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }

                                    // Called when the database read is cancelled or refused.
                                    override fun onCancelled(error: DatabaseError) {
                                        Toast.makeText(
                                            findViewById<ScrollView>(R.id.loginForm).context,
                                            "Error: in login",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                })
                        } else {
                            // The message of the sign-in failure, such as a wrong password or
                            // unknown account, is shown directly.
                            Toast.makeText(this, "Error: ${task.exception?.message}", Toast.LENGTH_LONG).show()
                        }

                    }
        } else{
            Toast.makeText(this, "Fill fields please.", Toast.LENGTH_LONG).show()
        }
    }




    companion object {
        const val TAG: String = "LoginActivity"
    }
}
