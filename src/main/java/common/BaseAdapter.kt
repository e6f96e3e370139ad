package common

import android.database.Cursor
import androidx.recyclerview.widget.RecyclerView

/** An adapter whose rows come from a cursor. */
abstract class BaseAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {
    /** The cursor moved to the row shown at [position], or null for a row without one. */
    abstract fun getCursorAt(position: Int): Cursor?
}
