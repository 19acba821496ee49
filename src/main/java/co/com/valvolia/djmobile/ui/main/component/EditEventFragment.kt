/*
 * Provides a form for creating or updating an event, prefilled from the hosting PrincipalActivity.
 * On submit, the values are copied back to the activity and sent as a partial update to the
 * database node that UdjReference().getDJ returns for the activity's suggestion key. An empty
 * stored token marks a new event. The write waits for the Firebase instance id token, which is
 * saved with the update, after which the activity moves on via forBoardMain. The host must be a
 * PrincipalActivity whose address, permitted, suggestion, name, minTip, mostRequest and token are
 * non-null, because the getters use !!.
 */
package co.com.valvolia.djmobile.ui.main.component

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import co.com.valvolia.djmobile.App
import co.com.valvolia.djmobile.R
import co.com.valvolia.djmobile.api.UdjReference
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.database.DatabaseReference
import com.google.firebase.iid.FirebaseInstanceId

class EditEventFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_edit_event, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // One map is shared by every click on submit and refilled each time; for a new event it
        // already carries an empty numUsers entry.
        val childUpdates: MutableMap<String, Any?> = mutableMapOf()

        val genderAllowedV = view.findViewById<View>(R.id.genderAllowed) as EditText
        val nicknameV = view.findViewById<View>(R.id.nickname) as EditText
        val minTipV = view.findViewById<View>(R.id.minTip) as EditText
        val mostRequestV = view.findViewById<View>(R.id.mostRequest) as EditText
        val statusV = view.findViewById<View>(R.id.status) as SwitchCompat
        val addressV = view.findViewById<View>(R.id.address) as EditText

        val btnSubmit = view.findViewById<View>(R.id.btnSubmit) as CardView
        val btnSubmitText = view.findViewById<View>(R.id.textBtSubmit) as TextView

        minTipV.filters = arrayOf<InputFilter>(InputFilterMinMax(1, 100))

        addressV.setText(address)
        genderAllowedV.setText(permitted)
        nicknameV.setText(name)
        minTipV.setText(minTip)
        mostRequestV.setText(mostRequest.toString())
        statusV.isChecked = status

        // An empty token means the event has not been saved yet, so the button reads create and
        // numUsers is initialised to an empty string in the update.
        var isNewEvent = false
        if (token.isEmpty()) {
            btnSubmitText.text = "CREATE EVENT"
            isNewEvent = true
            childUpdates["numUsers"] = ""
        } else {
            btnSubmitText.text = "UPDATE EVENT"
        }
        btnSubmit.setOnClickListener {
            val act = activity as PrincipalActivity
            val dj: DatabaseReference = UdjReference().getDJ(suggestionKey)

            // Blank fields fall back to the activity's current values, so these two keys are never
            // written blank.
            if (mostRequestV.text.isNullOrBlank()) mostRequestV.setText(mostRequest.toString())
            if (minTipV.text.isNullOrBlank()) minTipV.setText(minTip)

            childUpdates["address"] = addressV.text.toString()
            childUpdates["permitted"] = genderAllowedV.text.toString()
            childUpdates["name"] = nicknameV.text.toString()
            childUpdates["minTip"] = minTipV.text.toString()
            childUpdates["status"] = statusV.isChecked

            // maxApproved is sent as an Int; text that does not parse, for example "abc", falls
            // back to 5.
            try {
                childUpdates["maxApproved"] = mostRequestV.text.toString().toInt()
            } catch (e: Exception) {
                childUpdates["maxApproved"] = 5
            }

            // The activity copy changes before the token lookup, so it holds the edited values
            // even if that lookup fails and nothing is saved.
            act.address = addressV.text.toString()
            act.permitted = genderAllowedV.text.toString()
            act.name = nicknameV.text.toString()
            act.minTip = minTipV.text.toString()
            act.status = statusV.isChecked

            // This local shadows the property and stays 1 when the text is not a number. For
            // example, "10" gives 10, while "x" keeps 1 and passes the check below.
            var minTip = 1

            try {
                minTip = act.minTip!!.toInt()
            } catch (e: Exception) {
            }

            // A new event has to be switched online before it can be saved; an existing event can
            // be saved while offline.
            if (isNewEvent && !statusV.isChecked) {
                Toast.makeText(
                    it.context,
                    "You must activate the online status of the event",
                    Toast.LENGTH_LONG
                ).show()
            } else if (minTip > 0) {
                // The save runs only after the instance token arrives; if that lookup fails
                // nothing is written and its error is shown.
                getCurrentUserToken {
                    // The token is stored in both the update and the activity, so the next visit
                    // takes the update path. minTip is rewritten as the parsed number, so "07" is
                    // saved as "7".
                    childUpdates["token"] = it
                    childUpdates["minTip"] = minTip.toString()

                    act.token = it
                    // The success toast and the navigation follow right after this call is issued,
                    // without waiting for the write to complete.
                    dj.updateChildren(childUpdates)

                    Toast.makeText(
                        btnSubmit.context,
                        "Setting save successful!!",
                        Toast.LENGTH_LONG
                    ).show()

                    App().hideKeyboard(act)

                    act.forBoardMain()
                }
            } else {
                // This branch is reached when the parsed tip is zero or negative; the field is
                // reset to the activity's stored value through the property.
                minTipV.setText(this@EditEventFragment.minTip)
                Toast.makeText(
                    it.context,
                    "The minimum Tip is not in the range, must be multiples of 5",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Each getter reads the host activity at call time and throws if the host is not a
     * PrincipalActivity or the value is null.
     */
    private val address: String get() = (activity as PrincipalActivity).address!!
    private val permitted: String get() = (activity as PrincipalActivity).permitted!!
    private val suggestionKey: String get() = (activity as PrincipalActivity).suggestion!!
    private val name: String get() = (activity as PrincipalActivity).name!!
    private val minTip: String get() = (activity as PrincipalActivity).minTip!!
    private val mostRequest: Int get() = (activity as PrincipalActivity).mostRequest!!
    private val token: String get() = (activity as PrincipalActivity).token!!
    private val status: Boolean get() = (activity as PrincipalActivity).status


    /**
     * Calls resolve only on success; a failure is shown as a toast.
     */
    private fun getCurrentUserToken(resolve: (String) -> Unit) {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Toast.makeText(App.context, "Error: ${task.exception?.message}", Toast.LENGTH_LONG).show()
                    return@OnCompleteListener
                }
                // This line is only reached on success.
                val token = task.result!!.token
                resolve(token)
            })
    }
}
