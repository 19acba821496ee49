/*
 * Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database is not
 * served): one in-memory JSON tree for the process. Objects are stored as the maps of their
 * properties (by Jackson) and read back by property name; listeners are called on the main
 * thread, as the real client calls them. Only the members the app calls are here.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.TreeMap

class FirebaseDatabase private constructor() {

    private class Registration(val path: List<String>, val listener: ValueEventListener, val once: Boolean)

    private var root: Any? = null
    private val registrations = ArrayList<Registration>()
    private var lastPushTime = 0L

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, split(path))

    internal fun read(path: List<String>): Any? =
        path.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    /** Replaces the value at path (null removes it), drops emptied nodes and tells the listeners. */
    internal fun write(path: List<String>, value: Any?) {
        root = put(root, path, tree(MAPPER.convertValue(value, Any::class.java)))
        registrations.filter { isPrefix(it.path, path) || isPrefix(path, it.path) }.forEach { deliver(it) }
    }

    internal fun listen(path: List<String>, listener: ValueEventListener, once: Boolean) {
        val registration = Registration(path, listener, once)
        registrations.add(registration)
        deliver(registration)
    }

    internal fun stopListening(path: List<String>, listener: ValueEventListener) {
        registrations.removeAll { it.path == path && it.listener === listener }
    }

    /** A key that sorts after every key pushed before it. */
    internal fun newKey(): String {
        lastPushTime = maxOf(lastPushTime + 1, System.currentTimeMillis() * 1000)
        return "-" + lastPushTime.toString(36).padStart(13, '0')
    }

    private fun deliver(registration: Registration) {
        if (registration.once) registrations.remove(registration)
        Handler(Looper.getMainLooper()).post {
            if (registration.once || registrations.contains(registration)) {
                registration.listener.onDataChange(DataSnapshot(registration.path.lastOrNull(), read(registration.path)))
            }
        }
    }

    /** Copies the maps along path and changes only the copies, so a snapshot can share what is stored. */
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val children = TreeMap<String, Any?>()
        if (node is Map<*, *>) node.forEach { (k, v) -> children[k as String] = v }
        val child = put(children[path[0]], path.drop(1), value)
        if (child == null) children.remove(path[0]) else children[path[0]] = child
        return if (children.isEmpty()) null else children
    }

    /** A copy of a converted value in which maps are sorted by key and hold no null or empty child. */
    private fun tree(value: Any?): Any? {
        if (value !is Map<*, *>) return value
        val children = TreeMap<String, Any?>()
        value.forEach { (k, v) -> tree(v)?.let { children[k.toString()] = it } }
        return if (children.isEmpty()) null else children
    }

    private fun isPrefix(prefix: List<String>, path: List<String>) =
        prefix.size <= path.size && path.subList(0, prefix.size) == prefix

    companion object {
        internal val MAPPER: ObjectMapper = ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

        private val instance = FirebaseDatabase()

        internal fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
