/*
 * Keeps a map from conversation thread id to a contact's number, display name and photo URI, read
 * from a JSON file in the cache directory when the object is built and written back to that file
 * by SaveTask. getContact serves from the map and, on a miss, fills the entry through
 * updateContact. updateContact takes the number from the existing entry or from lookupNumber,
 * which asks the threads provider, then the SMS/MMS conversation table and the MMS address rows.
 * It then gets the name and photo from the contacts PhoneLookup unless a NumberPattern matches.
 * ReloadTask re-resolves a batch of ids against a copy of the map in the background, swaps the
 * result into the shared map, stores a reload timestamp and sends the local ACTION_FINISHED
 * broadcast.
 */
package com.soltetix.messenger.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.provider.ContactsContract
import android.provider.Telephony
import android.content.ContentUris
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.soltetix.messenger.App
import com.soltetix.messenger.db.Provider
import model.MessageRow
import patterns.NumberPattern
import phone.PhoneNumberHelper
import settings.AppPreferences
import java.io.File
import java.io.InputStreamReader

/**
 * The given context is kept as is and used for the cache file, content queries, preferences and
 * local broadcasts.
 */
class ConversationContactCache(context: Context, val preferences: AppPreferences) {
    /**
     * The SerializedName keys are what the cache file holds, so changing them stops stored entries
     * from mapping onto these fields.
     */
    data class Contact(
        @SerializedName("num") var number: String = "",
        @SerializedName("nm") var name: String = "",
        @SerializedName("ph") var photoUri: String? = null
    )

    /**
     * The subclass keeps the generic type at runtime, so Gson reads keys as Long and values as
     * Contact rather than as generic maps.
     */
    class ContactMapTypeToken : TypeToken<MutableMap<Long, Contact>>()

    val appContext: Context = context
    /**
     * The map is only ever refilled in place with clear and putAll, so every holder of this
     * reference sees reloads.
     */
    val contacts: MutableMap<Long, Contact>

    @Suppress("DEPRECATION")
    class SaveTask(val cache: ConversationContactCache) : AsyncTask<Map<Long, Contact>, Any, Any>() {
        override fun doInBackground(vararg params: Map<Long, Contact>) {
            saveCache(*params)
        }

        fun saveCache(vararg params: Map<Long, Contact>) {
            // outputStream truncates the file, so each save replaces the whole cache with
            // params[0]; calling with no argument would fail on that index.
            File(cache.appContext.cacheDir, CACHE_FILE_NAME).outputStream().use { stream ->
                stream.write(Gson().toJson(params[0]).toByteArray())
            }
        }
    }

    @Suppress("DEPRECATION")
    class ReloadTask(val cache: ConversationContactCache) : AsyncTask<Long, Map<Long, Contact>, Map<Long, Contact>>() {
        /**
         * Set once the early progress update has broadcast, so onPostExecute can skip a second
         * broadcast that would carry no change.
         */
        var broadcastSent: Boolean = false

        /**
         * Runs on the main thread, so replacing the shared map here does not race the copy that
         * doInBackground keeps editing.
         */
        override fun onProgressUpdate(vararg values: Map<Long, Contact>) {
            val contacts = if (values.isEmpty()) null else values[0]
            if (contacts != null) {
                cache.contacts.clear()
                cache.contacts.putAll(contacts)
            }
            LocalBroadcastManager.getInstance(cache.appContext)
                    .sendBroadcast(Intent(ACTION_FINISHED))
            broadcastSent = true
        }

        override fun doInBackground(vararg params: Long?): Map<Long, Contact>? {
            // A private copy keeps the background thread off the shared map; the copy is published
            // only through progress and the result.
            val contacts = HashMap(cache.contacts)
            var updateCount = 0
            var iteration = 0
            // Null ids are skipped but still count toward the progress threshold.
            params.forEach { id ->
                if (id != null && cache.updateContact(id, contacts)) {
                    updateCount++
                }
                // Fires only once, after the 20th id, so the list can refresh before a long reload
                // ends; later ids appear only with the final result. It publishes a copy, since
                // this thread goes on changing the map.
                if (++iteration == 20) {
                    publishProgress(HashMap(contacts))
                }
            }
            // The timestamp is written even when no entry changed, so it records that a reload was
            // attempted, not that data changed.
            val timestamp = System.currentTimeMillis()
            cache.preferences.prefs.edit()
                    .putLong(PREF_RELOADED_TIMESTAMP, timestamp)
                    .apply()

            // The file is written synchronously here because this already runs off the main
            // thread; a null return tells onPostExecute to keep the current map.
            if (updateCount > 0) {
                SaveTask(cache).saveCache(contacts)
                return contacts
            }
            return null
        }

