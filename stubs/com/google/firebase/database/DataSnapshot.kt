/* Stand-in for firebase-database's read-only copy of one node (see FirebaseDatabase.kt). */
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    fun <T> getValue(valueType: Class<T>): T? =
        if (value == null) null else FirebaseDatabase.MAPPER.convertValue(value, valueType)
}
