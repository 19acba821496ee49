/*
 * Groups the empty presenter, repository and view contracts for the splash screen.
 */
package co.com.valvolia.djmobile.ui.splash

class Splash {
    interface Presenter

    interface Repo

    interface View
}
