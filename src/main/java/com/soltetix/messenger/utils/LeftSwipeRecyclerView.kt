/*
 * A RecyclerView that turns a drag past the touch slop into a swipe, shifting every visible row
 * sideways while the drag is mostly horizontal and snapping all rows back to zero on release or
 * cancel. onInterceptTouchEvent records the down point and claims the gesture once the slop is
 * crossed, so onTouchEvent receives the moves it acts on. The offset is also copied into the
 * adapter. The adapter must be a SwipeAdapter and every row holder a SwipeViewHolder, or the casts
 * throw.
 */
package com.soltetix.messenger.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import model.Item
import ui.BaseAdapter
import kotlin.math.abs

class LeftSwipeRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

	/**
	 * Zero means not loaded yet; it is read from ViewConfiguration on the first intercepted event.
	 */
	private var mTouchSlop: Int = 0

	private var swiping: Boolean = false
	private var swipeOffset: Float = 0f
	/**
	 * A value of -1 means no down point is recorded, and while it holds no move can start a swipe.
	 */
	private var downX: Float = -1f
	private var downY: Float = -1f

	abstract class SwipeViewHolder(view: View) : ViewHolder(view) {

		abstract fun applyOffset(offset: Float)
	}

	abstract class SwipeAdapter(context: Context) : BaseAdapter<Item>(context) {

		var offset: Float = 0f
	}

	override fun onInterceptTouchEvent(event: MotionEvent): Boolean {

		if (mTouchSlop == 0) {
			mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
		}

		when (event.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
				downX = event.x
				downY = event.y
				swiping = false
			}
			MotionEvent.ACTION_MOVE -> {

				if (!swiping) {
					// Either axis counts: with a slop of 16, a move from x=100 to x=120 (20 ≥ 16)
					// or a purely vertical move of 16 sets swiping.
					swiping = downX != -1f
						&& (abs(downX - event.x) >= mTouchSlop
						|| abs(downY - event.y) >= mTouchSlop)
				}

				// Returning true takes the rest of the gesture from the child views, so
				// onTouchEvent gets the moves.
				return swiping
			}
			MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {

				// Keep the gesture while rows are still shifted
				if (swipeOffset != 0f)
					return true
			}
		}

		return super.onInterceptTouchEvent(event)
	}

	override fun onTouchEvent(e: MotionEvent): Boolean {

		when (e.actionMasked) {
			MotionEvent.ACTION_MOVE -> {

				if (!swiping) {
					swiping = downX != -1f
						&& (abs(downX - e.x) >= mTouchSlop
						|| abs(downY - e.y) >= mTouchSlop)
				}

				// Only a mostly horizontal drag shifts the rows; a vertical one just scrolls.
				if (swiping && abs(downX - e.x) > abs(downY - e.y)) {
					// Negative for a leftward drag: down at x=300 and now at x=220 gives -80.
					swipeOffset = e.x - downX
					(adapter as SwipeAdapter).offset = swipeOffset

					for (i in 0 until childCount) {
						(getChildViewHolder(getChildAt(i)) as SwipeViewHolder).applyOffset(swipeOffset)
					}
				}
			}
			MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {

				if (e.actionMasked == MotionEvent.ACTION_UP) {
					// A release that never crossed the slop counts as a tap.
					if (!swiping) {
						performClick()
					}
				}

				downX = -1f
				downY = -1f
				swiping = false

				// Rows are only redrawn if they were shifted, and they always return to zero.
				if (swipeOffset != 0f) {
					swipeOffset = 0f
					(adapter as SwipeAdapter).offset = 0f

					for (i in 0 until childCount) {
						(getChildViewHolder(getChildAt(i)) as SwipeViewHolder).applyOffset(swipeOffset)
					}
				}
			}
		}

		return super.onTouchEvent(e)
	}
}
