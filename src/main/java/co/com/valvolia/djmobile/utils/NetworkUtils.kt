package co.com.valvolia.djmobile.utils

import android.content.Context
import android.net.ConnectivityManager

class NetworkUtils {

    /**
     * Asks the connectivity service whether the active network is connected.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
