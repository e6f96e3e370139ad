/*
 * Two helpers bound to one QuickReplyView, holding no state beyond the view and reply they were
 * built with.
 */
package ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import com.soltetix.messenger.emoji.EmojiTextView
import com.soltetix.messenger.utils.QuickReplyView

/** Hands a tapped reply's text to the view's click listener. */
class ReplyClickListener(val replies: QuickReplyView, val reply: EmojiTextView) : View.OnClickListener {
    override fun onClick(view: View) {
        // Nothing happens while the view has no clickListener.
        replies.clickListener?.invoke(reply.text.toString())
    }
}

/** Redraws the replies when emoji resources have downloaded further. */
class DownloadProgressReceiver(val replies: QuickReplyView) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Invalidating each child redraws it without a new layout pass.
        for (index in 0 until replies.childCount) replies.getChildAt(index).invalidate()
    }
}
