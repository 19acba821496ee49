/*
 * Builds Realtime Database references for the djs, users, suggestions and history-event paths from
 * the ids passed in; the methods only return references and write nothing.
 */
package co.com.valvolia.djmobile.api

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * this class just return a instance of [DatabaseReference]
 * **/
class UdjReference {

    /**
     * Taken from the default shared instance when the object is created, so every UdjReference
     * points at the same database.
     */
    private val database: FirebaseDatabase = FirebaseDatabase.getInstance()

    fun getDJ(djId: String): DatabaseReference {

        return database.getReference("djs/$djId")
    }

   
    fun getUserById(id: String): DatabaseReference {
        return database.getReference("users/$id")
    }

    fun getSuggestionById(id: String): DatabaseReference {
        return database.getReference("suggestions/$id")
    }

    /**
     * The path is appended as given, so a slash inside it reaches deeper children.
     */
    fun getSuggestion(id: String, path: String): DatabaseReference {
        return database.getReference("suggestions/$id/$path")
    }

    fun getHistoryEvent(id: String): DatabaseReference {
        return database.getReference("history-event/$id")
    }
}
