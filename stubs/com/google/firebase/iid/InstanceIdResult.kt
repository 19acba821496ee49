/* Stand-in for firebase-iid's result (see FirebaseInstanceId.kt). */
package com.google.firebase.iid

class InstanceIdResult(val token: String)
