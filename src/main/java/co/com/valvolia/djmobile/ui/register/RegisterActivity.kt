/*
 * Signs up a new account with Firebase email and password, then opens the main screen for that
 * user. The register button calls createAccount, which checks the two fields and calls Firebase.
 * On success it gets a Dj from UDJRepo.newUser, saves the uid in the "_UUID" preferences, and
 * passes the Dj to goToMain. SplashView reads that same file and key on a later launch. mAuth is
 * set in initViews, and both click paths use it with !!, so initViews must run first.
 */
package co.com.valvolia.djmobile.ui.register

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import co.com.valvolia.djmobile.App
import co.com.valvolia.djmobile.R
import co.com.valvolia.djmobile.api.Dj
import co.com.valvolia.djmobile.api.UDJRepo
import co.com.valvolia.djmobile.ui.main.component.PrincipalActivity
import com.google.firebase.auth.FirebaseAuth

class RegisterActivity : AppCompatActivity() {

    /**
     * Stays null until initViews assigns it, so later methods dereference it with !!.
     */
    var mAuth: FirebaseAuth? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        initViews()
    }

    private fun initViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The Up arrow is turned on only when the layout's toolbar actually became the action bar.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        mAuth = FirebaseAuth.getInstance()
        findViewById<CardView>(R.id.btnRegister).setOnClickListener {
            createAccount()
        }
    }

    private fun goToMain(dj: Dj) {
        // If there is no current user, the template shows the text "null" rather than failing.
        Toast.makeText(this, "Bienvenido: ${mAuth!!.currentUser?.email}", Toast.LENGTH_LONG).show()
        val intent = Intent(this, PrincipalActivity::class.java)
        // Sends the same nine extra keys as SplashView.goToMain, so PrincipalActivity gets the
        // same extras from either path.
        intent.putExtra("email", mAuth!!.currentUser?.email)
        intent.putExtra("suggestion", dj.suggestion)
        intent.putExtra("status", dj.status)
        intent.putExtra("address", dj.address)
        intent.putExtra("permitted", dj.permitted)
        intent.putExtra("minTip", dj.minTip)
        intent.putExtra("name", dj.name)
        intent.putExtra("token", dj.token)
        intent.putExtra("maxApproved", dj.maxApproved)
        startActivity(intent)
        // Finishing removes the register screen, so Back from the main screen does not return
        // here.
        finish()
    }

    private fun createAccount() {
        // Both values are Editable, so the blank check also rejects whitespace-only input such as
        // "  ". The values are trimmed only when sent.
        val email = findViewById<EditText>(R.id.txtEmail).text
        val pass = findViewById<EditText>(R.id.txtPassword).text
        if (email.isNullOrBlank() || pass.isNullOrBlank()) {
            Toast.makeText(App.context, "Completar los campos vacios.", Toast.LENGTH_LONG)
                .show()
            return
        }
        // The listener is not bound to this activity, so the new account gets its records even
        // when the screen is stopped before the sign-up completes.
        mAuth!!.createUserWithEmailAndPassword(email.toString().trim(), pass.toString().trim())
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val ref = UDJRepo()
                    // The name is read when the sign-up completes, not when the button is clicked,
                    // and it is never checked, so it may be empty.
                    val name = findViewById<EditText>(R.id.txtName).text.toString()
                    // After a successful sign-up these !! assume Firebase has a current user with
                    // an email.
                    val dj = ref.newUser(name, mAuth!!.currentUser!!.uid, mAuth!!.currentUser!!.email!!)
                    val settings = getSharedPreferences("_UUID", Context.MODE_PRIVATE)
                    // apply writes asynchronously. goToMain runs without waiting for the write.
                    settings.edit().putString("_UUID", mAuth!!.currentUser!!.uid).apply()
                    goToMain(dj)
                } else {
                    // With no exception attached, the message reads "Error: null".
                    Toast.makeText(
                        this,
                        "Error: " + task.exception?.message,
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }

    }
}
