/*
 * Implements the splash repository contract around a UdjReference and a FirebaseAuth instance,
 * declaring no members.
 */
package co.com.valvolia.djmobile.ui.splash.component

import co.com.valvolia.djmobile.api.UdjReference
import co.com.valvolia.djmobile.ui.splash.Splash
import com.google.firebase.auth.FirebaseAuth

class SplashRepo (
    private val ref: UdjReference,
    private val auth: FirebaseAuth
):Splash.Repo {


}
