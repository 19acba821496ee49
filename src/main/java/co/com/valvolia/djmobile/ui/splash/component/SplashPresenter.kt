/*
 * Pairs a Splash.View with a Splash.Repo and declares no members of its own.
 */
package co.com.valvolia.djmobile.ui.splash.component

import co.com.valvolia.djmobile.ui.splash.Splash

class SplashPresenter(
    private val view: Splash.View,
    private val repo: Splash.Repo
):Splash.Presenter {

}
