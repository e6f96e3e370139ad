/*
 * Interleaves ad placeholders among cursor rows by position arithmetic: isAd decides each slot,
 * getItemCount counts slots until every cursor row is placed, and getCursorAt maps a list position
 * back to a cursor row by subtracting the ads before it.
 */
package common

import android.content.Context
import android.database.Cursor
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Cursor rows (view type 10) with ad rows (lower types) at [adPosition] and then every
 * [adInterval] positions; -1 turns ads off. Ads are a stand-in (stubs/ads): a placeholder.
 */
abstract class SectionCursorAdapter<VH : RecyclerView.ViewHolder>(
    val context: Context, private var adPosition: Int, private var adInterval: Int
) : BaseAdapter<VH>() {
    private var cursor: Cursor? = null

    fun setAdPosition(position: Int) {
        adPosition = position
    }

    fun setAdInterval(interval: Int) {
        adInterval = interval
    }

    fun swapCursor(newCursor: Cursor?) {
        cursor = newCursor
    }

    /**
     * With adPosition 2 and adInterval 3, ads sit at 2, 5, 8 and so on; an interval of 0 leaves
     * only the ad at 2.
     */
    private fun isAd(position: Int) = adPosition >= 0 && position >= adPosition &&
        (position == adPosition || adInterval > 0 && (position - adPosition) % adInterval == 0)

    private fun adsBefore(position: Int) = (0 until position).count { isAd(it) }

    /**
     * Example: 4 rows with ads at 2 and 5 give rows at 0, 1, 3 and 4 and a count of 5; an empty
     * cursor gives 0.
     */
    override fun getItemCount(): Int {
        val rows = cursor?.count ?: 0
        var position = 0
        var placed = 0
        // ads go only before cursor rows, never after the last one
        while (placed < rows) {
            if (!isAd(position)) placed++
            position++
        }
        return position
    }

    override fun getItemViewType(position: Int) = if (isAd(position)) TYPE_AD else TYPE_ROW

    override fun getCursorAt(position: Int): Cursor? {
        if (isAd(position)) return null
        val cursor = cursor ?: return null
        // In that example position 4 has one ad before it, so it reads cursor row 3; the shared
        // cursor itself is returned, moved.
        return if (cursor.moveToPosition(position - adsBefore(position))) cursor else null
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        object : RecyclerView.ViewHolder(ads.AdPlaceholder.create(parent.context)) {} as VH

    override fun onBindViewHolder(holder: VH, position: Int) {
        if (getItemViewType(position) == TYPE_ROW) bindViewHolder(holder, getCursorAt(position))
    }

    abstract fun bindViewHolder(holder: VH, cursor: Cursor?)

    companion object {
        const val TYPE_AD = 1
        const val TYPE_ROW = 10
    }
}
