/* Stand-in for firebase-auth's signed-in user (see FirebaseAuth.kt). */
package com.google.firebase.auth

class FirebaseUser(val uid: String, val email: String?)
