/*
 * A row of EmojiTextView slots filled with the saved quick replies, then with default emojis. Each
 * slot gets a ReplyClickListener. Each time the view becomes visible it refills its slots and
 * animates in, with the whole row sliding up and the children staggered. A
 * DownloadProgressReceiver listens for download progress broadcasts only while the view is
 * attached.
 */
package com.soltetix.messenger.utils

import android.animation.ObjectAnimator
import android.content.Context
import android.content.IntentFilter
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.soltetix.messenger.App
import com.soltetix.messenger.emoji.EmojiTextView
import ui.DownloadProgressReceiver
import ui.ReplyClickListener

class QuickReplyView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs, DEFAULT_VALUE) {

	var clickListener: ((String) -> Unit)? = null
	
	val emojis = arrayOf("\ud83d\ude0d", "\ud83d\udc4d", "\ud83d\ude02", "\ud83d\udca9", "\ud83d\ude0e",
		"\ud83d\udc4e", "\ud83d\ude22")
	
	val progressReceiver = DownloadProgressReceiver(this)

	private fun populateReplies() {

		// In edit mode no preferences are read, so every slot gets a default emoji.
		val quickReplies = if (isInEditMode) {
			arrayListOf<String>()
		} else {
			App.get(context).preferences.quickReplies
		}

		var emojiIndex = 0

		for (index in 0 until childCount) {
			
			// Every child must be an EmojiTextView, or this cast throws.
			val view = getChildAt(index) as EmojiTextView

			view.setOnClickListener(ReplyClickListener(this, view))

			if (index < quickReplies.size) {
				view.text = quickReplies[index]
			} else {

				// Fill the remaining slots with default emojis not already in the list
				while (quickReplies.contains(emojis[emojiIndex])) emojiIndex++

				view.text = emojis[emojiIndex]
				emojiIndex++
			}
		}
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()

		// Paired with the unregister call in onDetachedFromWindow, so the receiver is live only
		// while the view is attached.
		LocalBroadcastManager.getInstance(context)
			.registerReceiver(progressReceiver, IntentFilter("com.soltetix.messenger.ResourceDownloadService.ACTION_DOWNLOAD_PROGRESS"))
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()

		LocalBroadcastManager.getInstance(context)
			.unregisterReceiver(progressReceiver)
	}

	override fun setVisibility(visibility: Int) {

		// Taken before the super call because super updates this.visibility.
		val wasVisibilityChanged = this.visibility != visibility

		super.setVisibility(visibility)

		if (wasVisibilityChanged && visibility == View.VISIBLE) {

			populateReplies()
			
			// The whole row rises from 48 dp below its place.
			val animator = ObjectAnimator.ofFloat(this, "translationY", 48 * resources.displayMetrics.density, 0f)
			animator.interpolator = DecelerateInterpolator()
			animator.duration = 400L
			animator.start()

			for (index in 0 until childCount) {

				val view = getChildAt(index)
				
				// Hidden first, so no child shows before its delayed fade begins.
				view.alpha = 0f

				ObjectAnimator.ofFloat(view, "translationY", 16 * resources.displayMetrics.density, 0f)
					.let { 
						it.interpolator = DecelerateInterpolator()
						it.duration = 400L
						// Long integer division staggers the children: child 3 slides after 1200/7
						// = 171 ms and fades after 120 ms.
						it.startDelay = (400L * index) / 7
						it.start()
					}

				ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
					.let { 
						it.interpolator = DecelerateInterpolator()
						it.duration = 400L
						it.startDelay = (400L * index) / 10
						it.start()
					}
			}
		}
	}
	
	companion object {

		private val DEFAULT_VALUE = 0
	}
}
