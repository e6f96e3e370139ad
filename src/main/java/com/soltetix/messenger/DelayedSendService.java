/*
 * Sends scheduled messages once their time has come, running on the IntentService worker thread.
 * onStartCommand runs first and puts the service in the foreground with a low-priority
 * notification; the queued intent then reaches onHandleIntent. That method walks the type 6 rows
 * in date order and sends each due one through the SMS, MMS or Telegram path, chosen by the parsed
 * row's type. At the first row not yet due it sets an alarm that restarts this service at that
 * row's date and stops reading. It then leaves the foreground.
 */
package com.soltetix.messenger;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.soltetix.messaging.R;
import com.soltetix.messenger.chat.SendMessageTask;
import com.soltetix.messenger.chat.SendSmsTask;
import com.soltetix.messenger.db.MmsHelper;
import com.soltetix.messenger.db.Provider;

import androidx.core.app.NotificationCompat;

import java.util.Date;

import model.MessageRow;

public final
class DelayedSendService extends IntentService {

    public
    DelayedSendService() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("DelayedSendService");
    }

    @Override
    public
    void onHandleIntent(final Intent intent) {
        final ContentResolver cr = getContentResolver();
        // type 6 rows are messages waiting for their scheduled send time, oldest first
        final Cursor cursor =
                cr.query(Provider.MESSAGES_URI, null, "type=?", new String[]{"6"}, "date");
        // If the query returns null, nothing is sent and no alarm is set, but the foreground state
        // is still removed below.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final MessageRow message = new MessageRow(cursor);
                    // Example: a row dated one second ago is sent now, and a row dated one minute
                    // ahead takes the else branch.
                    if (message.date <= System.currentTimeMillis()) {
                        App.log("DelayedSendService.onHandleIntent", "Sending delayed message to " + message.address);
                        // A value other than 0, 1 or 4 matches no case, so that row is left in
                        // place.
                        switch (message.type) {
                            case 0: // SMS
                                // The waiting row is deleted first because SendSmsTask, with
                                // messageId still 0, inserts its own row for the send.
                                cr.delete(ContentUris.withAppendedId(Provider.MESSAGES_URI, message.id), null,
                                          null);
                                // doInBackground is called directly, so the send runs on this
                                // worker thread. Passing sendTime 0 makes the task treat the
                                // message as due at once.
                                new SendSmsTask(this, message.threadId,
                                                message.address != null ? message.address : "",
                                                message.body != null ? message.body : "",
                                                message.subscriptionId, 0L).doInBackground();
                                break;
                            case 1: // MMS
                                // On releases before Lollipop nothing is done, and the MMS row
                                // stays in the table.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    message.prepareSend(this, false);
                                    MmsHelper.sendMms(this, message);
                                }
                                break;
                            case 4: // Telegram: the waiting row is replaced by the one the send writes
                                cr.delete(ContentUris.withAppendedId(Provider.MESSAGES_URI, message.id), null, null);
                                message.id = 0;
                                new SendMessageTask(this, message).sendTelegram(null);
                                break;
                        }
                    } else {
                        // first message that is not due yet: wake up again at its send time
                        App.log("DelayedSendService.onHandleIntent", "Scheduling next delayed send at " + new Date(message.date));
                        final PendingIntent pendingIntent;
                        // From Android O on, the alarm must start the service as a foreground
                        // service, which matches the startForeground call in onStartCommand.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            pendingIntent = PendingIntent
                                    .getForegroundService(this, 1, new Intent(this, DelayedSendService.class),
                                                          App.PENDINGINTENT_FLAG_IMMUTABLE |
                                                                  PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            pendingIntent = PendingIntent
                                    .getService(this, 1, new Intent(this, DelayedSendService.class),
                                                App.PENDINGINTENT_FLAG_IMMUTABLE |
                                                        PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                        // Request code 1 with the same intent always resolves to the same
                        // PendingIntent, updated in place by FLAG_UPDATE_CURRENT.
                        App.get(this).setAlarm(message.date, pendingIntent);
                        // Rows are sorted by date, so every later row is also not due yet and
                        // needs no check.
                        break;
                    }
                }
            } finally {
                // The cursor is closed even if one of the sends throws.
                cursor.close();
            }
        }
        // Removes the notification posted in onStartCommand once every row has been handled.
        stopForeground(true);
    }

    @Override
    public
    int onStartCommand(final Intent intent, final int flags, final int startId) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "persistent");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(getString(R.string.chat_attach_schedule));
        builder.setContentText(getString(R.string.chat_message_statusPending));
        // low priority
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        // startForeground must run before the intent is handed to the worker thread. The
        // notification id is 4.
        startForeground(4, builder.build());
        // The superclass call queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
