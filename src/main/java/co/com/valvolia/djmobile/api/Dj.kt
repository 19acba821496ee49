/*
 * Holds a DJ record stored at djs/<id>; maxApproved starts at 5, the same value the event close
 * resets it to.
 */
package co.com.valvolia.djmobile.api

class Dj {
    var status: Boolean = false
    var address: String = ""
    var name: String = ""
    var minTip: String = ""
    var permitted: String = ""
    var suggestion: String = ""
    var token: String = ""
    var maxApproved:Int = 5
}
