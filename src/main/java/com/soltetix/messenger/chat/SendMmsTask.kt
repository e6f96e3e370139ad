/*
 * Sends one MMS in the background. doInBackground wraps the optional text and one attachment as
 * MMSPart objects, and buildRequest turns them into a SendReq with a SMIL part in front. The
 * request is then persisted to the outbox, imported into the app's Provider, written as PDU bytes
 * to a file and handed to SmsManager. A PendingIntent carries the message Uri, thread id and file
 * path to MmsSentReceiver, which marks the row sent, stores the carrier message id, deletes the
 * file and schedules the message for deletion. The context is held weakly, so doInBackground,
 * onPostExecute and the delivery-report lookup stop or are skipped once it is gone.
 */
package com.soltetix.messenger.chat

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import android.telephony.SmsManager
import android.text.TextUtils

import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.mms.InvalidHeaderValueException
import com.google.android.mms.MMSPart
import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.EncodedStringValue
import com.google.android.mms.pdu_alt.PduBody
import com.google.android.mms.pdu_alt.PduComposer
import com.google.android.mms.pdu_alt.PduHeaders
import com.google.android.mms.pdu_alt.PduParser
import com.google.android.mms.pdu_alt.PduPart
import com.google.android.mms.pdu_alt.PduPersister
import com.google.android.mms.pdu_alt.SendConf
import com.google.android.mms.pdu_alt.SendReq
import com.soltetix.messenger.App
import com.soltetix.messenger.db.Provider
import com.soltetix.messenger.db.SyncService

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Task that sends a single MMS to one recipient in thread threadId; a subscriptionId of -1 selects
 * the default SmsManager.
 */
