package co.com.valvolia.djmobile.utils

import android.util.Log
import co.com.valvolia.djmobile.App
import co.com.valvolia.djmobile.R
import java.util.Properties
import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage

/**
 * Sends the event report as an HTML email through the SMTP server set in the mail_* settings.
 */
class ReportEmail {

    /**
     * Runs on its own thread, as Android allows no network on the main one; a failure is logged.
     */
    fun send(to: String?, body: String) {
        val context = App.context
        val properties = Properties()
        properties["mail.smtp.host"] = context.getString(R.string.mail_host)
        properties["mail.smtp.port"] = context.resources.getInteger(R.integer.mail_port).toString()
        val from = context.getString(R.string.mail_from)
        Thread {
            try {
                val message = MimeMessage(Session.getInstance(properties))
                message.setFrom(InternetAddress(from))
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to))
                message.subject = "Your event's numbers"
                message.setContent(body, "text/html; charset=utf-8")
                Transport.send(message)
            } catch (e: Exception) {
                Log.e(TAG, "The report could not be sent to $to", e)
            }
        }.start()
    }

    companion object {
        const val TAG = "ReportEmail"
    }
}
