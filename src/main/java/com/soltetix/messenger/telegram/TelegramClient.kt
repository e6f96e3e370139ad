/*
 * Sends chat messages through TelegramServer and mirrors each one as a row under db/Provider's
 * threads. sendRequest registers the device and saves the returned account id, which isLoggedIn,
 * sendMessage and deleteRemote read back from the same preferences; deleteRemote also reads the
 * stored user list. sendRequest and deleteRemote post their callbacks to the main thread, while
 * sendMessage calls back directly on the calling thread.
 */
package com.soltetix.messenger.telegram

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.soltetix.messenger.App
import com.soltetix.messenger.db.Provider
import telegramserver.TelegramServer

/**
 * The app's Telegram client, over the Telegram server (a stand-in, stubs/telegramserver). Its own
 * account id and the known users (Telegram.User as JSON) are kept in the "telegram" preferences.
 */
class TelegramClient(private val context: Context) : Telegram() {
    private val prefs = context.getSharedPreferences("telegram", Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Parsed again from the stored JSON on every access; with nothing stored, the "[]" default
     * gives an empty list.
     */
    private val users: List<User>
        get() = Gson().fromJson(prefs.getString("users", "[]"), Array<User>::class.java).toList()

    private val ownId: Long
        get() = prefs.getLong("userId", 0)

    /**
     * An id of 0, the default when nothing is stored, counts as not logged in.
     */
    fun isLoggedIn() = ownId != 0L

    fun getUser(threadId: Long): User? = users.firstOrNull { it.threadId == threadId }

    override fun isAuthorized(userId: Long) = TelegramServer.isRegistered(userId)

    /** Registers this device with the request (the accepted terms); the callback gets the account id. */
    override fun sendRequest(request: Any?, callback: (Any?) -> Unit) {
        val userId = TelegramServer.register(request?.toString())
        // The id is saved before the callback is posted, so code in the callback already reads it
        // through ownId.
        prefs.edit().putLong("userId", userId).apply()
        main.post { callback(userId) }
    }

    /**
     * Stores the message as a Telegram row of the thread and hands it to the server for the user
     * [messageId]; the callback gets the server's message id and the row, or nulls when it failed.
     */
    override fun sendMessage(
        messageId: Long?, phoneNumber: String, threadId: Long, text: String,
        attachmentType: String?, attachment: ByteArray?, callback: (Any?, Uri?) -> Unit
    ) {
        val values = ContentValues()
        values.put("type", 2)
        values.put("status", 32)
        values.put("address", phoneNumber)
        values.put("date", System.currentTimeMillis())
        values.put("body", text)
        values.put("transport_type", 4)
        // The row goes under the thread's URI, threadId appended to Provider.THREADS_URI;
        // transport_type 4 is the value MessageRow reads as its Telegram type.
        val uri = context.contentResolver.insert(ContentUris.withAppendedId(Provider.THREADS_URI, threadId), values)
        // Without a login or a messageId nothing is sent and remoteId stays null, which takes the
        // failure path below.
        val remoteId = if (isLoggedIn() && messageId != null) TelegramServer.send(ownId, messageId, text) else null
        if (uri == null || remoteId == null) {
            // The row inserted above is removed again, so a failed send leaves no stored message
            // behind.
            uri?.let { context.contentResolver.delete(it, null, null) }
            callback(null, null)
            return
        }
        // A message the peer does not get within an hour goes out again as SMS or MMS
        context.startService(Intent(context, FallbackSendService::class.java))
        callback(remoteId, uri)
    }

    /** Removes this account's messages to [phoneNumber] from the server. */
    fun deleteRemote(phoneNumber: String, peer: String, callback: () -> Unit) {
        // Matches known users on either number; when none match nothing is deleted, but the
        // callback still runs.
        users.filter { it.phoneNumber == phoneNumber || it.phoneNumber == peer }
            .forEach { TelegramServer.delete(ownId, it.userId) }
        main.post { callback() }
    }

    override fun close() {}
}
