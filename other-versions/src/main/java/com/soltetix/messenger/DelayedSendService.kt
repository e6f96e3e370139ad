/*
 * Runs a sticky foreground service that posts an ongoing notification and passes message sending
 * to a background thread. Each onStartCommand posts notification 4 again and queues
 * DelayedSendRunnable. That runnable queues a DelayedSendTask on the same pool, so the caller
 * returns at once. DelayedSendHelper also offers two content provider queries that read matching
 * rows into MessageRow lists ordered by date.
 */
package com.soltetix.messenger

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.IBinder
import com.soltetix.messaging.R
import com.soltetix.messenger.db.Provider
import common.DelayedSendTask
import e0.y_2
import model.MessageRow

class DelayedSendService : Service() {
    /**
     * Returning null means the service cannot be bound and is only started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Uses the "persistent" channel with the app name and the scheduled-delay text; a() turns the
     * builder into the Notification that startForeground needs.
     */
    fun buildNotification(): y_2 {
        val builder = y_2(this@DelayedSendService, "persistent")
        builder.G.icon = R.drawable.ic_notification
        builder.d(getString(R.string.app_name))
        builder.c(getString(R.string.notification_delay_scheduled))
        builder.j = -1
        return builder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start, including a sticky restart, so the service is in the
        // foreground before the work is queued; START_STICKY asks the system to recreate it after
        // it is killed.
        startForeground(4, buildNotification().a())
        AsyncTask.THREAD_POOL_EXECUTOR.execute(DelayedSendRunnable(this))
        return START_STICKY
    }

    internal class DelayedSendRunnable(private val context: Context) : Runnable {
        override fun run() {
            DelayedSendHelper.sendDelayedMessages(context)
        }
    }

    object DelayedSendHelper {
        fun queryType6Messages(context: Context): ArrayList<MessageRow> {
            val list = ArrayList<MessageRow>()
            // A null cursor leaves the list empty, and use closes the cursor even if building a
            // row throws. "6" is bound to the ? placeholder, and rows come in ascending date
            // order.
            context.contentResolver.query(
                Provider.CONTENT_URI,
                null,
                "type=?",
                arrayOf(
                    "6"
                ),
                "date"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(MessageRow(cursor))
                }
            }
            return list
        }

        /**
         * Runs the delayed send task on the thread pool.
         */
        fun sendDelayedMessages(context: Context) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(DelayedSendTask(context))
        }

        fun queryRetryableMessages(context: Context): ArrayList<MessageRow> {
            val list = ArrayList<MessageRow>()
            // Works like queryType6Messages but with a fixed selection and no arguments: a row
            // must have transport_type 4, type 2 and a status of 0 or 64.
            context.contentResolver.query(
                Provider.CONTENT_URI,
                null,
                "transport_type=4 AND type=2 AND (status=0 OR status=64)",
                null,
                "date"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    list.add(MessageRow(cursor))
                }
            }
            return list
        }
    }

    companion object {
        const val DEFAULT_ID = 0
    }
}
