/*
 * Holds one song request stored under suggestions/<dj id>/<user id>/<song id>; closing an event
 * reads msn, keyProduct and sku to count played songs and tips.
 */
package co.com.valvolia.djmobile.api

class Suggestion {

    var msn: String = ""
    var sku: String = ""
    var keyProduct: String = ""
    var status: String = ""
    var time: Int = 0
    var title: String = ""
    var artist: String = ""
    var userToken: String = ""
    var userId: String = ""
    var date: String = ""
    var dateUpdate: String = ""
    var id : String = ""
}
