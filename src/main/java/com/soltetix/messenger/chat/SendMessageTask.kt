/*
 * Sends one outgoing message, either through Telegram or as SMS, stores it as a row in the app's
 * provider and reports the outcome through an optional callback. sendTelegram tries Telegram first
 * and falls back to sendSmsOrQueue whenever Telegram can't be used. sendSmsOrQueue picks a
 * subscription, reuses or inserts a row, and then either starts DelayedSendService for a future
 * date or calls sendSms. sendSms hands the split body to SmsManager with PendingIntents aimed at
 * the two nested receivers, which later write the row's STATUS. process resends rows that already
 * exist, choosing the path by the row's type.
 */
package com.soltetix.messenger.chat

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.soltetix.messenger.App
import com.soltetix.messenger.DelayedSendService
import com.soltetix.messenger.db.Provider
import model.MessageRow
import sender.DefaultSmsHandler
import java.io.File
import java.util.ArrayList

/**
 * Callbacks get a status and a row uri: 0 when the message was handed off or queued, 1 when SMS
 * sending is not allowed, 2 when no subscription is available, 3 when the send failed, 4 when
 * there is nothing to send.
 */
class SendMessageTask {

    /**
     * Receives the broadcasts of the sent PendingIntents built in sendSms. The intent data is the
     * row uri, so the resultCode set by the sender is written to that row as STATUS_COMPLETE or
     * STATUS_FAILED.
     */
    class MessageSentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            App.log(
                "MessageSentReceiver.onReceive",
                "Message ${intent.data} " + if (resultCode == Activity.RESULT_OK) "sent" else "failed to send"
            )

