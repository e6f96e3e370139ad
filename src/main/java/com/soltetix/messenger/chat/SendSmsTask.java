/*
 * Stores an outgoing SMS in the app's provider and either sends it now or leaves it for
 * DelayedSendService. All of the work happens in doInBackground. DelayedSendService also calls
 * doInBackground directly on its own thread. A send time in the future stores a type 6 row and
 * starts that service. Otherwise the body is split into parts and sent through SmsManager, with
 * one sent PendingIntent per part and, if the preference is on, one delivery PendingIntent per
 * part. The nested receivers write the part results back to the row's status. After a send call
 * that does not throw, the method updates two sent counters and sends a local broadcast. In every
 * case where the row URI is known, it then updates the thread's date.
 */
package com.soltetix.messenger.chat;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.soltetix.messenger.App;
import com.soltetix.messenger.DelayedSendService;
import com.soltetix.messenger.db.Provider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlin.Unit;

import settings.AppPreferences;

public
class SendSmsTask extends AsyncTask<Unit, Unit, Uri> {

    /**
     * Held weakly so the task does not keep the caller alive. If the context has been collected,
     * the task cancels itself.
     */
    public final WeakReference<Context> contextRef;
    public final long                   sendTime;
    public final String                 body;
    public final int                    subscriptionId;
    public final String                 address;
    public final long                   threadId;
    /**
     * 0 means a new row is inserted. Any other value reuses that existing row, and nothing in this
     * class sets it.
     */
    public       long                   messageId;

    public
    SendSmsTask(final Context context, final long threadId, final String number, final String message, final int subscriptionId, final long sendTime) {
        super();
        this.threadId = threadId;
        this.address = number;
        this.body = message;
        this.subscriptionId = subscriptionId;
        this.sendTime = sendTime;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public
    Uri doInBackground(final Unit... params) {
        Context context = contextRef.get();
        Context appContext = context == null ? null : context.getApplicationContext();
        if (appContext == null) {
            cancel(false);
            return null;
        }
        // Example: DelayedSendService passes sendTime 0, which is never after now, so the message
        // is sent at once.
        boolean scheduled = this.sendTime > System.currentTimeMillis();
        Uri uri;
        if (this.messageId != 0) {
            uri = ContentUris.withAppendedId(Provider.MESSAGES_URI, this.messageId);
        } else {
            ContentValues values = new ContentValues(10);
            // type 6 waits for DelayedSendService, type 2 is sent now; status 32 is pending
            values.put("type", Integer.valueOf(scheduled ? 6 : 2));
            values.put("status", Integer.valueOf(32));
            values.put("address", this.address);
            values.put("date", Long.valueOf(scheduled ? this.sendTime : System.currentTimeMillis()));
            values.put("body", this.body);
            values.put("transport_type", Integer.valueOf(0));
            // -1 means no subscription is chosen, and sub_id is then left out of the row.
            if (this.subscriptionId != -1) {
                values.put("sub_id", Integer.valueOf(this.subscriptionId));
            }
            // The row is inserted under the thread's URI. The returned URI may be null, which
            // later steps check for.
            uri = appContext.getContentResolver().insert(ContentUris.withAppendedId(Provider.THREADS_URI, this.threadId), values);
        }
        if (scheduled) {
            // The service re-reads the type 6 rows and sets the alarm for the earliest one that is
            // not yet due.
            appContext.startService(new Intent(appContext, DelayedSendService.class));
            return uri;
        }
        ArrayList<String> parts = SmsManager.getDefault().divideMessage(this.body);
        // If there is nothing to send, the task is cancelled and the stored row keeps status 32.
        if (parts == null || parts.size() == 0) {
            cancel(false);
            return null;
        }
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            // All parts of one message share one PendingIntent, because the request code and the
            // data URI are the same for each part.
            sentIntents.add(PendingIntent.getBroadcast(appContext, 1, new Intent(appContext, MessageSentReceiver.class).setData(uri), App.PENDINGINTENT_FLAG_IMMUTABLE));
            // With delivery reports off the list stays empty, so no delivery callbacks come back.
            if (App.get(appContext).getPreferences().isDeliveryReportsEnabled()) {
                deliveryIntents.add(PendingIntent.getBroadcast(appContext, 1, new Intent(appContext, MessageDeliveredReceiver.class).setData(uri), App.PENDINGINTENT_FLAG_IMMUTABLE));
            }
        }
        // -1 and 0 both use the default manager. getSmsManagerForSubscriptionId needs API 22, so
        // older releases also use the default.
        SmsManager smsManager = (this.subscriptionId == -1 || this.subscriptionId == 0 || Build
                .VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) ? SmsManager
                .getDefault() :
                SmsManager
                        .getSmsManagerForSubscriptionId(this.subscriptionId);
        // Statistics and the sent broadcast happen only if the send call does not throw. On an
        // exception the row gets status 64.
        try {
            smsManager.sendMultipartTextMessage(this.address, null, parts, sentIntents, deliveryIntents);
            App.logEvent(appContext, App.MessageEvent.SmsSent);
            AppPreferences preferences = App.get(appContext).getPreferences();
            // Two separate counters, "statsSent" and "statsSent_v314", are each raised by one.
            int sentCount = preferences.prefs.getInt("statsSent", 0) + 1;
            preferences.prefs.edit().putInt("statsSent", sentCount).apply();
            AppPreferences preferencesV314 = App.get(appContext).getPreferences();
            int sentCountV314 = preferencesV314.getStatsSentV314() + 1;
            preferencesV314.prefs.edit().putInt("statsSent_v314", sentCountV314).apply();
            LocalBroadcastManager.getInstance(appContext)
                    .sendBroadcast(new Intent("com.soltetix.messenger.ACTION_SMS_SENT").putExtra("android.intent.extra.TEXT", this.body));
        } catch (Exception e) {
            App.logError("SendSmsTask.doInBackground", e);
            // The URI is null if the insert failed, and then there is no row to mark.
            if (uri != null) {
                ContentValues failed = new ContentValues(1);
                failed.put("status", Integer.valueOf(64));
                appContext.getContentResolver().update(uri, failed, null, null);
            }
        }
        if (uri != null) {
            // The last path segment is parsed as the message id, for example ".../57" gives 57. A
            // non-numeric segment would throw a NumberFormatException.
            String lastPathSegment = uri.getLastPathSegment();
            if (lastPathSegment != null) {
                App.get(appContext).getDatabase().updateDate(this.threadId, Long.parseLong(lastPathSegment));
            }
        }
        // Null only when the insert failed or the task cancelled early.
        return uri;
    }

