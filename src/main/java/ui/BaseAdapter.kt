/*
 * Counts rows straight from items; subclasses fill items and must notify the adapter after
 * changing it.
 */
package ui

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

/** A list adapter over [items]. */
abstract class BaseAdapter<T>(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items = ArrayList<T>()

    override fun getItemCount() = items.size
}
