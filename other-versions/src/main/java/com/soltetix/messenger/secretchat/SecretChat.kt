/*
 * Deletes messages in secret chats after a delay. The feature works only when both secret-chat
 * drawables exist. Without them, prefs and pendingDeletes are null and no chat counts as secret.
 * startMessageDeleteCountdown sets an alarm carrying the message and chat ids, records the
 * deadline in memory and notifies the chat URI. When the alarm fires, DeleteMessageReceiver
 * deletes the message for everyone if the chat is still secret.
 */
package com.soltetix.messenger.secretchat

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent

import com.soltetix.messenger.App
import com.soltetix.messenger.db.Provider

import secret.PendingDelete

class SecretChat(val context: Context) {
    val inactiveIconRes = context.resources.getIdentifier("ic_secretchat_inactive", "drawable", context.packageName)
    val activeIconRes = context.resources.getIdentifier("ic_secretchat_active", "drawable", context.packageName)
    val hasIcons = inactiveIconRes != 0 && activeIconRes != 0
    val prefs = if (hasIcons) context.getSharedPreferences("secretChat", 0) else null
    val pendingDeletes = if (hasIcons) LinkedHashMap<Long, PendingDelete>() else null

    /**
     * The key is "chatSecret" followed by the id, so chat 42 reads "chatSecret42". A missing key
     * or missing prefs gives false.
     */
    fun isSecret(chatId: Long) = prefs?.getBoolean("chatSecret" + chatId, false) ?: false

    fun startMessageDeleteCountdown(chatId: Long, messageId: Long) {
        if (!isSecret(chatId)) {
            return
        }
        App.log("SecretChat.startMessageDeleteCountdown", "Scheduling message $messageId delete in ${prefs?.getInt("secretChat_deleteInSeconds", 30) ?: 30}s")
        // The delay comes from secretChat_deleteInSeconds, which defaults to 30, so fireAt is now
        // plus 30000 ms. The multiply is done in Long.
        val fireAt = System.currentTimeMillis() + (prefs?.getInt("secretChat_deleteInSeconds", 30) ?: 30) * 1000L
        // The request code folds the 64-bit id into an Int by XORing its high and low halves, so
        // id 5 gives 5. FLAG_UPDATE_CURRENT refreshes the extras when a code is reused.
        App.get(context).setAlarm(fireAt, PendingIntent.getBroadcast(context, messageId.xor(messageId ushr 32).toInt(), Intent(context, DeleteMessageReceiver::class.java).putExtra("id", messageId).putExtra("chatId", chatId), App.PENDINGINTENT_FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        pendingDeletes?.put(messageId, PendingDelete().apply {
            this.chatId = chatId
            deleteAt = fireAt
        })

        // update UI
        context.contentResolver.notifyChange(ContentUris.withAppendedId(Provider.URI_CHATS, chatId), null)
    }

    class DeleteMessageReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val messageId = intent.getLongExtra("id", 0)
            // Without a recorded entry (a new process), the alarm's chat id is checked instead.
            val info = App.get(context).secretChat().pendingDeletes?.remove(messageId)
            // Secrecy is checked again when the alarm fires, so a chat made non-secret in the
            // meantime keeps the message.
            if (App.get(context).secretChat().isSecret(info?.chatId ?: intent.getLongExtra("chatId", 0L))) {
                context.contentResolver.delete(ContentUris.withAppendedId(Provider.URI_MESSAGES, messageId).buildUpon().appendQueryParameter("deleteForEveryone", "true").build(), null, null)
            }
        }
    }
}