    /** Marks the message as sent (status 0) or failed (status 64). */
    public static final
    class MessageSentReceiver extends BroadcastReceiver {
        @Override
        public
        void onReceive(final Context context, final Intent intent) {
            Uri data = intent.getData();
            if (data == null) {
                return;
            }
            ContentValues values = new ContentValues(1);
            // -1 is Activity.RESULT_OK and gives status 0. Any other result code gives 64. With
            // several parts, each callback overwrites the status.
            values.put("status", Integer.valueOf(getResultCode() == -1 ? 0 : 64));
            context.getContentResolver().update(data, values, null, null);
        }
    }

    /** Marks the message as delivered (status 2048) when a status report arrives. */
    public static final
    class MessageDeliveredReceiver extends BroadcastReceiver {
        @Override
        public
        void onReceive(final Context context, final Intent intent) {
            Uri data = intent.getData();
            if (data == null) {
                return;
            }
            Bundle extras = intent.getExtras();
            // The receiver needs both the "pdu" and "format" extras. It returns quietly if either
            // is missing.
            byte[] pdu = extras == null ? null : extras.getByteArray("pdu");
            if (pdu == null) {
                return;
            }
            Bundle extras2 = intent.getExtras();
            String format = extras2 == null ? null : extras2.getString("format");
            if (format == null) {
                return;
            }
            // The format-aware parser is used from API 23. The status only becomes 2048 if the PDU
            // really is a status report.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? SmsMessage.createFromPdu(pdu, format) : SmsMessage.createFromPdu(pdu))
                    .isStatusReportMessage()) {
                ContentValues values = new ContentValues(1);
                values.put("status", Integer.valueOf(2048));
                context.getContentResolver().update(data, values, null, null);
            }
        }
    }
}
