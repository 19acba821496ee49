/*
 * Subclasses the Firebase messaging service but overrides nothing, so only inherited behaviour
 * runs.
 */
package co.com.valvolia.djmobile;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MessageHandler extends FirebaseMessagingService {

}
