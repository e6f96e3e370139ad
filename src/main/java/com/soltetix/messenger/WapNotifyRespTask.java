package com.soltetix.messenger;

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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import kotlin.Unit;

/**
 * Builds a NotifyResp.ind for an MMS notification and sends it through the system MMS service. The
 * pdu bytes are passed as the indication's transaction id.
 */
public final class WapNotifyRespTask extends AsyncTask {
    public final Context context;
    public final byte[] pdu;

    public WapNotifyRespTask(Context context, byte[] pdu) {
        this.context = context;
        this.pdu = pdu;
    }

    @Override
    public Object doInBackground(Object[] params) {
        try {
            NotifyRespInd notifyRespInd = new NotifyRespInd(18, this.pdu, 129);
            Context context = this.context;
            File filesDir = context.getFilesDir();
            File dir = new File(filesDir, "images");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // A random name keeps concurrent responses from sharing a file.
            String fileName = UUID.randomUUID().toString() + (!".dat".startsWith(".") ? "." + ".dat" : ".dat");
            final File file = new File(dir, fileName);
            final Context fileContext = this.context;
            byte[] bytes = new PduComposer(this.context, notifyRespInd).make();
            // the PDU is handed to the system MMS service through a content URI
            try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file))) {
                stream.write(bytes);
                stream.flush();
            }
            // getUriForFile throws IllegalArgumentException for a file outside the paths
            // configured for this authority.
            Uri uri = FileProvider.getUriForFile(fileContext, "com.soltetix.messaging.fileprovider", file);
            PendingIntent sentIntent = PendingIntent.getBroadcast(this.context, 0,
                    new Intent(this.context, NotifyRespSentReceiver.class).setData(uri).putExtra("file_path", file.getPath()),
                    PendingIntent.FLAG_CANCEL_CURRENT | App.PENDINGINTENT_FLAG_IMMUTABLE);
            // The send completes asynchronously, so the file must outlive this call.
            // NotifyRespSentReceiver removes it, reading the path from the intent extra.
            SmsManager.getDefault().sendMultimediaMessage(this.context, uri, null, null, sentIntent);
        } catch (MmsException e) {
            App.Companion.logError("WapNotifyRespTask.doInBackground", e);
        } catch (IOException e) {
            App.Companion.logError("WapNotifyRespTask.doInBackground", e);
        }
        return Unit.INSTANCE;
    }

    /** Logs a failed send and removes the temporary PDU file. */
    public static final class NotifyRespSentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is RESULT_OK; any other code is a failure.
            if (getResultCode() != -1) {
                String name = NotifyRespSentReceiver.class.getName();
                Log.e(name, "MMS NotifyResp.ind send failed: " + getResultCode());
            }
            String stringExtra = intent.getStringExtra("file_path");
            if (stringExtra != null) {
                // The file is deleted whether or not the send succeeded.
                new File(stringExtra).delete();
            }
        }
    }
}
