package com.soltetix.messenger.telegram;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.soltetix.messaging.R;
import com.soltetix.messenger.App;
import com.soltetix.messenger.chat.SendSmsTask;
import com.soltetix.messenger.db.MmsHelper;
import com.soltetix.messenger.db.Provider;

import java.util.Collection;
import java.util.Date;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import model.MessageRow;

/**
 * Re-sends pending messages older than an hour as SMS or MMS, then schedules the next check for
 * the oldest one still younger.
 */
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
        builder.setPriority(-1);
        // Runs before super so the service is in the foreground, as required when started through
        // getForegroundService.
        startForeground(4, builder.build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        MessageRow chatRowCursor;
        // Rows come oldest first, which lets the loop stop at the first message under an hour old.
        Cursor query = getContentResolver().query(Provider.MESSAGES_URI, null, "transport_type=4 AND type=2 AND (status=32 OR status=64 OR status=0)", null, "date");
        if (query != null) {
            try {
                while (query.moveToNext()) {
                    chatRowCursor = new MessageRow(query);
                    // Messages still pending after an hour are re-sent as SMS or MMS
                    if (System.currentTimeMillis() - chatRowCursor.date >= 3600000) {
                        // Deleting the pending row before sending keeps it from being picked up
                        // and re-sent on a later pass.
                        chatRowCursor.prepareSend(this, false);
                        getContentResolver().delete(ContentUris.withAppendedId(Provider.MESSAGES_URI, chatRowCursor.id), null, null);
                        App.Companion.get(this).onMessagesChanged();
                        Collection collection = chatRowCursor.recipients;
                        // No recipient list means a single-address SMS; null address or body
                        // become empty strings.
                        if (collection == null || collection.isEmpty()) {
                            App.Companion companion = App.Companion;
                            companion.log("FallbackSendService.onHandleIntent", "Falling back to SMS for message " + chatRowCursor.address + ": " + chatRowCursor.body);
                            // 32 marks the sixth argument as defaulted
                            SendSmsTask sendSmsTask = new SendSmsTask(this, chatRowCursor.threadId, chatRowCursor.address == null ? "" : chatRowCursor.address, chatRowCursor.body == null ? "" : chatRowCursor.body, chatRowCursor.subscriptionId, 0L, 32);
                            sendSmsTask.doInBackground();
                        } else {
                            if (Build.VERSION.SDK_INT >= 21) {
                                String address = String.valueOf(chatRowCursor.address);
                                App.Companion companion = App.Companion;
                                companion.log("FallbackSendService.onHandleIntent", "Falling back to MMS for message to " + address + " (" + ((MessageRow.Recipient) chatRowCursor.recipients.get(0)).address + ")");
                                MmsHelper.Companion mmsHelper = MmsHelper.Companion;
                                mmsHelper.saveMessage(this, chatRowCursor, null);
                                mmsHelper.sendMms(this, chatRowCursor);
                            }
                        }
                    } else {
                        // A message dated 10:00 is next checked at 11:00, exactly when it crosses
                        // the one-hour threshold.
                        long nextCheckAt = chatRowCursor.date + 3600000;
                        PendingIntent pendingIntent;
                        // From API 26 a background start needs a foreground-service PendingIntent.
                        if (Build.VERSION.SDK_INT >= 26) {
                            Intent serviceIntent = new Intent(this, FallbackSendService.class);
                            App.Companion companion = App.Companion;
                            // The fixed request code 1 and identical intent make every reschedule
                            // reuse one PendingIntent.
                            pendingIntent = PendingIntent.getForegroundService(this, 1, serviceIntent, App.PENDINGINTENT_FLAG_IMMUTABLE | 134217728);
                        } else {
                            Intent serviceIntent = new Intent(this, FallbackSendService.class);
                            App.Companion companion = App.Companion;
                            pendingIntent = PendingIntent.getService(this, 1, serviceIntent, App.PENDINGINTENT_FLAG_IMMUTABLE | 134217728);
                        }
                        App.Companion companion = App.Companion;
                        App app = companion.get(this);
                        app.setAlarm(nextCheckAt, pendingIntent);
                        companion.log("FallbackSendService.onHandleIntent", Intrinsics.stringPlus("Scheduling next check at ", new Date(nextCheckAt)));
                        // Every later row is newer, so one alarm for this row covers them all.
                        break;
                    }
                }
            } catch (Throwable throwable) {
                try {
                    // Rethrows after the finally block closes the cursor with the failure
                    // attached.
                    throw throwable;
                } finally {
                    CloseableKt.closeFinally(query, throwable);
                }
            }
            CloseableKt.closeFinally(query, null);
        }
        // Drops the progress notification once the pass ends.
        stopForeground(true);
    }
}