            // Without a uri there is no row to update, so the broadcast is only logged.
            val uri = intent.data ?: return
            val values = ContentValues(1)
            values.put(
                Telephony.Sms.STATUS,
                if (resultCode == Activity.RESULT_OK) {
                    Telephony.Sms.STATUS_COMPLETE
                } else {
                    Telephony.Sms.STATUS_FAILED
                }
            )
            context.contentResolver.update(uri, values, null, null)
        }
    }

    class MessageDeliveredReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            App.log("MessageDeliveredReceiver.onReceive", "Message ${intent.data} delivered")

            // If the uri, the extras, the "pdu" bytes or the "format" string is missing, the row
            // is left as it is.
            val uri = intent.data ?: return
            val bundle = intent.extras ?: return
            val pdu = (bundle.getByteArray("pdu") ?: return)
            val format = bundle.getString("format") ?: return

            // The createFromPdu overload that takes a format is used from API 23 (M). Older
            // releases only get the single-argument form.
            val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                android.telephony.SmsMessage.createFromPdu(pdu, format)
            } else {
                android.telephony.SmsMessage.createFromPdu(pdu)
            }

            // Only a status report PDU changes the row. Any other PDU leaves STATUS untouched.
            if (message.isStatusReportMessage) {
                val values = ContentValues(1)
                values.put(Telephony.Sms.STATUS, 2048)
                context.contentResolver.update(uri, values, null, null)
            }
        }
    }


    val context: Context
    /**
     * This row is shared and changed by the send paths. sendSmsOrQueue writes the resolved
     * subscriptionId back into it, and process resets id to 0 before resending through Telegram.
     */
    val message: MessageRow

    constructor(context: Context, message: MessageRow) {
        this.context = context
        this.message = message
    }

    /**
     * The delay, in milliseconds from now, ends up as the send time in MessageRow.date, which
     * sendSmsOrQueue compares with the current time. The default 0 sends at once.
     */
    @JvmOverloads
    constructor(
        context: Context,
        threadId: Long,
        number: String,
        text: String,
        subId: Int,
        delay: Long = 0
    ) : this(
        context,
        MessageRow(
            id = 0L,
            threadId = threadId,
            address = number,
            body = text,
            date = System.currentTimeMillis() + delay,
            subscriptionId = subId
        )
    )


    /**
     * The uri must name a row that already exists, because both the receivers and the failure
     * branch update it. Status 0 here only means SmsManager accepted the parts without throwing.
     * The real outcome arrives later in MessageSentReceiver.
     */
    fun sendSms(message: MessageRow, uri: Uri, callback: ((status: Int, uri: Uri?) -> Unit)?) {
        val smsManager = SmsManager.getDefault()

        val messageBody = message.body
        // divideMessage splits the body into segments that each fit one SMS. For example, a body
        // needing three segments gives three parts, and the loop below adds three sent intents.
        val parts = smsManager.divideMessage(messageBody)

        // An empty split reports 4 with a null uri and leaves the row's status as it was.
        if (parts == null || parts.isEmpty()) {
            callback?.invoke(4, null)
            return
        }

        // The sent list has one entry per part. The delivery list has either one entry per part or
        // none at all.
        val smsSentIntents = ArrayList<PendingIntent>()
        val deliveryIntents = ArrayList<PendingIntent>()

        for (i in parts.indices) {
            smsSentIntents.add(
                PendingIntent.getBroadcast(
                    context,
                    1,
                    Intent(context, MessageSentReceiver::class.java)
                        .setData(uri),
                    App.PENDINGINTENT_FLAG_IMMUTABLE
                )
            )

            // The "deliveryReport" preference defaults to true. When it is off, deliveryIntents
            // stays empty.
            if (App.get(context).preferences.prefs.getBoolean("deliveryReport", true)) {
                deliveryIntents.add(
                    PendingIntent.getBroadcast(
                        context,
                        1,
                        Intent(context, MessageDeliveredReceiver::class.java)
                            .setData(uri),
                        App.PENDINGINTENT_FLAG_IMMUTABLE
                    )
                )
            }
        }

        val subId = message.subscriptionId
        // A subId of 0 or INVALID, or an API below 22, falls back to the default SmsManager.
        // sendSmsOrQueue sets message.subscriptionId to the subId it resolved.
        val sm = if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID || subId == 0 ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1
        ) {
            SmsManager.getDefault()
        } else {
            SmsManager.getSmsManagerForSubscriptionId(subId)
        }

        try {
            sm.sendMultipartTextMessage(
                message.address ?: "",
                null,
                parts,
                smsSentIntents,
                deliveryIntents
            )

            // Both counters below are read with a default of 0 and raised by one, and only after
            // the send call returned normally.
            App.logEvent(context, App.MessageEvent.MessageSent, "transport", "SMS", "type", "text/plain")
            App.get(context).preferences.run {
                prefs.edit().putInt("statsSent", prefs.getInt("statsSent", 0) + 1).apply()
            }
            App.get(context).preferences.run {
                prefs.edit().putInt("statsSent_v314", prefs.getInt("statsSent_v314", 0) + 1).apply()
            }

            // This broadcast stays inside the app and carries the message body as EXTRA_TEXT.
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(
                    Intent("com.soltetix.messenger.ACTION_SMS_SENT")
                        .putExtra(Intent.EXTRA_TEXT, message.body)
                )
        } catch (e: Exception) {
            // A send that throws marks the row failed and reports 3.
            App.logError("SendMessageTask.sendSms", e)
            val values = ContentValues(1)
            values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_FAILED)
            context.contentResolver.update(uri, values, null, null)
            callback?.invoke(3, uri)
            return
        }

        // parseId reads the row id from the last path segment of the uri, so ".../42" gives 42.
        App.get(context).secretChat.scheduleMessageDelete(message.threadId, ContentUris.parseId(uri))

        callback?.invoke(0, uri)
    }


    /**
     * The steps run in a fixed order: the canSendSms check, then picking the subscription, then
     * the row, then sending now or queueing.
     */
    fun sendSmsOrQueue(callback: ((status: Int, uri: Uri?) -> Unit)?) {
        if (!App.get(context).canSendSms()) {
            callback?.invoke(1, null)
            return
        }

        // The subscription comes from the message if it is set, otherwise from the preferred
        // default, otherwise from the first entry in subscriptions(). For example, with message
        // -1, default -1 and subscriptions with ids 3 and 5, the result is 3. Below API 22 it can
        // stay INVALID, and sendSms then uses the default SmsManager.
        var subId = message.subscriptionId

        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            subId = App.get(context).preferences.defaultSubId()
        }

        val subs = App.get(context).subscriptions()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            if (subs.isEmpty()) {
                callback?.invoke(2, null)
                return
            }

            subId = (subs.first() as SubscriptionInfo).subscriptionId
        }

        // A date equal to the current time counts as due and is sent now.
        val send = message.date <= System.currentTimeMillis()

        // A row that already exists is reused without rewriting its type or status. A new row is
        // inserted under the thread, as type SENT or QUEUED. For an immediate send its DATE is the
        // current time rather than message.date.
        val pendingUri = if (message.id != 0L) {
            message.uri()
        } else {
            val values = ContentValues(10)
            values.put(
                Telephony.Sms.TYPE,
                if (send) Telephony.Sms.MESSAGE_TYPE_SENT else Telephony.Sms.MESSAGE_TYPE_QUEUED
            )
            values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_PENDING)
            values.put(Telephony.Sms.ADDRESS, message.address)
            values.put(Telephony.Sms.DATE, if (send) System.currentTimeMillis() else message.date)
            values.put(Telephony.Sms.BODY, message.body)
            // Transport type 0 matches the SMS branch in process, and the queued Telegram rows
            // below use 4.
            values.put("transport_type", 0)
            values.put(Telephony.Sms.SUBSCRIPTION_ID, subId)
            context.contentResolver.insert(
                ContentUris.withAppendedId(Provider.THREADS_URI, message.threadId),
                values
            )
        }

        if (!send) {
            // Scheduled for later: the service sends it when due
            context.startService(Intent(context, DelayedSendService::class.java))
            callback?.invoke(0, pendingUri)
        } else {
            // Writing the subscription back lets sendSms choose the SmsManager for it instead of
            // the default one.
            message.subscriptionId = subId
            sendSms(message, pendingUri!!, callback)
        }
    }


    /**
     * Telegram is used only when several conditions all hold: Telegram is logged in and ready,
     * subscriptionId is exactly -1, and the peer exists with a non-zero, authorized userId. Every
     * other case goes to sendSmsOrQueue with the same callback, so choosing a specific SIM always
     * means SMS.
     */
    fun sendTelegram(callback: ((status: Int, uri: Uri?) -> Unit)?) {
        val address = message.address
        val body = message.body

        // A null address or an empty body reports 4 before any row is written.
        if (address == null || body.isNullOrEmpty()) {
            callback?.invoke(4, null)
        } else {
            // Sending to a blocked address unblocks it and notifies the conversation list so it
            // redraws.
            if (App.get(context).preferences.isBlocked(address)) {
                App.get(context).preferences.setBlocked(address, false)
                context.contentResolver.notifyChange(Provider.CONVERSATIONS_URI, null)
            }

            if (!App.get(context).telegram().isLoggedIn() || !App.get(context).isTelegramReady() || message.subscriptionId != -1) {
                sendSmsOrQueue(callback)
            } else {
                val peer = App.get(context).telegram().getUser(message.threadId)

                if (peer == null || peer.userId == 0L || !App.get(context).telegram().isAuthorized(peer.userId)) {
                    sendSmsOrQueue(callback)
                } else if (message.date > System.currentTimeMillis()) {
                    /* Queue the message for later */

                    val values = ContentValues(10)
                    // A queued Telegram row gets transport_type 4 and no SUBSCRIPTION_ID. It is
                    // inserted the same way sendSmsOrQueue inserts SMS rows.
                    values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_QUEUED)
                    values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_PENDING)
                    values.put(Telephony.Sms.ADDRESS, message.address)
                    values.put(Telephony.Sms.DATE, message.date)
                    values.put(Telephony.Sms.BODY, message.body)
                    values.put("transport_type", 4)

                    val uri = context.contentResolver.insert(
                        ContentUris.withAppendedId(Provider.THREADS_URI, message.threadId),
                        values
                    )
                    // The row id comes from the uri's last segment, and is 0 when the insert
                    // returned no uri.
                    val id = if (uri != null && uri.lastPathSegment != null) {
                        uri.lastPathSegment!!.toLong()
                    } else {
                        0L
                    }

                    // The first part's data is stored as telegram<id>.mms in filesDir, for example
                    // telegram57.mms for row 57. A first part without data writes an empty file.
                    // Nothing is written when there are no parts or no row.
                    if (!message.parts.isNullOrEmpty() && id != 0L) {
                        val file = File(context.filesDir, "telegram$id.mms")
                        val data = message.parts?.firstOrNull()?.data ?: byteArrayOf()
                        file.writeBytes(data)
                    }

                    // Both the conversation list and this thread are notified so that the queued
                    // row shows up.
                    context.contentResolver.notifyChange(Provider.CONVERSATIONS_URI, null)
                    context.contentResolver.notifyChange(ContentUris.withAppendedId(Provider.THREADS_URI, message.threadId), null)

                    context.startService(Intent(context, DelayedSendService::class.java))

                    callback?.invoke(0, uri)
                } else {
                    // A non-null result counts as sent: the counters are raised, the row id is
                    // scheduled with secretChat, and status 0 is reported with the returned uri.
                    App.get(context).telegram().sendMessage(peer.userId, address, message.threadId, body, null, null) { result, uri ->
                        if (result != null) {
                            App.get(context).preferences.run {
                                prefs.edit().putInt("statsSent", prefs.getInt("statsSent", 0) + 1).apply()
                            }
                            App.get(context).preferences.run {
                                prefs.edit().putInt("statsSent_v314", prefs.getInt("statsSent_v314", 0) + 1).apply()
                            }

                            App.get(context).secretChat.scheduleMessageDelete(message.threadId, ContentUris.parseId(uri!!))

                            callback?.invoke(0, uri)
                        } else {
                            // Telegram failed, fall back to SMS
                            sendSmsOrQueue(callback)
                        }
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun process(task: SendMessageTask) {
            val message = task.message
            if (message.id != 0L) {
                // Resend by transport: 0 is SMS, 4 is Telegram
                when (message.type) {
                    0 -> {
                        // Resetting DATE and STATUS marks the SMS row as pending again before it
                        // is resent. No callback is passed, so the result is seen only through the
                        // row.
                        val values = ContentValues(2)
                        values.put(Telephony.Sms.DATE, System.currentTimeMillis())
                        values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_PENDING)
                        task.context.contentResolver.update(task.message.uri(), values, null, null)

                        task.sendSms(task.message, task.message.uri(), null)
                    }
                    1 -> {
                        // Type 1 rows are handed to DefaultSmsHandler only from API 21. On older
                        // releases nothing happens.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            message.prepareSend(task.context, false)
                            DefaultSmsHandler.handle(task.context, task.message)
                        }
                    }
                    4 -> {
                        task.message.prepareSend(task.context, false)

                        // The old local row is replaced by the one the send writes, as in
                        // DelayedSendService. If Telegram is logged out or the address is null,
                        // nothing is sent again and the row stays.
                        val telegram = App.get(task.context).telegram()
                        if (telegram.isLoggedIn() && task.message.address != null) {
                            task.context.contentResolver.delete(task.message.uri(), null, null)
                            // With id 0, any fallback to sendSmsOrQueue inserts a fresh row
                            // instead of reusing the uri that was just deleted.
                            task.message.id = 0
                            // sendTelegram runs inside the callback given to deleteRemote, not
                            // right after deleteRemote returns.
                            telegram.deleteRemote(task.message.address!!, task.message.address!!) {
                                task.sendTelegram(null)
                            }
                        }
                    }
                }
            }
        }
    }
}
