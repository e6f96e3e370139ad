/*
 * Exercises the SMS side of SendMessageTask against Robolectric's SmsManager shadows: sending at
 * once, queuing for later, resending stored rows, and the statuses the sent and delivered
 * receivers write back. `send` records every outcome in `results` as a pair of result code and row
 * Uri. `insert` writes raw rows into the app's own provider so that receivers and services have
 * something to update. Most tests call `TestHost.allowSms` first; without it there are no
 * permissions, no active subscription and no isms service. The last two tests drive ChatActivity
 * through its views to check that typed text and quick replies reach the same sending path.
 */
package com.soltetix.messenger

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.soltetix.messaging.R
import com.soltetix.messenger.TestHost.allowSms
import com.soltetix.messenger.TestHost.app
import com.soltetix.messenger.TestHost.idle
import com.soltetix.messenger.TestHost.lastMms
import com.soltetix.messenger.TestHost.lastSms
import com.soltetix.messenger.TestHost.rows
import com.soltetix.messenger.chat.ChatActivity
import com.soltetix.messenger.chat.SendMessageTask
import com.soltetix.messenger.chat.SendSmsTask
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.utils.QuickReplyView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsTest {
    /**
     * Filled in call order across one test. The Uri is null whenever no row was stored.
     */
    private val results = ArrayList<Pair<Int, Uri?>>()

    /**
     * Every send uses thread 7 and one fixed address. A subId of -1 leaves the choice of
     * subscription to the app. `delay` goes in as the task's sixth argument; a value of 3 600 000
     * produces a row dated one hour ahead.
     */
    private fun send(text: String, delay: Long = 0, subId: Int = -1) =
        SendMessageTask(app, 7, "+15551230000", text, subId, delay).sendSmsOrQueue { s, u -> results.add(s to u) }

    /**
     * Takes a compact "key=value,key=value" string; for example, "status=32" puts a single column.
     * Every value is put as a String, and neither keys nor values may contain a comma or "=",
     * because both act as separators.
     */
    private fun insert(values: String): Uri = app.contentResolver.insert(Provider.MESSAGES_URI, ContentValues().apply {
        values.split(",").map { it.split("=") }.forEach { (k, v) -> put(k, v) }
    })!!

    @Test
    fun sendNowStoresSendsAndCounts() {
        allowSms()
        var broadcast: String? = null
        // The receiver must be registered before sending, because LocalBroadcastManager only
        // delivers to receivers registered at that moment. Delivery is posted to the main looper,
        // which is why the assertion on `broadcast` waits for the idle() call.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { broadcast = i.getStringExtra(Intent.EXTRA_TEXT) }
        }, IntentFilter("com.soltetix.messenger.ACTION_SMS_SENT"))
        send("Hello")
        val row = rows().single()
        assertEquals(listOf(0 to row.uri()), results)
        // Thread, box, status, type and subscription are joined into one string, so a mismatch
        // shows all five at once. Subscription 1 is the only active one that allowSms sets up.
        assertEquals("7 2 32 0 1", "${row.threadId} ${row.box} ${row.status} ${row.type} ${row.subscriptionId}")
        assertEquals("+15551230000", lastSms.destinationAddress)
        assertEquals(listOf("Hello"), lastSms.parts)
        assertEquals(1, lastSms.deliveryIntents.size)
        // A single send raises both counters by one.
        assertEquals(1, app.preferences.statsSent)
        assertEquals(1, app.preferences.statsSentV314)
        idle()
        assertEquals("Hello", broadcast)
    }

    @Test
    fun deliveryReportsOffSendsNoDeliveryIntent() {
        allowSms()
        // With the "deliveryReport" preference off, the task attaches no delivery PendingIntent.
        app.preferences.prefs.edit().putBoolean("deliveryReport", false).apply()
        send("Hello")
        assertEquals(0, lastSms.deliveryIntents.size)
    }

    @Test
    fun callbackCodes() {
        // Walks the result codes in order. Code 1 comes with nothing set up. Code 2 comes once the
        // isms service exists but only SEND_SMS is granted. Code 4 comes from sendTelegram with an
        // empty body. Code 3 comes for an empty address once SMS is fully allowed. Only that last
        // case stores a row, and it carries status 64.
        send("Hello")
        TestHost.registerSms()
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.SEND_SMS)
        send("Hello")
        SendMessageTask(app, 7, "+15551230000", "", -1).sendTelegram { s, u -> results.add(s to u) }
        assertEquals(listOf(1 to null, 2 to null, 4 to null), results)
        assertTrue(rows().isEmpty())
        allowSms()
        SendMessageTask(app, 7, "", "Hello", -1).sendSmsOrQueue { s, u -> results.add(s to u) }
        val failed = rows().single()
        assertEquals(3 to failed.uri(), results.last())
        assertEquals(64, failed.status)
    }

    @Test
    fun preferredSimSendsTheMessage() {
        allowSms()
        // There are two active subscriptions and a stored "defaultSubId" of 2. The message must
        // therefore go through the manager for subscription 2, so neither the subscription-1
        // manager nor the default manager records it, and `lastSms` stays null.
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
            org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo())
        app.preferences.prefs.edit().putInt("defaultSubId", 2).apply()
        send("Hello")
        assertEquals(2, rows().single().subscriptionId)
        assertEquals(listOf("Hello"), shadowOf(android.telephony.SmsManager.getSmsManagerForSubscriptionId(2)).lastSentMultipartTextMessageParams.parts)
        assertNull(lastSms)
    }

    /**
     * Produces the broadcast that an SmsManager PendingIntent would deliver. It is an explicit
     * intent to `receiver` with the row Uri as data. It is sent as an ordered broadcast so that
     * `code` arrives as the result code. For delivery reports it also carries a "pdu" extra,
     * turned from hex into bytes two characters per byte, with "format" set to 3gpp.
     */
    private fun report(receiver: Class<*>, uri: Uri, code: Int, pdu: String? = null) {
        val intent = Intent(app, receiver).setData(uri)
        pdu?.let { intent.putExtra("pdu", it.chunked(2).map { b -> b.toInt(16).toByte() }.toByteArray()).putExtra("format", "3gpp") }
        app.sendOrderedBroadcast(intent, null, null, null, code, null, null)
        idle()
    }

    @Test
    fun sentAndDeliveredReportsWriteStatus() {
        val statusReport = "0006010B915155255155F49930925161958099309251619580" + "00"
        val deliver = "00040B915155255155F4000099309251619580" + "02C834"
        // Both pairs of receiver classes run through the same sequence, so they must write
        // identical statuses. RESULT_OK gives 0, result code 1 gives 64, the `deliver` PDU leaves
        // the status unchanged, and the `statusReport` PDU gives 2048.
        for ((sent, delivered) in listOf(
            SendSmsTask.MessageSentReceiver::class.java to SendSmsTask.MessageDeliveredReceiver::class.java,
            SendMessageTask.MessageSentReceiver::class.java to SendMessageTask.MessageDeliveredReceiver::class.java
        )) {
            val uri = insert("status=32")
            report(sent, uri, Activity.RESULT_OK)
            assertEquals(0, rows("_id=${uri.lastPathSegment}").single().status)
            report(sent, uri, 1)
            assertEquals(64, rows("_id=${uri.lastPathSegment}").single().status)
            report(delivered, uri, 0, deliver)
            assertEquals(64, rows("_id=${uri.lastPathSegment}").single().status)
            report(delivered, uri, 0, statusReport)
            assertEquals(2048, rows("_id=${uri.lastPathSegment}").single().status)
        }
    }

    @Test
    fun futureMessageIsQueuedAndSentWhenDue() {
        allowSms()
        val before = System.currentTimeMillis()
        // A one-hour delay stores the row in box 6, dated one hour ahead. It starts
        // DelayedSendService and sends nothing yet.
        send("Later", 3_600_000)
        val at = rows().single().date
        assertTrue(at in before + 3_600_000..System.currentTimeMillis() + 3_600_000)
        assertEquals(6, rows().single().box)
        assertEquals(DelayedSendService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertNull(lastSms)

        // The service's worker method is then called directly, after two more rows dated 1000 are
        // inserted. The transport_type 0 row is sent as SMS and moves to box 2. The transport_type
        // 1 row is handed to SmsManager as MMS, with its own Uri in the sent intent, and still
        // reads box 6 here. The row due in one hour stays queued.
        val service = Robolectric.buildService(DelayedSendService::class.java).create().get()
        insert("type=6,date=1000,address=+15551239999,body=Due,thread_id=3,transport_type=0")
        val mms = insert("type=6,date=1001,address=+15551239999,body=Pic,thread_id=3,transport_type=1")
        TestHost.registerSystemStore()
        service.onHandleIntent(Intent())
        assertEquals(listOf("Later" to 6, "Pic" to 6, "Due" to 2), rows().map { it.body to it.box })
        assertEquals("+15551239999", lastSms.destinationAddress)
        assertEquals(mms, shadowOf(lastMms.sentIntent).savedIntent.data)
        // Once the due rows are handled, the service leaves the next alarm at the date of the row
        // that is still queued.
        assertEquals(at, shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.triggerAtTime)
    }

    @Test
    fun resendSmsAndMms() {
        allowSms()
        TestHost.registerSystemStore()
        val sms = insert("type=2,status=64,date=1000,address=+15551230000,body=Again,transport_type=0")
        // Resending a failed row keeps its Uri, moves its status from 64 to 32 and gives it a
        // fresh date later than the stored 1000.
        SendMessageTask.process(SendMessageTask(app, rows().single()))
        val row = rows().single()
        assertEquals(32, row.status)
        assertTrue(row.date > 1000)
        assertEquals(listOf("Again"), lastSms.parts)
        assertEquals(sms, row.uri())

        val mms = insert("type=2,status=64,address=+15551230000,body=Pic,transport_type=1")
        // An image part is stored for the MMS row so the resend has content to send. The assertion
        // checks that the sent PendingIntent carries this row's Uri.
        app.database.insertParts(mms.lastPathSegment!!.toLong(), listOf(model.MessageRow.Part("image/png", byteArrayOf(1, 2))))
        SendMessageTask.process(SendMessageTask(app, rows("transport_type=1").single()))
        assertEquals(mms, lastMms.sentIntent.let { shadowOf(it).savedIntent.data })
    }

    @Test
    fun chatScreenSendsTypedTextAndQuickReplies() {
        allowSms()
        TestHost.registerSystemStore()
        // The "smsto:" Uri fixes the recipient of the chat.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().setData(Uri.parse("smsto:+15551234567"))).setup().get()
        val input = chat.findViewById<EditText>(R.id.editText_message)
        // A tap while the field is empty sends nothing.
        chat.findViewById<View>(R.id.button_send).performClick()
        assertNull(lastSms)
        input.setText("Hi there")
        chat.findViewById<View>(R.id.button_send).performClick()
        idle()
        assertEquals("+15551234567", lastSms.destinationAddress)
        assertEquals(listOf("Hi there"), lastSms.parts)
        assertEquals("", input.text.toString())
        val replies = chat.findViewById<QuickReplyView>(R.id.quickReplyView)
        // Tapping the second quick reply sends its text straight away, without going through the
        // input field.
        replies.getChildAt(1).performClick()
        assertEquals(listOf("\ud83d\udc4d"), lastSms.parts)
    }

    @Test
    fun chatScreenAsksForSmsPermissionsThenSends() {
        TestHost.registerSystemStore()
        // Without allowSms, the first tap asks for three permissions. The typed text is sent only
        // after onRequestPermissionsResult reports all three granted, and allowSms has made
        // sending possible before that call.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent().setData(Uri.parse("smsto:+4915112345678"))).setup().get()
        chat.findViewById<EditText>(R.id.editText_message).setText("Hallo")
        chat.findViewById<View>(R.id.button_send).performClick()
        val asked = shadowOf(chat).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS), asked.requestedPermissions.toList())
        allowSms()
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        idle()
        assertEquals("+4915112345678", lastSms.destinationAddress)
        assertEquals(listOf("Hallo"), lastSms.parts)
    }
}