internal class SendMmsTask(
    context: Context,
    private val threadId: Long,
    private val recipient: String,
    private val body: String?,
    private val mimeType: String,
    private val data: ByteArray,
    private val subscriptionId: Int
) : AsyncTask<Unit, Unit, Uri>() {

    /**
     * A WeakReference does not keep the context from being collected, so every use calls get() and
     * checks for null.
     */
    private val contextRef = WeakReference(context)

    /**
     * Builds the PDU request: the caller's parts go in order, then a SMIL part is inserted at
     * index 0 that points at the last part, so parts must not be empty.
     */
    fun buildRequest(
        recipients: Array<String>, subject: String?,
        parts: List<MMSPart>
    ): SendReq {

        val req = SendReq()
        for (rec in recipients) {
            req.addTo(EncodedStringValue(rec))
        }
        if (!TextUtils.isEmpty(subject)) {
            req.subject = EncodedStringValue(subject)
        }
        // The MMS date header is in seconds, so milliseconds are divided by 1000.
        req.date = System.currentTimeMillis() / 1000

        val body = PduBody()
        var size = 0
        for (part in parts) {
            val partName = part.Name
            val pb = PduPart()
            val mimeType = part.MimeType

            // Only text parts get a UTF-8 charset; binary attachments keep none.
            if (mimeType.startsWith("text")) {
                pb.charset = CharacterSets.UTF_8
            }

            pb.contentType = part.MimeType.toByteArray(Charsets.UTF_8)
            pb.contentLocation = partName.toByteArray(Charsets.UTF_8)
            var dotpos = partName.indexOf(".")
            // The content id is the name up to its first dot, for example "photo.jpg" gives
            // "photo"; names without a dot, such as "text" or "mms" plus a timestamp, are used
            // whole.
            var contentId = if (dotpos == -1) partName else partName.substring(0, dotpos)
            pb.contentId = contentId.toByteArray(Charsets.UTF_8)
            pb.data = part.Data

            body.addPart(pb)

            // Only the caller's parts are counted, so the SMIL added below is not in messageSize:
            // a 2-byte text plus a 1000-byte image gives 1002.
            size += pb.data.size
        }

        // Build a small slideshow Smil around the attachment, the last of the caller's parts
        val jpgFileName = body.getPart(body.partsNum - 1).generateLocation()

        val text =
            "<smil xmlns=\"http://www.w3.org/2001/SMIL20/Language\"><head><layout/></head>" +
                    "<body><par dur=\"8000ms\"><img src=\"" + jpgFileName + "\"/></par></body></smil>"
        val smilPart = PduPart()
        smilPart.contentId = "smil".toByteArray(Charsets.UTF_8)
        smilPart.contentLocation = "smil.xml".toByteArray(Charsets.UTF_8)
        smilPart.contentType = "application/smil".toByteArray(Charsets.UTF_8)
        smilPart.data = text.toByteArray(Charsets.UTF_8)
        // Inserting at index 0 puts the SMIL before every other part.
        body.addPart(0, smilPart)

        req.body = body
        req.messageSize = size.toLong()
        req.messageClass = "personal".toByteArray(Charsets.UTF_8)
        // Expiry in seconds: 7 * 24 * 60 * 60 = 604800, one week.
        req.expiry = 7 * 24 * 60 * 60L

        try {
            // Reports start off. Only deliveryReport can change, to on when the delivery
            // report setting is on, and only while the context is still alive.
            req.priority = PduHeaders.PRIORITY_NORMAL
            req.readReport = PduHeaders.VALUE_NO
            req.deliveryReport = PduHeaders.VALUE_NO

            // Without a context the delivery report stays at VALUE_NO as set just above.
            val context = this.contextRef.get()
            if (context != null) {
                req.deliveryReport = if (App.get(context).preferences.isDeliveryReportsEnabled()) PduHeaders.VALUE_YES else PduHeaders.VALUE_NO
            }
        } catch (e: InvalidHeaderValueException) {
        }

        return req
    }

    /**
     * Returns null only when the context is already gone; otherwise it returns the thread Uri
     * after the try block, including when an exception was caught and logged there.
     */
    override fun doInBackground(vararg params: Unit): Uri? {
        val context = contextRef.get() ?: return null

        val parts = mutableListOf<MMSPart>()

        // A text part is added only for non-empty text, so a plain attachment sends as one part
        // plus SMIL.
        if (body != null && body != "") {
            val textPart = MMSPart()
            textPart.MimeType = "text/plain"
            textPart.Name = "text"
            textPart.Data = body.toByteArray(Charsets.UTF_8)
            parts += textPart
        }

        val part = MMSPart()
        part.MimeType = mimeType
        part.Name = "mms" + System.currentTimeMillis()
        part.Data = data
        parts += part

        try {
            App.log(
                "SendMmsTask.doInBackground",
                "Sending MMS of ${(this.data.size / 1024)} kB"
            )
            val req = buildRequest(arrayOf(recipient), null, parts)

            val outboxUri = Uri.parse("content://mms/outbox")
            val persister = PduPersister.getPduPersister(context)
            // Persists the request into the outbox and returns the Uri of the new message row.
            var messageUri = persister.persist(
                req, outboxUri,
                true, false, null, subscriptionId
            )

            context.contentResolver.query(messageUri, null, null, null, null).use { cursor ->
                if (cursor != null && cursor.moveToNext()) {
                    val inThreadId = cursor.getLong(cursor.getColumnIndex(Telephony.Mms.THREAD_ID))

                    // The stored row may land in a different thread than the one the task was
                    // given; it is moved back so the message shows up in this conversation.
                    if (inThreadId != this.threadId) {
                        App.log(
                            "SendMmsTask.sendMmsMessage",
                            "MMS saved to thread ${this.threadId} is in thread $inThreadId"
                        )
                        val values = ContentValues()
                        values.put(Telephony.Mms.THREAD_ID, this.threadId)
                        context.contentResolver.update(messageUri, values, null, null)
                    }
                }
            }

            // Syncs the thread after the row is in place and before the row is imported into the
            // app Provider.
            SyncService.syncThread(context, this.threadId)

            publishProgress()

            // Read the message into our Provider and update the uri to use.
            val providerRecord = Provider.importMessage(context, 1, messageUri.lastPathSegment?.toLong() ?: 0L)
            if (providerRecord == null) {
                App.logError(
                    "SendMmsTask.doInBackground",
                    Exception("Failed to read $messageUri into our provider")
                )
            } else {
                // From here messageUri points at the app's own Provider row, so the status update
                // and the PendingIntent both use that row; on import failure they keep the outbox
                // Uri.
                messageUri = ContentUris.withAppendedId(Provider.MESSAGES_URI, providerRecord.id)
            }

            // Update status column of this message
            var values = ContentValues(1)
            values.put("status", 32)
            context.contentResolver.update(messageUri, values, null, null)

            // Save the PDU bytes to a file that MmsSentReceiver deletes afterwards
            var ext = ".jpg"

            val directory = File(context.filesDir, "images")
            if (!directory.exists()) {
                directory.mkdirs()
            }
            // A random UUID plus ext gives a unique name; ext is already ".jpg", so the check
            // below leaves it unchanged.
            var uniqueFileName = UUID.randomUUID().toString()
            if (!ext.startsWith(".")) {
                ext = ".$ext"
            }
            uniqueFileName += ext
            val file = File(directory, uniqueFileName)

            // Broadcast back to our own MmsSentReceiver once sent
            val sentPendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, MmsSentReceiver::class.java)
                    .setData(messageUri)
                    .putExtra("content_uri", messageUri.toString())
                    .putExtra("threadId", threadId)
                    .putExtra("file_path", file.path),
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Encode the SendReq into PDU bytes
            val bytes = PduComposer(context, req).make()
            // The file must be fully written before sendMultimediaMessage reads it through
            // contentUri.
            BufferedOutputStream(FileOutputStream(file)).use { stream ->
                stream.write(bytes)
                stream.flush()
            }

            // Expose the PDU file through our FileProvider
            val contentUri = FileProvider.getUriForFile(
                context,
                "com.soltetix.messaging.fileprovider",
                file
            )

            val carrierConfig = Bundle()
            carrierConfig.putBoolean("enableGroupMms", false)
            // 300 * 1024 = 307200 bytes is passed as the maximum message size, and group MMS is
            // turned off.
            carrierConfig.putInt("maxMessageSize", 300 * 1024)

            // Pass the sent PDU's bytes with explicit permission on our ContentProvider URI
            val smsManager: SmsManager =
                if (this.subscriptionId != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
                } else {
                    SmsManager.getDefault()
                }
            smsManager.sendMultimediaMessage(
                context, contentUri,
                null, carrierConfig, sentPendingIntent
            )

        } catch (t: Exception) {
            App.logError("SendMmsTask.doInBackground", t)
        }

        return ContentUris.withAppendedId(Provider.THREADS_URI, threadId)
    }

    /**
     * Does nothing when the context is gone or uri is null, which happens only if doInBackground
     * returned early.
     */
    override fun onPostExecute(uri: Uri?) {
        val context = contextRef.get() ?: return

        if (uri != null) {
            App.logEvent(context, App.MessageEvent.MmsSent)

            // Update stats counters
            var settings = App.get(context).preferences
            // Each counter is written from its current value plus one; apply() saves
            // asynchronously.
            settings.prefs.edit().putInt(
                "statsSent",
                settings.statsSent + 1
            ).apply()
            settings = App.get(context).preferences
            settings.prefs.edit().putInt(
                "statsSent_v314",
                settings.statsSentV314 + 1
            ).apply()

            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent("com.soltetix.messenger.ACTION_MMS_SENT"))
        }
    }

    /**
     * Receives the result of sendMultimediaMessage() and marks the message as sent.
     */
    class MmsSentReceiver : BroadcastReceiver() {
        /**
         * The platform sets resultCode when it fires the PendingIntent built in doInBackground.
         */
        override fun onReceive(context: Context, serviceIntent: Intent) {

            val resultCode = this.resultCode
            // On any other result the row is not updated and only the PDU file is deleted.
            if (resultCode == Activity.RESULT_OK) {
                // The message Uri we attached to the PendingIntent
                val contentUri = serviceIntent.data
                            ?: Uri.parse(serviceIntent.getStringExtra("content_uri"))

                // Instead of re-inserting them,
                // we only update the necessary columns.
                val values = ContentValues(1)
                // Only type and status change, plus the message id when a SendConf arrives.
                values.put("type", 2)
                values.put("status", 0)

                // Parse the send confirmation returned with the result, if the platform gave one
                val response = serviceIntent.getByteArrayExtra(SmsManager.EXTRA_MMS_DATA)?.let {
                    PduParser(it, false).parse()
                }
                // Any other parsed PDU type, or no data at all, leaves the message id unset.
                if (response is SendConf) {
                    if (response.messageId != null) {
                        values.put(Telephony.Mms.MESSAGE_ID, String(response.messageId, Charsets.UTF_8))
                    }
                }

                // A failed update is swallowed so the file is still deleted and the delete is
                // still scheduled.
                try {
                    // Update the now sent message in the ContentProvider
                    context.contentResolver.update(contentUri, values, null, null)
                } catch (e: Exception) {
                }

                // Delete the PDU bytes file
                val filePath = serviceIntent.getStringExtra("file_path")
                if (filePath != null) {
                    File(filePath).delete()
                }

                // Notify the secret chat that the message was sent
                val messageId: Long = contentUri.lastPathSegment?.toLong() ?: 0L

                // Falls back to thread 0 when the extra is missing.
                val threadId = serviceIntent.getLongExtra("threadId", 0L)
                App.get(context).secretChat.scheduleMessageDelete(threadId, messageId)
            } else {
                // Log the failure
                App.log("SendMmsTask.MmsSentReceiver","MMS send failed: $resultCode")
                // On failure the row keeps its outbox status and only the PDU file is removed.
                serviceIntent.getStringExtra("file_path")?.let { File(it).delete() }
            }
        }
    }
}
