/*
 * Names five status labels as shared static strings, each holding its own display text.
 */
package co.com.valvolia.djmobile.ui.main;

public class Status {
    public static String TIP_CHARGED = "Tip Charged" ;
    public static String NEXT_SONG = "Next Song" ;
    public static String WAITING = "Waiting" ;
    public static String APPROVED = "Approved" ;
    public static String DENIED = "Denied" ;
}
