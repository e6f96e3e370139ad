/*
 * Shows one conversation addressed to the number in the intent data, with an input field, a send
 * button and quick replies. Both ways of sending go through send, which checks the SMS and
 * phone-state permissions, parks the send while the user is asked, and resumes it from
 * onRequestPermissionsResult under request code 2. Only a callback status of 0 clears the input,
 * on the UI thread.
 */
package com.soltetix.messenger.chat

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Telephony
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import base.BaseActivity
import com.soltetix.messaging.R
import com.soltetix.messenger.utils.ImeEditText
import com.soltetix.messenger.utils.QuickReplyView

/** The chat with the number of the intent's smsto: data: type and send, or tap a quick reply. */
class ChatActivity : BaseActivity() {
    private lateinit var number: String
    /** The send that waits for the permissions asked for. */
    private var pending: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // For smsto:+123 the scheme-specific part is +123; with no data the number is empty.
        number = intent.data?.schemeSpecificPart ?: ""
        findViewById<TextView>(R.id.textView_number).text = number
        val input = findViewById<ImeEditText>(R.id.editText_message)
        findViewById<View>(R.id.button_send).setOnClickListener {
            send(input.text.toString()) { input.setText("") }
        }
        val replies = findViewById<QuickReplyView>(R.id.quickReplyView)
        replies.clickListener = { send(it) {} }
        replies.visibility = View.VISIBLE
    }

    private fun send(text: String, onSent: () -> Unit) {
        if (text.isEmpty()) return
        val missing = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS)
            .filterNot { app().granted(it) }
        if (missing.isNotEmpty()) {
            // Only the latest parked send is kept; a second send while asking replaces this one.
            pending = { send(text, onSent) }
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), 2)
            return
        }
        // getOrCreateThreadId returns the system thread of this address, creating one if none
        // exists, so repeated sends to a number share a thread.
        val threadId = Telephony.Threads.getOrCreateThreadId(this, number)
        SendMessageTask(this, threadId, number, text, -1).sendTelegram { status, _ ->
            if (status == 0) runOnUiThread(onSent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The parked send is taken and cleared whatever the result, so a denial or another request
        // code drops it instead of replaying it later.
        val send = pending.also { pending = null }
        if (requestCode == 2 && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) send?.invoke()
    }
}
