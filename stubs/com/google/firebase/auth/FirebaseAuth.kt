/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served): a plain
 * email-and-password sign-in service whose accounts live in memory for the process. Only the
 * members the app calls are here; results come as play-services Tasks, as from the real client.
 */
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = HashMap<String, Account>()
    private val listeners = ArrayList<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val error = when {
            !EMAIL.matches(email) -> "The email address is badly formatted."
            password.length < 6 -> "The password must be at least 6 characters long."
            accounts.containsKey(email) -> "The email address is already in use by another account."
            else -> null
        }
        if (error != null) return failed(error)
        val account = Account(FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email), password)
        accounts[email] = account
        return signedIn(account.user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email] ?: return failed("There is no account with this email address.")
        if (account.password != password) return failed("The password is wrong.")
        return signedIn(account.user)
    }

    fun sendPasswordResetEmail(email: String): Task<Void> {
        if (!accounts.containsKey(email)) return failed("There is no account with this email address.")
        // This stub sends no mail, while the real client mails a reset link to the address.
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        post(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        notifyListeners()
        // Tasks here are already complete when returned; the real client completes them later,
        // once the server answers.
        return TaskCompletionSource<AuthResult>().apply { setResult(AuthResult()) }.task
    }

    private fun <T> failed(message: String): Task<T> =
        TaskCompletionSource<T>().apply { setException(Exception(message)) }.task

    private fun notifyListeners() = listeners.toList().forEach { post(it) }

    /** Listeners are called on the main thread, and only while they are still registered. */
    private fun post(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this)
        }
    }

    companion object {
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
