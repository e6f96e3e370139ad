package com.soltetix.messenger.emoji

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A TextView for emoji text, such as a quick reply. */
class EmojiTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
