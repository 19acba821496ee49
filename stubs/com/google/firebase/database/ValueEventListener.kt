/* Stand-in for firebase-database's listener of a path (see FirebaseDatabase.kt). */
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
