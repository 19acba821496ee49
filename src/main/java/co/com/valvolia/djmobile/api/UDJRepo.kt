package co.com.valvolia.djmobile.api

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * this class contains methods for access and more friendly use of
 * [DatabaseReference] methods
 *
 * **/

class UDJRepo {


    /**
     * The same id keys both the users node and the djs node; the dj starts closed with status
     * false.
     */
    fun newUser(name: String, id: String, email: String): Dj {

        val newDj = Dj()
        newDj.suggestion = id
        newDj.status = false
        newDj.name = name

        val user = User()
        user.name = name
        user.email = email

        UdjReference().getUserById(id).setValue(user)
        UdjReference().getDJ(id).setValue(newDj)

        return newDj
    }

    /**
     * Reads suggestions/id once, grouped by user then by song; resolve gets four metric lines only
     * after history is written.
     */
    fun closeEvent(id: String, resolve: (ArrayList<String>) -> Unit, reject: (String) -> Unit) {

        val event = HashMap<String, HashMap<String, Suggestion>>()
        val metric = ArrayList<String>()
        var userLogin = 0
        var songs = 0
        var songPlayed = 0
        var gain = 0


        /**
         *
         * the suggestions of the event are read once, every user and every
         * song of that user, to fill the metrics and the event history
         * the object is something like this
         *
         * SuggestionById{
         *   ->id user
         *   ->id user
         *   -------------------------
         *   SuggestionByObject{
         *       -> id song 1
         *       -> id song 2
         *          |  |  |  |  |
         *          |  |  |  |  |
         *          |  |  |  |  |
         *       }
         *  ------------------------------------
         *  }
         *
         *
         * **/
        UdjReference().getSuggestionById(id).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (user in dataSnapshot.children) {
                    //each user has a list of songs

                    val listSong = HashMap<String, Suggestion>()
                    userLogin++
                    for (song in user.children) {
                        songs++


                        val suggestion = song.getValue(Suggestion::class.java)!!

                        // Only "Next Song" entries with a product key count as played and add the
                        // parsed sku price to gain.
                        if (suggestion.msn == "Next Song" && suggestion.keyProduct.isNotEmpty()) {
                            songPlayed++
                            val price = getPrice(suggestion.sku)
                            gain += price
                        }


                        // Any "Playing Soon" song with a funded product aborts the whole close
                        // before anything is written.
                        if (suggestion.msn == "Playing Soon") {
                            if (suggestion.keyProduct.isNotEmpty()) {
                                reject("Unable to close event in Approved State with TIPS Ready, funded by the Client!")
                                return
                            }
                        }
                        listSong[song.key!!] = suggestion

                    }
                    event[user.key!!] = listSong
                }
                metric.add("# Users logged to your Event: $userLogin")
                metric.add("# Songs requested: $songs")
                metric.add("# Songs Successfully Played: $songPlayed")
                metric.add("TIPS Earned: $gain")

                // Suggestions are removed and the dj reset only after the history write succeeds,
                // so a failed push keeps the live data and is rejected.
                UdjReference().getHistoryEvent(id).push().setValue(event).addOnSuccessListener {
                    val map = LinkedHashMap<String, Any>()
                    map["address"] = ""
                    map["permitted"] = ""
                    map["minTip"] = ""
                    map["status"] = false
                    map["maxApproved"] = 5
                    map["token"] = ""
                    map["numUsers"] = ""
                    UdjReference().getSuggestionById(id).removeValue()
                    UdjReference().getDJ(id).updateChildren(map)

                    resolve(metric)
                }.addOnFailureListener { reject("Error: ${it.message}") }

            }

            // A cancelled or refused read is rejected with the database's message.
            override fun onCancelled(databaseError: DatabaseError) {
                reject("Error: ${databaseError.message}")
            }
        })

    }

    /**
     * Example: "tip5dollar" gives 5; "tipstodj" gives 1. Any other text left after removing tip
     * and dollar makes toInt throw.
     */
    internal fun getPrice(sku: String): Int {
        if (sku == "tipstodj")
            return 1
        val price = sku.replace("tip", "").replace("dollar", "")
        return price.toInt()
    }
}
