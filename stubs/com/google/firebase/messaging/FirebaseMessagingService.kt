/*
 * Stand-in for firebase-messaging's service, whose messages arrive only through Google Play
 * services on the device: a plain Service that binds to nothing, so MessageHandler can be created.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
