/*
 * Finds messages matching transport_type 4, type 2 and status 32, 64 or 0, and re-sends each one
 * that is at least an hour old as SMS, or as MMS on Lollipop and later, after deleting its row.
 * onStartCommand puts the service in the foreground before IntentService queues the intent, and
 * onHandleIntent leaves the foreground when its scan ends. Rows are read oldest first; the first
 * row under an hour old ends the scan and sets an alarm that restarts the service when that row
 * turns an hour old.
 */
package com.soltetix.messenger.telegram;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import com.soltetix.messaging.R;
import com.soltetix.messenger.App;
import com.soltetix.messenger.chat.SendSmsTask;
import com.soltetix.messenger.db.MmsHelper;
import com.soltetix.messenger.db.Provider;

import java.util.Date;

import model.MessageRow;

public final class FallbackSendService extends IntentService {
    public FallbackSendService() {
        super("FallbackSendService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "persistent");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(getString(R.string.chat_attach_schedule));
        builder.setContentText(getString(R.string.chat_message_statusPending));
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        // A service started through getForegroundService, as the alarm below does on O and later,
        // must call startForeground soon after it starts.
        startForeground(4, builder.build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Sorted by ascending date so the loop can stop at the first row under an hour old, since
        // every later row is newer.
        Cursor cursor = getContentResolver().query(Provider.MESSAGES_URI, null, "transport_type=4 AND type=2 AND (status=32 OR status=64 OR status=0)", null, "date");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    MessageRow message = new MessageRow(cursor);
                    // Messages still pending after an hour are re-sent as SMS or MMS
                    if (System.currentTimeMillis() - message.date >= DateUtils.HOUR_IN_MILLIS) {
                        message.prepareSend(this, false);
                        getContentResolver().delete(ContentUris.withAppendedId(Provider.MESSAGES_URI, message.id), null, null);
                        App.get(this).onMessagesChanged();
                        // Without recipients the message goes out as SMS to its address, with a
                        // null address or body passed as an empty string.
                        if (message.recipients == null || message.recipients.isEmpty()) {
                            App.log("FallbackSendService.onHandleIntent", "Falling back to SMS for message " + message.address + ": " + message.body);
                            // doInBackground is called directly, so the send runs synchronously on
                            // the IntentService worker thread.
                            new SendSmsTask(this, message.threadId, message.address == null ? "" : message.address, message.body == null ? "" : message.body, message.subscriptionId, 0L).doInBackground();
                        } else {
                            // The MMS fallback runs only on Lollipop and later.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                App.log("FallbackSendService.onHandleIntent", "Falling back to MMS for message to " + message.address + " (" + message.recipients.get(0).address + ")");
                                MmsHelper.saveMessage(this, message, null);
                                MmsHelper.sendMms(this, message);
                            }
                        }
                    } else {
                        // For example, a message dated 10:20 sets the next check for 11:20, the
                        // moment it reaches the one-hour mark.
                        long nextCheckAt = message.date + DateUtils.HOUR_IN_MILLIS;
                        Intent serviceIntent = new Intent(this, FallbackSendService.class);
                        PendingIntent pendingIntent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Request code 1 with FLAG_UPDATE_CURRENT yields the same
                            // PendingIntent on every run.
                            pendingIntent = PendingIntent.getForegroundService(this, 1, serviceIntent, App.PENDINGINTENT_FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            pendingIntent = PendingIntent.getService(this, 1, serviceIntent, App.PENDINGINTENT_FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        App.get(this).setAlarm(nextCheckAt, pendingIntent);
                        App.log("FallbackSendService.onHandleIntent", "Scheduling next check at " + new Date(nextCheckAt));
                        // Later rows are newer still, so the scheduled alarm will cover them.
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Runs even when the query returns null; IntentService stops itself once onHandleIntent
        // returns.
        stopForeground(true);
    }
}
