/*
 * A vertical LinearLayout that inflates the empty-list layout and fills its image, title, body
 * text and progress bar, showing or hiding each part. Callers reuse one instance, calling
 * showEmptyState or show to fill it and hide to remove it from layout.
 */
package com.soltetix.messenger.utils

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.soltetix.messaging.R

class EmptyListView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    init {
        View.inflate(context, R.layout.view_empty_list, this)
        orientation = VERTICAL
        // Converts 24dp to pixels; at density 2.0 this is 48px top and bottom and 96px left and
        // right.
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        setPadding(2 * padding, padding, 2 * padding, padding)
    }

    fun hide() {
        visibility = View.GONE
    }

    /**
     * All four arguments are resource ids. The image is shown only outside landscape, a label of 0
     * hides the title, and size is set as the body text's string resource.
     */
    fun showEmptyState(image: Int, label: Int, size: Int, showProgress: Boolean) {
        findViewById<ImageView>(R.id.imageView).apply {
            visibility = if (context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                setImageResource(image)
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        findViewById<TextView>(R.id.textView_title).apply {
            if (label != 0) {
                setText(label)
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        findViewById<TextView>(R.id.textView_text).setText(size)
        findViewById<View>(R.id.progressBar).visibility = if (showProgress) View.VISIBLE else View.GONE
        // The view itself is made visible last, so a call after hide always brings it back.
        visibility = View.VISIBLE
    }

    companion object {
        const val DEFAULT_STATE = 0

        @JvmStatic
        fun show(view: EmptyListView, image: Int, label: Int, size: Int) {
            view.showEmptyState(image, label, size, false)
        }
    }
}
