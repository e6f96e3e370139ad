package com.soltetix.messenger.translate

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A language row of the translation settings (listitem_sticker_sortable). */
class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view)
