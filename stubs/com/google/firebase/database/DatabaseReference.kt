/* Stand-in for firebase-database's reference to one path of the tree (see FirebaseDatabase.kt). */
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {

    fun child(pathString: String) = DatabaseReference(database, path + FirebaseDatabase.split(pathString))

    fun push() = child(database.newKey())

    fun setValue(value: Any?): Task<Void> {
        database.write(path, value)
        // The task is complete on return here; the real client completes it once the server
        // confirms the write.
        return Tasks.forResult(null)
    }

    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        update.forEach { (key, value) -> database.write(path + FirebaseDatabase.split(key), value) }
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.listen(path, listener, true)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener, false)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = database.stopListening(path, listener)
}
