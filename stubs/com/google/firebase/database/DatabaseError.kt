/* Stand-in for firebase-database's error of a refused read; the in-memory tree refuses none. */
package com.google.firebase.database

class DatabaseError internal constructor(val message: String)
