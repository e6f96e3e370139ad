/*
 * Builds and sends outgoing MMS messages and records MMS rows in the system Telephony provider.
 * sendMms assembles a PDU body from the message's text, its attachments and a SMIL layout, and
 * wraps it in a SendReq. It writes the composed bytes to a file in the app's files directory and
 * hands a FileProvider URI for that file to SmsManager, together with a PendingIntent aimed at
 * MmsSentReceiver. When the system reports a successful send, the receiver updates the row, stores
 * the carrier's message ID, deletes the file and schedules deletion through SecretChat.
 * saveMessage separately inserts the row, its address and its parts, either inline or on a pool
 * thread through SaveMessageRunnable.
 */
package com.soltetix.messenger.db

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
import androidx.core.content.FileProvider
import model.MessageRow
import chat.SaveMessageRunnable
import com.google.android.mms.InvalidHeaderValueException
import com.google.android.mms.pdu_alt.CharacterSets
import com.google.android.mms.pdu_alt.EncodedStringValue
import com.google.android.mms.pdu_alt.GenericPdu
import com.google.android.mms.pdu_alt.PduBody
import com.google.android.mms.pdu_alt.PduComposer
import com.google.android.mms.pdu_alt.PduHeaders
import com.google.android.mms.pdu_alt.PduParser
import com.google.android.mms.pdu_alt.PduPart
import com.google.android.mms.pdu_alt.SendConf
import com.google.android.mms.pdu_alt.SendReq
import com.soltetix.messenger.App
import com.soltetix.messenger.secretchat.SecretChat
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class MmsHelper {
    companion object {
        /**
         * Sends an MMS with the given parts.
         *
         * @param context The context.
         * @param message The message which was saved in the database before to be displayed in chat.
         */
        @JvmStatic
        fun sendMms(
            context: Context,
            message: MessageRow
        ) {
            // This app-provider URI becomes the data of the sent intent, so the receiver knows
            // which row to update once the send finishes.
            val messageUri = ContentUris.withAppendedId(
                Provider.MESSAGES_URI,
                message.id
            )
            // The preference is read once here and decides the final delivery-report header below.
            val deliveryReport = App.get(context).preferences.isDeliveryReportsEnabled()

            // Create the message PDU
            val pduBody = PduBody()
            // Sums the byte length of every part's data, SMIL included. For example, a 5-byte
            // body, a 20,000-byte image and a 200-byte SMIL part give 20,205.
            var messageSize = 0L

            // Add text part
            if (message.body != null && message.body != "") {
                // The text part is built only for a non-null, non-empty body, and it uses the
                // fixed location and content ID "text".
                val textPart = PduPart()
                textPart.setCharset(CharacterSets.UTF_8)
                textPart.setContentType("text/plain".toByteArray(Charsets.UTF_8))
                textPart.setContentLocation("text".toByteArray(Charsets.UTF_8))
                textPart.setContentId("text".toByteArray(Charsets.UTF_8))
                textPart.setData(message.body?.toByteArray(Charsets.UTF_8))
                messageSize += textPart.data.size
                pduBody.addPart(textPart)
            }

            // Add media parts
            if (message.parts != null) {
                for (attachment in message.parts!!.withIndex()) {
                    // The loop index keeps IDs distinct even when several parts are built in the
                    // same millisecond, giving mms<millis>_0, mms<millis>_1 and so on.
                    val partId =
                        "mms" + System.currentTimeMillis() + '_' + attachment.index
                    val mediaPart = PduPart()
                    mediaPart.setContentType(attachment.value.contentType.toByteArray(Charsets.UTF_8))
                    mediaPart.setContentLocation(partId.toByteArray(Charsets.UTF_8))
                    mediaPart.setContentId(partId.toByteArray(Charsets.UTF_8))
                    mediaPart.setData(attachment.value.data)
                    messageSize += mediaPart.data.size
                    pduBody.addPart(mediaPart)
                }
            }

            // Create and add SMIL part
            val smil =
                "<smil xmlns=\"http://www.w3.org/2001/SMIL20/Language\"><head><layout/></head>" +
                        "<body><par dur=\"8000ms\"><img src=\"" + pduBody.getPart(pduBody.partsNum - 1).generateLocation() + "\"/>" +
                        "</par></body></smil>"
            // The SMIL part's own bytes are counted into messageSize like every other part.
            val smilPart = PduPart()
            smilPart.setContentId("smil".toByteArray(Charsets.UTF_8))
            smilPart.setContentLocation("smil.xml".toByteArray(Charsets.UTF_8))
            smilPart.setContentType("application/smil".toByteArray(Charsets.UTF_8))
            smilPart.setData(smil.toByteArray(Charsets.UTF_8))
            messageSize += smilPart.data.size
            // The SMIL part goes to index 0, after its reference was built, so it points at the
            // last content part (the last attachment, or the text part if there is none) and not
            // at itself.
            pduBody.addPart(0, smilPart)

            // Create the request
            val sendReq = SendReq()
            // Each send goes to one recipient, taken from message.address.
            sendReq.addTo(EncodedStringValue(message.address))
            // The PDU date is in seconds, so 5,000 ms becomes 5.
            sendReq.setDate(System.currentTimeMillis() / 1000)
            sendReq.setBody(pduBody)
            sendReq.setMessageSize(messageSize)
            sendReq.setMessageClass("personal".toByteArray(Charsets.UTF_8))
            // The expiry is 604,800 seconds.
            sendReq.setExpiry((60 * 60 * 24 * 7).toLong()) // a week
            // These setters can throw InvalidHeaderValueException, which is caught and dropped so
            // that building the request continues.
            try {
                sendReq.setPriority(PduHeaders.PRIORITY_NORMAL)
                sendReq.setReadReport(PduHeaders.VALUE_NO)
                sendReq.setDeliveryReport(PduHeaders.VALUE_NO)
                // This second call replaces the header set on the previous line, so the preference
                // decides whether a delivery report is requested.
                sendReq.setDeliveryReport(if (deliveryReport) PduHeaders.VALUE_YES else PduHeaders.VALUE_NO)
            } catch (ignored: InvalidHeaderValueException) {
            }

            // Write the binary PDU data to a temporary file
            val tempDir = File(context.getFilesDir(), "images")
            // The directory must exist before FileOutputStream can create the file inside it.
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }
            val extension = ".jpg"
            // A random UUID gives each send its own file, named <uuid>.jpg because the extension
            // already starts with a dot.
            val filename: String = UUID.randomUUID().toString() + if (extension.startsWith(".")) extension else ".$extension"
            val tempFile = File(tempDir, filename)

            // Send the MMS through the system
            val sentIntent: Intent = Intent(context, MmsSentReceiver::class.java)
                    .setData(messageUri)
                    .putExtra("threadId", message.threadId)
                    .putExtra("file_path", tempFile.getPath())
            // Request code 0 is shared by every send, but PendingIntent matching includes the data
            // URI, so each message row gets its own PendingIntent. FLAG_UPDATE_CURRENT refreshes
            // the extras when the same row is sent again.
            val sentPI = PendingIntent.getBroadcast(
                    context,
                    0,
                sentIntent, PendingIntent.FLAG_UPDATE_CURRENT or App.PENDINGINTENT_FLAG_IMMUTABLE
            )

            // The composed PDU is fully written and flushed before sendMultimediaMessage runs,
            // because the system reads the file after that call.
            val pduData = PduComposer(context, sendReq).make()
            BufferedOutputStream(FileOutputStream(tempFile)).use {
                it.write(pduData)
                it.flush()
            }

            // The files directory is private, so the system MMS service reads the PDU through a
            // content URI granted by the FileProvider.
            val contentUri = FileProvider.getUriForFile(context, "com.soltetix.messaging.fileprovider", tempFile)

            // These overrides turn off group MMS and cap the message at 300 × 1024 = 307,200
            // bytes.
            val carrierConfig = Bundle()
            carrierConfig.putBoolean(SmsManager.MMS_CONFIG_GROUP_MMS_ENABLED, false)
            carrierConfig.putInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, 300 * 1024)

            // A specific SIM's manager is used only when a subscription ID is set (not -1) and the
            // API level is 22 or higher; otherwise the default manager is used.
            val smsManager: SmsManager = if (message.subscriptionId != -1 && Build.VERSION.SDK_INT >= 22) {
                SmsManager.getSmsManagerForSubscriptionId(message.subscriptionId)
            } else {
                SmsManager.getDefault()
            }
            // The call returns at once, and the outcome arrives later through sentPI at
            // MmsSentReceiver.
            smsManager.sendMultimediaMessage(context, contentUri, null, carrierConfig, sentPI)
        }

        /**
         * @param callback Called when message row is saved. Called by main thread.
         */
        @JvmStatic
        fun saveMessage(
            context: Context,
            message: MessageRow,
            callback: ((Uri?) -> Unit)?
        ): Uri? {
            // With a callback, the work runs on the AsyncTask pool and this method returns null
            // immediately instead of the row URI.
            if (callback != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(SaveMessageRunnable(context, message, callback))
                return null
            }

            // The synchronous path below runs on the calling thread.
            val values = ContentValues()
            values.put(Telephony.Mms.THREAD_ID, message.threadId)
            values.put(Telephony.Mms.MESSAGE_BOX, message.box)
            // Milliseconds are divided down to whole seconds, so 1,500 ms is stored as 1.
            values.put(
                    Telephony.Mms.DATE,
                    message.date / 1000
            ) // NOTE: Date is in seconds
            values.put(Telephony.Mms.READ, if (message.read) 1 else 0) // 0 means unread
            // SEEN follows READ, so a read message is also marked seen.
            values.put(Telephony.Mms.SEEN, if (message.read) 1 else 0)
            values.put(Telephony.Mms.STATUS, message.status)
            // The subscription column is written only on API 22 and higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                values.put(Telephony.Mms.SUBSCRIPTION_ID, message.subscriptionId)
            }
            val uri = context.getContentResolver()
                    .insert(Telephony.Mms.CONTENT_URI, values)
            if (uri == null) {
                return null
            }

            val messageId = uri.getLastPathSegment()?.toLongOrNull()
            if (messageId == null) {
                return null
            }

            // Insert address
            val addrValues = ContentValues()
            addrValues.put(Telephony.Mms.Addr.ADDRESS, message.address)
            addrValues.put(
                    Telephony.Mms.Addr.CHARSET,
                    CharacterSets.UTF_8.toString()
            )
            // Inbox messages store the address as the sender (FROM); every other box stores it as
            // the recipient (TO).
            addrValues.put(
                    Telephony.Mms.Addr.TYPE,
                    if (message.box == Telephony.Mms.MESSAGE_BOX_INBOX) PduHeaders.FROM else PduHeaders.TO
            )
            // The result of this insert is not checked, so a failed address insert does not stop
            // the parts from being saved.
            context.getContentResolver()
                    .insert(Uri.parse("content://mms/$messageId/addr"), addrValues)

            // Insert media parts
            if (message.parts != null) {
                for (attachment in message.parts!!) {
                    // Insert part
                    val partValues = ContentValues()
                    partValues.put(Telephony.Mms.Part.MSG_ID, messageId)
                    partValues.put(Telephony.Mms.Part.CONTENT_TYPE, attachment.contentType)
                    // The content ID is the current time in milliseconds wrapped in angle
                    // brackets.
                    partValues.put("cid", "<" + System.currentTimeMillis() + ">")
                    val partUri = context.getContentResolver()
                            .insert(Uri.parse("content://mms/$messageId/part"), partValues)
                    // A part whose row or output stream cannot be created is skipped, and the
                    // remaining parts are still saved.
                    if (partUri == null) {
                        continue
                    }

                    // Write data to part file
                    val os = context.getContentResolver().openOutputStream(partUri)
                    if (os == null) {
                        continue
                    }
                    // use closes the stream even if the write throws.
                    os.use {
                        it.write(attachment.data)
                    }
                }
            }

            // Dispatch sync event
            SyncService.syncThread(context, message.threadId)
            // This URI belongs to the Telephony MMS table, not the app's Provider. The sync call
            // above runs only when the row and its ID were obtained.
            return uri
        }
    }

    /**
     * Receives the PendingIntent that sendMms passes to SmsManager and reads the send result
     * through resultCode.
     */
    class MmsSentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only a successful send updates the row; a failure is logged and its temp file
            // deleted.
            if (resultCode == Activity.RESULT_OK) {
                val data = intent.getData() ?: return // No message URI, nothing to update

                // Update the type and status of the message
                val updateValues = ContentValues(1)
                // These two values are written to the row at the intent's data URI, which is the
                // app-provider URI built in sendMms.
                updateValues.put("type", 2)
                updateValues.put("status", 0)

                val response: GenericPdu?
                val pduData: ByteArray? = intent.getByteArrayExtra("android.telephony.extra.MMS_DATA")
                // The send-confirmation PDU comes in this extra. When the extra is absent,
                // response stays null and no message ID is stored.
                response = if (pduData != null) PduParser(pduData, false).parse() else null
                // Only a SendConf carries the carrier-assigned message ID. Any other PDU type, or
                // null, leaves just the type and status updates.
                if (response is SendConf) {
                    if (response.getMessageId() != null) {
                        val messageId: ByteArray = response.getMessageId()
                        updateValues.put(
                                Telephony.BaseMmsColumns.MESSAGE_ID,
                                String(messageId, Charsets.UTF_8)
                        )
                    }
                }
                // A failed update is caught so that deleting the file and scheduling the message
                // deletion still happen.
                try {
                    context.getContentResolver()
                            .update(data, updateValues, null, null)
                } catch (exception: Exception) {
                    // ignored
                }

                // Delete the temp file
                val filePath = intent.getStringExtra("file_path")
                // The path comes from the extra set in sendMms. Without it, no file is deleted.
                if (filePath != null) {
                    File(filePath).delete()
                }

                val secretChat: SecretChat = App.get(context).secretChat
                // threadId defaults to 0 when the extra is missing, and the message ID is parsed
                // from the data URI's last segment.
                secretChat.scheduleMessageDelete(
                        intent.getLongExtra("threadId", 0),
                        data.getLastPathSegment()?.toLong() ?: 0
                )
            } else {
                // On any non-OK result, the row is left unchanged; only the result code is logged.
                App.log(
                        "MmsHelper.MmsSentReceiver",
                        "MMS send failed: $resultCode"
                )
                intent.getStringExtra("file_path")?.let { File(it).delete() }
            }
        }
    }
}
