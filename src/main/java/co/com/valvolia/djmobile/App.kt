/*
 * Keeps the running Application in a companion field that onCreate sets, so the static context and
 * network check work only after onCreate has run; it also hides the soft keyboard.
 */
package co.com.valvolia.djmobile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import co.com.valvolia.djmobile.utils.NetworkUtils

class App : Application() {


    companion object {

        val isNetworkAvailable: Boolean
            get() = NetworkUtils().isNetworkAvailable(context)

        private var mApp: App? = null

        val context: Context
            get() = mApp!!.applicationContext
    }

    override fun onCreate() {
        super.onCreate()
        mApp = this
    }


    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With nothing focused, an unattached View stands in, whose window token is null.
        val view = activity.currentFocus ?: View(activity)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
