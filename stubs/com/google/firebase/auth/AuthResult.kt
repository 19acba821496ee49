/* Stand-in for firebase-auth's result of a sign-in (see FirebaseAuth.kt). */
package com.google.firebase.auth

class AuthResult
