/*
 * Builds an MMS NotifyResp.ind PDU with status "retrieved" and sends it through the platform MMS
 * API. The stored bytes are used as the PDU's transaction id. The composed bytes are written to a
 * uniquely named file under the app's files/images directory and exposed through a FileProvider
 * content URI. The URI is passed to SmsManager.sendMultimediaMessage. The nested receiver gets the
 * send result, logs a failure and deletes the file. Errors from composing or writing are logged,
 * and the task returns Unit either way.
 */
package com.soltetix.messenger;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.NotifyRespInd;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduHeaders;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import kotlin.Unit;

public final class WapNotifyRespTask extends AsyncTask {
    public final Context context;
    /**
     * Passed to NotifyRespInd as the transaction id of the response.
     */
    public final byte[] pdu;

    public WapNotifyRespTask(Context context, byte[] pdu) {
        this.context = context;
        this.pdu = pdu;
    }

    @Override
    public Object doInBackground(Object[] params) {
        try {
            NotifyRespInd notifyRespInd = new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION, this.pdu, PduHeaders.STATUS_RETRIEVED);
            File dir = new File(this.context.getFilesDir(), "images");
            // If the directory cannot be created, opening the file below throws an IOException,
            // which is logged.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // A random UUID name keeps responses that are built at the same time from writing to
            // one file.
            String fileName = UUID.randomUUID() + ".dat";
            final File file = new File(dir, fileName);
            byte[] bytes = new PduComposer(this.context, notifyRespInd).make();
            // the PDU is handed to the system MMS service through a content URI
            try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file))) {
                stream.write(bytes);
                stream.flush();
            }
            // FileProvider throws IllegalArgumentException if the file lies outside the paths
            // configured for this authority.
            Uri uri = FileProvider.getUriForFile(this.context, "com.soltetix.messaging.fileprovider", file);
            // The file path travels in the broadcast so the receiver can delete the file after the
            // platform has read it.
            PendingIntent sentIntent = PendingIntent.getBroadcast(this.context, 0,
                    new Intent(this.context, NotifyRespSentReceiver.class).setData(uri).putExtra("file_path", file.getPath()),
                    PendingIntent.FLAG_CANCEL_CURRENT | App.PENDINGINTENT_FLAG_IMMUTABLE);
            // Null location URL and config overrides: the platform uses its defaults. The result
            // arrives later through sentIntent.
            SmsManager.getDefault().sendMultimediaMessage(this.context, uri, null, null, sentIntent);
        } catch (MmsException e) {
            App.logError("WapNotifyRespTask.doInBackground", e);
        } catch (IOException e) {
            App.logError("WapNotifyRespTask.doInBackground", e);
        }
        return Unit.INSTANCE;
    }

    /** Logs a failed send and removes the temporary PDU file. */
    public static final class NotifyRespSentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getResultCode() != Activity.RESULT_OK) {
                Log.e(NotifyRespSentReceiver.class.getName(), "MMS NotifyResp.ind send failed: " + getResultCode());
            }
            // The file is deleted whatever the result code is.
            String filePath = intent.getStringExtra("file_path");
            if (filePath != null) {
                new File(filePath).delete();
            }
        }
    }
}