        override fun onPostExecute(result: Map<Long, Contact>?) {
            if (result != null) {
                cache.contacts.clear()
                cache.contacts.putAll(result)
            }
            // ACTION_FINISHED goes out here unless the early progress update sent it already and
            // the reload changed no entry.
            if (!broadcastSent || result != null) {
                LocalBroadcastManager.getInstance(cache.appContext)
                        .sendBroadcast(Intent(ACTION_FINISHED))
            }
        }
    }

    /**
     * A missing file, an empty file (Gson yields null) and a parse error all end in an empty map;
     * only the parse error also resets the stored reload timestamp to 0.
     */
    init {
        val cacheFile = File(context.cacheDir, CACHE_FILE_NAME)
        contacts = (if (cacheFile.exists()) {
            cacheFile.inputStream().use { stream ->
                try {
                    Gson().fromJson<MutableMap<Long, Contact>?>(InputStreamReader(stream), ContactMapTypeToken().type)
                            .let { it ?: mutableMapOf() }
                } catch (ignored: Exception) {
                    preferences.prefs.edit()
                            .putLong(PREF_RELOADED_TIMESTAMP, 0)
                            .apply()
                    null
                }
            }
        } else {
            null
        }) ?: mutableMapOf()
    }

    /**
     * Id 0 never resolves. On a miss the entry is resolved and a toMap snapshot is saved in the
     * background, so later edits to the map cannot reach the write in progress.
     */
    fun getContact(id: Long): Contact? {
        if (id == 0L) {
            return null
        }
        return contacts[id].let {
            var item = it
            if (item == null && updateContact(id, contacts)) {
                SaveTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contacts.toMap())
                item = contacts[id]
            }
            // A name equal to the formatted number means no contact name was found, so the user
            // record from App is tried and the cached entry is the fallback; for example, a number
            // formatted as "(555) 123-4567" with that same text as its name takes the second
            // branch.
            if (item != null && PhoneNumberHelper.format(appContext, item!!.number) != item!!.name) {
                item
            } else {
                App.get(appContext)
                        .telegram().getUser(id)
                        ?.let { i -> Contact(i.phoneNumber, i.name) } ?: item
            }
        }
    }

    @Suppress("NestedBlockDepth", "ComplexMethod")
    fun updateContact(id: Long, contacts: MutableMap<Long, Contact>): Boolean {
        val entry = contacts[id]

        // A cached number is reused and only the name and photo are looked up again; an empty
        // number, from an unknown thread or missing permissions, leaves the map untouched.
        var number = entry?.number ?: lookupNumber(id)
        if (number.isEmpty()) {
            return false
        }

        // The formatted number is the default name, kept when no pattern matches, permissions are
        // missing or no contact is found.
        var name = PhoneNumberHelper.format(appContext, number)
        var photoUri: String? = null
        val pattern = NumberPattern.match(number)
        // A pattern match overrides both number and name and skips the contacts lookup entirely.
        if (pattern != null) {
            number = pattern.number!!
            name = pattern.formatted!!
        } else if (name.isNotEmpty() && App.get(appContext).hasPermissions()) {
            try {
                appContext.contentResolver
                        .query(
                                Uri.withAppendedPath(
                                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                        Uri.encode(name)),
                                null, null, null, null)
                        ?.use { cursor ->
                            if (cursor.moveToNext()) {
                                // A null display name becomes "", which differs from the formatted
                                // number, so getContact will then try the App user record.
                                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) ?: ""
                                photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI))
                            }
                        }
            } catch (ignored: Exception) {
                // A failed lookup keeps the formatted number as the name
            }
        }
        // A null photo alone is not a change; for example, an entry with a photo and an unchanged
        // name is kept, but if the name changes the new Contact stores a null photo.
        if (entry == null || entry.number != number || entry.name != name
                || photoUri != null && entry.photoUri != photoUri) {
            contacts[id] = Contact(number, name, photoUri)
            return true
        }
        return false
    }

    @Suppress("NestedBlockDepth")
    private fun lookupNumber(threadId: Long): String {
        when {
            threadId == -1L -> {
                App.log("ConversationContactCache.getNumberForThreadId", "Invalid threadId=$threadId")
                return ""
            }
            App.get(appContext).hasPermissions() -> {
                // The thread row's address is returned without normalization, unlike the two
                // fallbacks below; this query is outside the try, so its exceptions reach the
                // caller.
                appContext.contentResolver.query(
                        ContentUris.withAppendedId(Provider.THREADS_URI, threadId),
                        arrayOf(Telephony.Mms.Addr.ADDRESS),
                        null, null,
                        "${Telephony.Mms.DEFAULT_SORT_ORDER} LIMIT 1")
                        ?.use { cursor ->
                            if (cursor.moveToNext()) {
                                MessageRow(cursor).address?.let { return it }
                            }
                        }

                try {
                    // Sorted by normalized_date with LIMIT 1, so the earliest message of the
                    // thread decides which address is used.
                    appContext.contentResolver.query(
                            ContentUris.withAppendedId(
                                    Telephony.MmsSms.CONTENT_CONVERSATIONS_URI,
                                    threadId),
                            arrayOf(
                                    Telephony.MmsSms.TYPE_DISCRIMINATOR_COLUMN,
                                    Telephony.MmsSms.PendingMessages._ID,
                                    Telephony.Sms.ADDRESS,
                                    Telephony.Mms.MESSAGE_BOX),
                            "thread_id=$threadId",
                            null,
                            "normalized_date LIMIT 1")
                            ?.use { cursor ->
                                if (cursor.moveToNext()) {
                                    // Any discriminator other than "mms" is treated as SMS.
                                    val isSms = cursor.getString(cursor.getColumnIndex(Telephony.MmsSms.TYPE_DISCRIMINATOR_COLUMN)) != "mms"
                                    if (isSms) {
                                        val address = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS)) ?: ""
                                        App.log("ConversationContactCache.getNumberForThreadId", "From SMS $address")
                                        return PhoneNumberHelper.normalize(appContext, address)
                                    }

                                    val id = cursor.getLong(cursor.getColumnIndex(Telephony.MmsSms.PendingMessages._ID))
                                    // MESSAGE_BOX 1 is the inbox, so received MMS look up the
                                    // sender address and every other box looks up the recipient.
                                    val type = cursor.getInt(cursor.getColumnIndex(Telephony.Mms.MESSAGE_BOX))

                                    // PDU address types: 137 = from, 151 = to
                                    appContext.contentResolver
                                            .query(
                                                    Uri.withAppendedPath(
                                                            ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, id),
                                                            "addr"),
                                                    arrayOf(Telephony.Mms.Addr.ADDRESS),
                                                    "${Telephony.Mms.Addr.TYPE}=?",
                                                    arrayOf((if (type == 1) 137 else 151).toString()),
                                                    null)
                                            ?.use { cursor ->
                                                if (cursor.moveToNext()) {
                                                    val address = cursor.getString(cursor.getColumnIndex(Telephony.Mms.Addr.ADDRESS)) ?: ""
                                                    App.log("ConversationContactCache.getNumberForThreadId", "From MMS $address")
                                                    return PhoneNumberHelper.normalize(appContext, address)
                                                }
                                            }
                                }
                            }
                } catch (e: Exception) {
                    App.logError("ConversationContactCache.getNumberForThreadId", e)
                }

                App.log("ConversationContactCache.getNumberForThreadId", "Not found for ID $threadId")
            }
        }
        return ""
    }

    companion object {
        /**
         * Sent through LocalBroadcastManager after a reload, so only receivers registered in this
         * process get it.
         */
        const val ACTION_FINISHED = "com.soltetix.messenger.utils.ConversationContactCache.ACTION_FINISHED"

        /**
         * Renaming this key loses the stored reload timestamp.
         */
        private const val PREF_RELOADED_TIMESTAMP = "conversationContactCacheReloaded181031"

        /**
         * Renaming the file makes the next construction start from an empty map.
         */
        private const val CACHE_FILE_NAME = "conversationContactCache181031.json"
    }
}
