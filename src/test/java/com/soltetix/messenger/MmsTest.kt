/*
 * Tests MMS sending, saving and sent reports against a registered system store. Sends are checked
 * through TestHost.lastMms: its sentIntent carries the file_path of the PDU written for sending,
 * which the tests parse back into a SendReq to inspect parts and headers. Report handling is
 * driven by posting ordered broadcasts with chosen result codes to both sent-receiver classes and
 * then idling the main looper.
 */
package com.soltetix.messenger

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.telephony.SmsManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.mms.pdu_alt.PduParser
import com.google.android.mms.pdu_alt.SendReq
import com.soltetix.messenger.TestHost.app
import com.soltetix.messenger.TestHost.idle
import com.soltetix.messenger.TestHost.lastMms
import com.soltetix.messenger.TestHost.rows
import com.soltetix.messenger.chat.SendMmsTask
import com.soltetix.messenger.db.MmsHelper
import com.soltetix.messenger.db.Provider
import model.MessageRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MmsTest {
    /**
     * Path of the PDU file named in the file_path extra of the last sent MMS.
     */
    private fun pduFile(): File = File(shadowOf(lastMms.sentIntent).savedIntent.getStringExtra("file_path")!!)

    private fun sentRequest() = PduParser(pduFile().readBytes(), false).parse() as SendReq

    /**
     * Builds the bytes passed as EXTRA_MMS_DATA in a sent report. A fixed prefix is followed, when
     * messageId is non-null, by one more field holding the id as a NUL-terminated string.
     */
    private fun confirmation(messageId: String?) =
        (byteArrayOf(0x8C.toByte(), 0x81.toByte(), 0x98.toByte()) + "T1\u0000".toByteArray() +
            byteArrayOf(0x8D.toByte(), 0x90.toByte(), 0x92.toByte(), 0x80.toByte()) +
            (messageId?.let { byteArrayOf(0x8B.toByte()) + "$it\u0000".toByteArray() } ?: byteArrayOf()))


    @Test
    fun sendMmsTaskStoresImportsAndSends() {
        TestHost.registerSystemStore()
        var sent = false
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { sent = true }
        }, IntentFilter("com.soltetix.messenger.ACTION_MMS_SENT"))
        val task = SendMmsTask(app, 9, "+15551230000", "Look", "image/png", byteArrayOf(1, 2, 3), -1)
        // The executor runs each task inline, so the task finishes before the next line runs.
        task.executeOnExecutor({ it.run() })
        val row = rows().single()
        // The stored row keeps the task's thread, address and body, with type 1 and status 32.
        assertEquals("9 1 32 Look +15551230000", "${row.threadId} ${row.type} ${row.status} ${row.body} ${row.address}")
        assertEquals(1, app.database.loadParts(row.id).size)
        assertEquals("com.soltetix.messaging.fileprovider", lastMms.contentUri.authority)
        assertTrue(pduFile().path.contains("/files/images/"))
        assertEquals("application/smil", String(sentRequest().body.getPart(0).contentType))
        // The first part is the SMIL slideshow, and it refers to part 2 by its content location.
        assertSmilShows(sentRequest(), 2)
        assertEquals(row.uri(), shadowOf(lastMms.sentIntent).savedIntent.data)
        // The stats counters and the ACTION_MMS_SENT local broadcast are only observed after the
        // main looper runs.
        idle()
        assertEquals(1, app.preferences.statsSent)
        assertEquals(1, app.preferences.statsSentV314)
        assertTrue(sent)
    }

    @Test
    fun sendMmsFromRowWithDeliveryReportSetting() {
        val message = MessageRow(id = 4, threadId = 2, address = "+15551230000", body = "Hi",
            parts = listOf(MessageRow.Part("image/jpeg", byteArrayOf(9))))
        TestHost.registerSystemStore()
        MmsHelper.sendMms(app, message)
        val req = sentRequest()
        // Parts are sent in the order SMIL, text body, then image.
        assertEquals(listOf("application/smil", "text/plain", "image/jpeg"), (0 until req.body.partsNum).map { String(req.body.getPart(it).contentType) })
        assertSmilShows(req, 2)
        // With the default settings the request carries deliveryReport 128; after the
        // deliveryReport preference is set to false it carries 129.
        assertEquals(128, req.deliveryReport)
        assertEquals(ContentUris(4), shadowOf(lastMms.sentIntent).savedIntent.data)
        app.preferences.prefs.edit().putBoolean("deliveryReport", false).apply()
        MmsHelper.sendMms(app, message)
        assertEquals(129, sentRequest().deliveryReport)
    }

    /** The slideshow's image is part [index] of the request. */
    private fun assertSmilShows(req: SendReq, index: Int) =
        assertTrue(String(req.body.getPart(0).data).contains("<img src=\"${String(req.body.getPart(index).contentLocation)}\""))

    /**
     * Local helper that shadows the Android class name and gives the app's message URI for a row
     * id.
     */
    private fun ContentUris(id: Long) = android.content.ContentUris.withAppendedId(Provider.MESSAGES_URI, id)

    @Test
    fun sentReportsMarkRowAndDeleteFile() {
        TestHost.registerSystemStore()
        // Both receiver classes must show the same behaviour, so the same sequence runs once for
        // each on a freshly inserted row of type 4 and status 32.
        for (receiver in listOf(MmsHelper.MmsSentReceiver::class.java, SendMmsTask.MmsSentReceiver::class.java)) {
            val uri = app.contentResolver.insert(Provider.MESSAGES_URI, ContentValues().apply { put("type", 4); put("status", 32) })!!
            val file = File(app.filesDir, "pdu").apply { writeBytes(byteArrayOf(1)) }
            // Posts a sent report for the row with the given result code and waits for it. The
            // data default is evaluated on each call from that call's messageId; passing null
            // sends no EXTRA_MMS_DATA at all.
            fun report(code: Int, messageId: String?, data: ByteArray? = confirmation(messageId)) {
                val intent = Intent(app, receiver).setData(uri).putExtra("file_path", file.path)
                data?.let { intent.putExtra(SmsManager.EXTRA_MMS_DATA, it) }
                app.sendOrderedBroadcast(intent, null, null, null, code, null, null)
                idle()
            }
            // Result code 1 is not RESULT_OK: the PDU file is still deleted, but the row keeps
            // status 32.
            report(1, "m-1")
            assertFalse(file.exists())
            assertEquals(32, rows("_id=${uri.lastPathSegment}").single().status)
            file.writeBytes(byteArrayOf(1))
            // RESULT_OK without report data still moves the row to box 2 with status 0.
            report(Activity.RESULT_OK, null, null)
            assertFalse(file.exists())
            assertEquals("2 0", rows("_id=${uri.lastPathSegment}").single().let { "${it.box} ${it.status}" })
            report(Activity.RESULT_OK, null)
            assertFalse(file.exists())
            // A report without a message id leaves m_id null, and a later report carrying one
            // stores it.
            assertEquals(null, mId(uri))
            assertEquals("2 0", rows("_id=${uri.lastPathSegment}").single().let { "${it.box} ${it.status}" })
            report(Activity.RESULT_OK, "m-1")
            assertEquals("m-1", mId(uri))
        }
    }

    /**
     * Reads the m_id column of the single row at the URI.
     */
    private fun mId(uri: Uri) = app.contentResolver.query(uri, arrayOf("m_id"), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }

    @Test
    fun saveMessageWritesSystemStore() {
        val message = MessageRow(threadId = 3, address = "+15551230000", box = 4, date = 5000,
            parts = listOf(MessageRow.Part("image/png", byteArrayOf(7, 7))))
        TestHost.registerSystemStore()
        // With a null callback, saveMessage returns the system store URI directly. importMessage
        // then copies that row into the app database for checking.
        val uri = MmsHelper.saveMessage(app, message, null)!!
        val copy = Provider.importMessage(app, 1, uri.lastPathSegment!!.toLong())!!
        assertEquals("3 +15551230000 5000", "${copy.threadId} ${copy.address} ${copy.date}")
        assertEquals(listOf(7, 7), app.database.loadParts(copy.id).single().data.map { it.toInt() })

        var received: Uri? = null
        // With a callback, saveMessage returns null and hands the content URI to the callback
        // later.
        assertNull(MmsHelper.saveMessage(app, message) { received = it })
        TestHost.await { received != null }
        assertEquals("content", received?.scheme)
    }

    /** A system store that writes no row. */
    class NoRowStore : android.content.ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(u: Uri) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun saveMessageWithoutStoreRow() {
        org.robolectric.Robolectric.buildContentProvider(NoRowStore::class.java).create("mms")
        // If the store's insert gives no row, saveMessage returns null.
        assertNull(MmsHelper.saveMessage(app, MessageRow(threadId = 3, address = "+1555"), null))
    }

    @Test
    fun notifyResponseIsSentAndFileDeleted() {
        TestHost.registerSystemStore()
        // Runs the task's background work directly on the test thread; it writes a PDU file and
        // sends it through the file provider.
        WapNotifyRespTask(app, "T1".toByteArray()).doInBackground(arrayOf())
        val file = pduFile()
        assertTrue(file.exists())
        assertEquals("com.soltetix.messaging.fileprovider", lastMms.contentUri.authority)
        // The file is deleted on the sent broadcast even though result code 5 is not RESULT_OK.
        app.sendOrderedBroadcast(shadowOf(lastMms.sentIntent).savedIntent, null, null, null, 5, null, null)
        idle()
        assertFalse(file.exists())
    }
}
