/*
 * Marks chats as secret and deletes their messages a set number of seconds after scheduling, using
 * alarms that fire DeleteMessageReceiver. The constructor looks up two drawables; if either is
 * missing, prefs and the map stay null and every query falls back to its default (not secret, 30
 * seconds). scheduleMessageDelete sets the alarm, records the pending delete and notifies the
 * conversation's observers. The receiver drops that record and deletes the message through the
 * provider only if the chat is still secret when the alarm fires.
 */
package com.soltetix.messenger.secretchat;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.soltetix.messenger.App;
import com.soltetix.messenger.db.Provider;

import java.util.LinkedHashMap;
import java.util.Map;

import model.ScheduledDelete;

/**
 * Per-chat secret flags and the delete delay live in the "secretChat" preferences; pending deletes
 * are tracked in memory, and each alarm carries its chat id too.
 */
public final class SecretChat {
    public final int activeIconId;
    public final Context context;
    public final boolean enabled;
    public final int inactiveIconId;
    public final SharedPreferences prefs;
    /**
     * Keyed by message id and null when disabled; the receiver removes the entry for its message
     * id from the instance App returns.
     */
    public final Map<Long, ScheduledDelete> scheduledDeletes;

    public SecretChat(Context context) {
        this.context = context;
        // getIdentifier returns 0 when no drawable of that name exists, which the enabled check
        // below relies on.
        this.inactiveIconId = context.getResources().getIdentifier("ic_secretchat_inactive", "drawable", this.context.getPackageName());
        this.activeIconId = this.context.getResources().getIdentifier("ic_secretchat_active", "drawable", this.context.getPackageName());
        // Secret chat is only available when both icons are bundled
        this.enabled = this.inactiveIconId != 0 && this.activeIconId != 0;
        this.prefs = this.enabled ? this.context.getSharedPreferences("secretChat", Context.MODE_PRIVATE) : null;
        this.scheduledDeletes = this.enabled ? new LinkedHashMap<>() : null;
    }

    /**
     * Returns 30 both when disabled and when no delay has been stored.
     */
    public final int getDeleteInSeconds() {
        SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences != null) {
            return sharedPreferences.getInt("secretChat_deleteInSeconds", 30);
        }
        return 30;
    }

    public final boolean isSecretChat(long chatId) {
        SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences != null) {
            // The key is the prefix followed by the chat id, so chat 42 reads "chatSecret42"; a
            // missing key counts as not secret.
            return sharedPreferences.getBoolean("chatSecret" + chatId, false);
        }
        return false;
    }

    public final void scheduleMessageDelete(long chatId, long messageId) {
        if (!isSecretChat(chatId)) {
            return;
        }
        App.log("SecretChat.scheduleMessageDelete", "Scheduling message " + messageId + " delete in " + getDeleteInSeconds() + "s");
        // The delay is multiplied as a long; with the default of 30 the alarm is set for now plus
        // 30000 ms.
        long deleteAt = System.currentTimeMillis() + getDeleteInSeconds() * 1000L;
        // Request code derived from the message id's hash
        int requestCode = (int) (messageId ^ (messageId >>> 32));
        // Both ids travel in the intent so the receiver can work without the in-memory record.
        Intent intent = new Intent(this.context, DeleteMessageReceiver.class).putExtra("id", messageId).putExtra("chatId", chatId);
        // With FLAG_UPDATE_CURRENT, scheduling the same message again reuses the matching
        // PendingIntent and replaces its extras.
        App.get(this.context).setAlarm(deleteAt, PendingIntent.getBroadcast(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | App.PENDINGINTENT_FLAG_IMMUTABLE));
        Map<Long, ScheduledDelete> map = this.scheduledDeletes;
        if (map != null) {
            ScheduledDelete scheduledDelete = new ScheduledDelete();
            scheduledDelete.chatId = chatId;
            scheduledDelete.deleteAt = deleteAt;
            // A later schedule for the same message replaces its entry with the new deadline.
            map.put(Long.valueOf(messageId), scheduledDelete);
        }
        // Observers registered on this conversation's Uri are told of the change.
        this.context.getContentResolver().notifyChange(ContentUris.withAppendedId(Provider.CONVERSATIONS_URI, chatId), null);
    }

    public static final class DeleteMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ScheduledDelete scheduledDelete = null;
            Map<Long, ScheduledDelete> map = App.get(context).getSecretChat().scheduledDeletes;
            if (map != null) {
                // The entry is removed before the secret check, so it is dropped even when the
                // delete is skipped; a missing id extra reads as 0.
                scheduledDelete = map.remove(intent.getLongExtra("id", 0));
            }
            // With no recorded entry (a new process) the chat id comes from the alarm's intent, so
            // the message is deleted only if its chat is still secret.
            if (!App.get(context).getSecretChat().isSecretChat(scheduledDelete != null ? scheduledDelete.chatId : intent.getLongExtra("chatId", 0))) {
                return;
            }
            ContentResolver contentResolver = context.getContentResolver();
            // The delete is sent to the message's own Uri with Provider.PARAM_DELETE set to
            // "true".
            Uri build = ContentUris.withAppendedId(Provider.MESSAGES_URI, intent.getLongExtra("id", 0)).buildUpon().appendQueryParameter(Provider.PARAM_DELETE, "true").build();
            contentResolver.delete(build, null, null);
        }
    }
}
