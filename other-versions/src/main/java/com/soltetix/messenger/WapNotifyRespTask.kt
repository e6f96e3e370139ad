/*
 * Sends an MMS notification response in the background and cleans up after it. doInBackground
 * wraps pduData in a NotifyRespInd and composes it to bytes. It writes the bytes to a new .dat
 * temp file and passes that file's URI, the SmsManager and a sent PendingIntent to o0_2.g. When
 * the result broadcast arrives, NotifyRespSentReceiver logs any failure and deletes the temp file
 * named in the intent.
 */
package com.soltetix.messenger

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.telephony.SmsManager
import android.util.Log
import androidx.core.content.FileProvider
import com.applovin.exoplayer2.b.o0_2
import com.google.android.mms.MmsException
import com.google.android.mms.pdu_alt.NotifyRespInd
import com.google.android.mms.pdu_alt.PduComposer
import files.TempFileCreator
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class WapNotifyRespTask(val context: Context, val pduData: ByteArray?) :
    AsyncTask<Unit, Unit, Unit>() {
    /**
     * MmsException and IOException are only logged, and the task ends normally without a retry.
     */
    override fun doInBackground(vararg params: Unit) {
        try {
            val notifyRespInd = NotifyRespInd(
                18,
                pduData, 129
            )
            val file = TempFileCreator(context).createFile(".dat")
            val pdu = PduComposer(context, notifyRespInd).make()
            // use closes the stream even if write throws, and the flush puts the whole PDU in the
            // file before its URI is passed on.
            BufferedOutputStream(FileOutputStream(file)).use { out ->
                out.write(pdu)
                out.flush()
            }
            val fileUri = FileProvider.b(context, file)
            // Request code 0 is shared by every response, but the file's URI as data keeps each
            // PendingIntent apart, so FLAG_CANCEL_CURRENT cancels no earlier response's.
            val sentIntent = PendingIntent.getBroadcast(
                context, 0, Intent(context, NotifyRespSentReceiver::class.java)
                    .setData(fileUri).putExtra("file_path", file.path),
                PendingIntent.FLAG_CANCEL_CURRENT or App.IMMUTABLE_FLAG
            )
            val smsManager = SmsManager.getDefault();
            o0_2.g(sentIntent, context, fileUri, smsManager)
        } catch (e: MmsException) {
            App.logException("WapNotifyRespTask.doInBackground", e)
        } catch (e: IOException) {
            App.logException("WapNotifyRespTask.doInBackground", e)
        }
    }

    class NotifyRespSentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any result other than RESULT_OK is logged with its code, but the file is deleted
            // either way.
            if (resultCode != Activity.RESULT_OK)
                Log.e(
                    NotifyRespSentReceiver::class.java.getName(),
                    "MMS NotifyResp.ind send failed: $resultCode"
                )
            // A missing file_path extra skips the deletion.
            intent.getStringExtra("file_path")?.let { path ->
                File(path).delete()
            }
        }
    }
}
