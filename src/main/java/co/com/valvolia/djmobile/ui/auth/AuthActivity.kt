/*
 * Entry screen that lets the user choose between logging in and registering. onCreate inflates the
 * layout, sets the window title from the "title" extra, then prepares a FirebaseAuth instance and
 * a Google sign-in client before wiring the two card buttons. Each button only starts another
 * activity and never finishes this one, so it stays on the back stack.
 */
package co.com.valvolia.djmobile.ui.auth

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import co.com.valvolia.djmobile.R
import co.com.valvolia.djmobile.ui.login.LoginActivity
import co.com.valvolia.djmobile.ui.register.RegisterActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth

class AuthActivity : AppCompatActivity() {

    var mAuth: FirebaseAuth? = null
    var mGoogleSignInClient: GoogleSignInClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        initValues()
        initViews()
    }

    private fun initValues(){
        // getStringExtra returns null when the caller sent no "title" extra, and that null becomes
        // the title.
        title = intent.getStringExtra("title")
    }

    private fun initViews(){
        mAuth = FirebaseAuth.getInstance()
        // Configure Google Sign In
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        // The options ask Google Sign-In for an ID token tied to the default_web_client_id string
        // resource and for the account email.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        // Listeners are attached only after setContentView, because findViewById needs the
        // inflated layout.
        listeners()
    }


    private fun listeners(){
        val login_button: CardView = findViewById(R.id.btnLogin)
        login_button.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            this@AuthActivity.startActivity(intent)
        }
        val register_button: CardView = findViewById(R.id.btnRegister)
        register_button.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            this@AuthActivity.startActivity(intent)
        }
    }

    companion object {
        const val TAG: String = "AuthActivity"
        const val GOOGLE_LOG_IN_RC = 1
    }
}
