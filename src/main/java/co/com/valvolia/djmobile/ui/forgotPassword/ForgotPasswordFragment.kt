/*
 * Dialog fragment that asks Firebase to send a password-reset email. onCreateView inflates the
 * layout and marks the instance retained. onViewCreated then fetches the FirebaseAuth instance and
 * wires the cancel and send buttons, so forgotPassword depends on mAuth having been set there
 * first. onStart stretches the dialog window once the dialog exists. Results reach the user only
 * as toasts, and the dialog closes on cancel or on a successful send.
 */
package co.com.valvolia.djmobile.ui.forgotPassword

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import co.com.valvolia.djmobile.App
import co.com.valvolia.djmobile.R
import com.google.firebase.auth.FirebaseAuth

class ForgotPasswordFragment : DialogFragment() {

    /**
     * Assigned in onViewCreated; forgotPassword dereferences it with !!, so it is only valid once
     * the view has been created.
     */
    var mAuth: FirebaseAuth? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mAuth = FirebaseAuth.getInstance()

        // requireView succeeds here because onCreateView has already returned the inflated layout.
        val cancel_button: CardView = requireView().findViewById(R.id.cancel_forgot_password_button)
        cancel_button.setOnClickListener {
            Log.i("LoginActivity", "Trying cancel_forgot_password_button ForgotPassword.")
            // Cancelling only closes the dialog; no request is sent.
            dialog!!.dismiss()
        }
        val forgot_password_button: CardView = requireView().findViewById(R.id.forgot_password_button)
        forgot_password_button.setOnClickListener {
            Log.i("LoginActivity", "Trying forgot_password_button ForgotPassword.")
            forgotPassword()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Keeps this fragment object across configuration changes instead of recreating it.
        setRetainInstance(true)
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_forgot_password, container, false
        )
    }

    private fun forgotPassword(){
        // Only empty text is rejected; an address made of spaces passes and is sent untrimmed.
        if(!requireView().findViewById<EditText>(R.id.email_forgot_password).text.isNullOrEmpty()){
            // The field is looked up again to read the address; Firebase reports unknown or
            // malformed addresses through the task's failure.
            mAuth!!.sendPasswordResetEmail(requireView().findViewById<EditText>(R.id.email_forgot_password).text.toString())
                .addOnCompleteListener { task ->
                    if(task.isSuccessful){
                        // On success the dialog, if still open, closes first, then the
                        // confirmation toast is shown.
                        dialog?.dismiss()
                        Toast.makeText(App.context, "En breve sera enviado un email.", Toast.LENGTH_LONG).show()
                    } else{
                        try {
                            // Rethrowing routes the failure into the catch so its message is
                            // toasted; if exception were null, the !! throws a
                            // NullPointerException, which the same catch handles.
                            throw task.exception!!
                        } catch (e: Exception) {
                            Toast.makeText(App.context, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
        } else{
            Toast.makeText(context, "Completar campos vacios.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onStart() {
        super.onStart()
        val dialog: Dialog? = dialog
        if (dialog != null) {
            // MATCH_PARENT gives the window full screen width, while WRAP_CONTENT sizes its height
            // to the form.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // These set the decor view's top and left edges to 100 pixels directly, outside the
            // window layout parameters.
            dialog.window!!.decorView.setTop(100)
            dialog.window!!.decorView.setLeft(100)
            dialog.setTitle("Forgot Password!")
        }
    }

    companion object{
        fun newInstance(): ForgotPasswordFragment {
            return ForgotPasswordFragment()
        }
    }
}
