/*
 * An AppCompatEditText that tells the keyboard it accepts images and passes committed content to
 * richContentListener. It also lets imeListener take key events before the input method sees them.
 */
package com.soltetix.messenger.utils

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

class ImeEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    var imeListener: ((Int, KeyEvent?) -> Boolean)? = null
    var richContentListener: ((InputContentInfoCompat) -> Unit)? = null

    override fun onCreateInputConnection(editorInfo: EditorInfo): InputConnection? {
        // From Android 12 the base class writes the content types itself, so this comes after it
        val connection = super.onCreateInputConnection(editorInfo)
        EditorInfoCompat.setContentMimeTypes(editorInfo, arrayOf("image/*"))
        // Returns true, telling the keyboard the content was accepted, only when
        // richContentListener is set; otherwise the commit is refused.
        val listener = InputConnectionCompat.OnCommitContentListener { inputContentInfo, _, _ ->
            richContentListener?.let {
                it(inputContentInfo)
                true
            } ?: false
        }
        // A null base connection stays null, so no wrapper is made and no content types reach the
        // keyboard through it.
        return connection?.let { InputConnectionCompat.createWrapper(it, editorInfo, listener) }
    }

    /**
     * When imeListener is set its result replaces the default handling entirely; the base method
     * runs only when the listener is null.
     */
    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean =
            imeListener?.invoke(keyCode, event) ?: super.onKeyPreIme(keyCode, event)

    companion object {
        const val DEFAULT_FLAGS = 0
    }
}
