/*
 * Covers sending through the in-process TelegramServer, the cases where the app falls back to SMS
 * or MMS, and the conversation contact cache. `loggedInWithPeer` logs the client in with a "terms"
 * request, then writes a user list to the "telegram" preferences that ties thread 7 and its number
 * to a peer id. That id is either one the server registered or one it does not know. `send` goes
 * through `SendMessageTask.sendTelegram` and records (code, Uri) pairs, as the SMS tests do. Rows
 * are read back from the app's provider, server messages from `TelegramServer.messages`, and sent
 * SMS from TestHost's SmsManager shadows.
 */
package com.soltetix.messenger

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.database.Cursor
import android.net.Uri
import android.widget.Button
import com.soltetix.messaging.R
import com.soltetix.messenger.TestHost.allowSms
import com.soltetix.messenger.TestHost.app
import com.soltetix.messenger.TestHost.idle
import com.soltetix.messenger.TestHost.lastSms
import com.soltetix.messenger.TestHost.rows
import com.soltetix.messenger.chat.SendMessageTask
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.telegram.FallbackSendService
import com.soltetix.messenger.telegram.RegisterActivity
import com.soltetix.messenger.utils.ConversationContactCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import patterns.NumberPattern
import telegramserver.TelegramServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TelegramTest {
    /**
     * A getter, so every use asks the current app rather than keeping one client.
     */
    private val telegram get() = app.telegram()
    private val results = ArrayList<Pair<Int, Uri?>>()

    /** Logged in, with the peer of thread 7 known; [registered]: the peer has an account. */
    private fun loggedInWithPeer(registered: Boolean = true) {
        allowSms()
        // A "terms" request with an empty callback is what logs the client in here. A later test
        // relies on the same call to log back in after "userId" has been removed.
        telegram.sendRequest("terms") {}
        // The id 999 999 is used for a peer without an account. fallbacksToSms shows that a send
        // to it goes out as SMS.
        val peer = if (registered) TelegramServer.register("peer") else 999_999L
        app.getSharedPreferences("telegram", 0).edit()
            .putString("users", """[{"uid":$peer,"nm":"Ann","pn":"+15551230000","tid":7}]""").apply()
    }

    private fun send(text: String = "Hi", date: Long = 0, subId: Int = -1) =
        SendMessageTask(app, 7, "+15551230000", text, subId, date).sendTelegram { s, u -> results.add(s to u) }

    @Test
    fun registerLogsIn() {
        // The register screen is started with a terms extra. Pressing next and idling completes
        // the login and finishes the activity.
        val screen = Robolectric.buildActivity(RegisterActivity::class.java,
            Intent().putExtra("com.soltetix.messenger.telegram.EXTRA_TERMS", "v2")).setup().get()
        assertFalse(telegram.isLoggedIn())
        screen.findViewById<Button>(R.id.button_next).performClick()
        idle()
        assertTrue(screen.isFinishing)
        assertTrue(telegram.isLoggedIn())
    }

    @Test
    fun sendThroughTelegram() {
        loggedInWithPeer()
        send()
        val row = rows().single()
        assertEquals(listOf(0 to row.uri()), results)
        // A row sent over Telegram has type 4 and box 2, with its body unchanged.
        assertEquals("4 2 Hi", "${row.type} ${row.box} ${row.body}")
        assertEquals("Hi", TelegramServer.messages.last().text)
        assertNull(lastSms)
        assertEquals(1, app.preferences.statsSent)
        // A Telegram send also starts FallbackSendService. lateTelegramMessagesGoOutAsSms shows
        // that service turning overdue Telegram rows into SMS or MMS.
        assertEquals(FallbackSendService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Resending replaces the row with a new one that has a different id. The server must still
        // hold exactly one "Hi" for that recipient.
        SendMessageTask.process(SendMessageTask(app, row))
        idle()
        val again = rows().single()
        assertTrue(again.id != row.id)
        assertEquals(1, TelegramServer.messages.count { it.to == TelegramServer.messages.last().to && it.text == "Hi" })
    }

    @Test
    fun resendKeepsItsRowWhenTelegramCannotTakeIt() {
        loggedInWithPeer()
        send()
        val row = rows().single()
        // Removing "userId" logs the client out, so the resend cannot use Telegram and must leave
        // the row as it is. After logging back in with the network gone, the same row is resent as
        // SMS, giving type 0 and status 32.
        app.getSharedPreferences("telegram", 0).edit().remove("userId").apply()
        SendMessageTask.process(SendMessageTask(app, row))
        idle()
        assertEquals(listOf(row.id), rows().map { it.id })
        telegram.sendRequest("terms") {}
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        SendMessageTask.process(SendMessageTask(app, row))
        idle()
        assertEquals("0 32 Hi", rows().single().let { "${it.type} ${it.status} ${it.body}" })
        assertEquals(listOf("Hi"), lastSms.parts)
    }

    @Test
    fun futureTelegramMessageIsQueuedThenSentByDelayedService() {
        loggedInWithPeer()
        // A Telegram message dated a minute ahead, with one image part, is queued as box 6 and
        // type 4. Its part bytes are written to "telegram<id>.mms" in filesDir. Moving its date
        // back to 1000 makes it due, so DelayedSendService sends it to the server, and the row
        // becomes box 2.
        SendMessageTask(app, model.MessageRow(threadId = 7, address = "+15551230000", body = "Later",
            date = System.currentTimeMillis() + 60_000, parts = listOf(model.MessageRow.Part("image/png", byteArrayOf(5))))).sendTelegram(null)
        val queued = rows().single()
        assertEquals("6 4", "${queued.box} ${queued.type}")
        assertEquals(listOf(5), File(app.filesDir, "telegram${queued.id}.mms").readBytes().map { it.toInt() })
        app.contentResolver.update(queued.uri(), ContentValues().apply { put("date", 1000) }, null, null)
        Robolectric.buildService(DelayedSendService::class.java).create().get().onHandleIntent(Intent())
        assertEquals("Later", TelegramServer.messages.last().text)
        assertEquals("2 4", rows().single().let { "${it.box} ${it.type}" })
    }

    @Test
    fun fallbacksToSms() {
        loggedInWithPeer()
        // With the number marked blocked, the Telegram send ends as an SMS on the manager for
        // subscription 1. The block is lifted afterwards. Without a network, and later for a peer
        // the server does not know, the text also goes out as SMS, this time on the default path
        // that `lastSms` reads.
        app.preferences.setBlocked("+15551230000", true)
        send(subId = 1)
        assertFalse(app.preferences.isBlocked("+15551230000"))
        val sub1 = shadowOf(android.telephony.SmsManager.getSmsManagerForSubscriptionId(1))
        assertEquals(listOf("Hi"), sub1.lastSentMultipartTextMessageParams.parts)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        send("Offline")
        assertEquals(listOf("Offline"), lastSms.parts)

        loggedInWithPeer(registered = false)
        send("Unknown peer")
        assertEquals(listOf("Unknown peer"), lastSms.parts)
    }

    @Test
    fun failedTelegramSendFallsBackToSms() {
        loggedInWithPeer()
        // With "userId" set to an id the server never issued, the Telegram send fails. The text
        // then goes out as SMS, and the only row left has type 0.
        app.getSharedPreferences("telegram", 0).edit().putLong("userId", 999_998).apply()
        send("Lost")
        assertEquals(listOf("Lost"), lastSms.parts)
        assertEquals(listOf(0), rows().map { it.type })
    }

    @Test
    fun lateTelegramMessagesGoOutAsSms() {
        allowSms()
        // 3 700 000 ms is just over an hour. Measured against the one-hour gap seen in the alarm
        // below, "Old" and "Group" are overdue and "New" is not.
        val hourAgo = System.currentTimeMillis() - 3_700_000
        TestHost.registerSystemStore()
        for ((body, date) in listOf("Old" to hourAgo, "Group" to hourAgo, "New" to System.currentTimeMillis())) {
            app.contentResolver.insert(Provider.MESSAGES_URI, ContentValues().apply {
                put("transport_type", 4); put("type", 2); put("status", 32); put("body", body); put("date", date)
                put("address", "+15551230000"); put("thread_id", 7)
                if (body == "Group") put("recipients", "+15551230000 +15551230001")
            })
        }
        // The service sends "Old" as SMS and the two-recipient row as MMS, using a content Uri
        // from the app's FileProvider, which leaves types 0 and 1. "New" stays as type 4, and the
        // next alarm is set one hour after its date.
        Robolectric.buildService(FallbackSendService::class.java).create().get().onHandleIntent(Intent())
        assertEquals(listOf("Old"), lastSms.parts)
        assertEquals("com.soltetix.messaging.fileprovider", TestHost.lastMms.contentUri.authority)
        assertEquals(listOf(0, 1, 4), rows().map { it.type }.sorted())
        assertEquals("New", rows("transport_type=4").single().body)
        val alarm = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(rows("body='New'").single().date + 3_600_000, alarm.triggerAtTime)
    }

    @Test
    fun contactOfConversation() {
        loggedInWithPeer()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_SMS, android.Manifest.permission.READ_CONTACTS)
        app.contentResolver.insert(Provider.MESSAGES_URI, ContentValues().apply { put("thread_id", 7); put("address", "+15551230000") })
        // The name "Ann" comes from the user list that loggedInWithPeer saved, and the result is
        // then kept in `contacts` under thread 7.
        assertEquals(ConversationContactCache.Contact("+15551230000", "Ann"), app.contactCache.getContact(7))
        assertTrue(app.contactCache.contacts.containsKey(7))
        var finished = 0
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(c: android.content.Context, i: Intent) { finished++ }
        }, android.content.IntentFilter(ConversationContactCache.ACTION_FINISHED))
        // Reloading threads 7 and 8 runs off the main thread and must announce ACTION_FINISHED
        // exactly once. await keeps idling the looper until that announcement arrives.
        ConversationContactCache.ReloadTask(app.contactCache).execute(7L, 8L)
        TestHost.await { finished > 0 }
        idle()
        assertEquals(1, finished)
        // A plain phone number matches no NumberPattern, while "BANK" matches with both number and
        // formatted text equal to "BANK".
        assertNull(NumberPattern.match("+15551230000"))
        assertEquals("BANK BANK", NumberPattern.match("BANK")!!.let { "${it.number} ${it.formatted}" })
    }

    @Test
    fun longContactReloadAnnouncesTheFirstTwentyThenAll() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_SMS, android.Manifest.permission.READ_CONTACTS)
        for (thread in 1L..25L) app.contentResolver.insert(Provider.MESSAGES_URI, ContentValues().apply { put("thread_id", thread); put("address", "+155512300%02d".format(thread)) })
        val sizes = ArrayList<Int>()
        // The reload's contact lookups after the 20th wait until the early announcement is heard.
        val heard = CountDownLatch(1)
        var lookups = 0
        // Every lookup returns no row. From the 21st lookup on, each one blocks until the first
        // announcement has been received, or for ten seconds at most. This makes the two
        // announcements see 20 and then 25 contacts.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? {
                if (++lookups > 20) heard.await(10, TimeUnit.SECONDS)
                return null
            }
            override fun getType(u: Uri) = null
            override fun insert(u: Uri, v: ContentValues?) = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(object : android.content.BroadcastReceiver() {
            // Records the cache size at each announcement and releases the blocked lookups.
            override fun onReceive(c: android.content.Context, i: Intent) { sizes.add(app.contactCache.contacts.size); heard.countDown() }
        }, android.content.IntentFilter(ConversationContactCache.ACTION_FINISHED))
        ConversationContactCache.ReloadTask(app.contactCache).execute(*(1L..25L).toList().toTypedArray())
        TestHost.await { sizes.size == 2 }
        assertEquals(listOf(20, 25), sizes)
    }

    @Test
    fun corruptCacheFileStartsEmpty() {
        // A cache file that is not valid JSON must give an empty cache, without an exception, when
        // a new cache is built.
        File(app.cacheDir, "conversationContactCache181031.json").writeText("{not json")
        assertTrue(ConversationContactCache(app, app.preferences).contacts.isEmpty())
    }
}
