/*
 * Wraps a cursor-backed adapter, adding one search row at position 0 and shifting every wrapped
 * position down by one. Text typed into that row goes through the query setter, which redraws the
 * row and reports the new text to onSearch.
 */
package common

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.soltetix.messaging.R

/** Puts a search row (listitem_search) above the wrapped adapter's rows; typing calls onSearch. */
open class SearchAdapter<VH : RecyclerView.ViewHolder>(
    private val wrapped: BaseAdapter<VH>, private val onSearch: ((String) -> Unit)?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var speechLauncher: (() -> Unit)? = null

    var query: String = ""
        set(value) {
            // Returning on equal text means the afterTextChanged fired by onBindViewHolder's
            // setText neither notifies nor searches a second time.
            if (field == value) return
            field = value
            notifyItemChanged(0)
            onSearch?.invoke(value)
        }

    fun setSpeechLauncher(launcher: () -> Unit) {
        speechLauncher = launcher
    }

    /**
     * The search row is counted even when the wrapped adapter is empty.
     */
    override fun getItemCount() = wrapped.itemCount + 1

    /**
     * TYPE_SEARCH is 0, so wrapped adapters must not use view type 0, or their rows would be built
     * as search rows.
     */
    override fun getItemViewType(position: Int) = if (position == 0) TYPE_SEARCH else wrapped.getItemViewType(position - 1)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType != TYPE_SEARCH) return wrapped.onCreateViewHolder(parent, viewType)
        val view = LayoutInflater.from(parent.context).inflate(R.layout.listitem_search, parent, false)
        view.findViewById<EditText>(R.id.editText_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                query = s.toString()
            }
        })
        // Does nothing until setSpeechLauncher has been called.
        view.findViewById<View>(R.id.button_speech).setOnClickListener { speechLauncher?.invoke() }
        return object : RecyclerView.ViewHolder(view) {}
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            val input = holder.itemView.findViewById<EditText>(R.id.editText_search)
            // Writing only text that differs keeps the user's caret where it is while typing.
            if (input.text.toString() != query) input.setText(query)
        } else {
            // The cast holds because every non-search holder was created by
            // wrapped.onCreateViewHolder.
            wrapped.onBindViewHolder(holder as VH, position - 1)
        }
    }

    companion object {
        const val TYPE_SEARCH = 0
    }
}
