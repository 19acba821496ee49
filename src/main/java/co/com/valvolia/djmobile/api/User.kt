package co.com.valvolia.djmobile.api

/**
 *
 * this class is for simplicity the base structure of user
 * in database .
 * User{
 *   name: user name,
 *   email:user email
 * }
 *
 * **/
class User {
    /**
     * Stored under users with email, keyed by the same id as the Dj.
     */
    var name: String = ""

    var email: String = ""
}
