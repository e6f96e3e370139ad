/*
 * Imports every MMS and then every SMS of one system thread into the provider, one message at a
 * time through importMessage, which skips messages already present. An exception while reading or
 * importing one store is logged and the other store is still tried; at the end observers of
 * threads/threadId are told to reload.
 */
package com.soltetix.messenger.db

import android.content.ContentUris
import android.content.Context
import android.provider.Telephony
import com.soltetix.messenger.App

/** Brings the system store's messages of a thread into db/Provider. */
object SyncService {
    @JvmStatic
    fun syncThread(context: Context, threadId: Long) {
        for ((type, uri) in listOf(1 to Telephony.Mms.CONTENT_URI, 0 to Telephony.Sms.CONTENT_URI)) {
            try {
                context.contentResolver.query(uri, arrayOf("_id"), "thread_id=?", arrayOf(threadId.toString()), null)?.use {
                    while (it.moveToNext()) Provider.importMessage(context, type, it.getLong(0))
                }
            } catch (e: Exception) {
                App.logError("SyncService.syncThread", e)
            }
        }
        context.contentResolver.notifyChange(ContentUris.withAppendedId(Provider.THREADS_URI, threadId), null)
    }
}
