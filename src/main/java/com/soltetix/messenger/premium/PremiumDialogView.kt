/*
 * Builds a dialog from a fixed layout: the constructor fills the image, title and message,
 * addButton appends buttons, setup creates the AlertDialog and show displays it. show does nothing
 * until setup has run, and a button closes the dialog only once it exists. Buttons may be added
 * before or after setup, since they go into the same view the dialog shows.
 */
package com.soltetix.messenger.premium

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.soltetix.messaging.R

/** A dialog with an image, a title, a message and the buttons added to it. */
class PremiumDialogView(val activity: Activity, imageRes: Int, val title: String, val message: String) {
    val view: View = activity.layoutInflater.inflate(R.layout.dialog_premium, null)
    var dialog: Dialog? = null

    init {
        view.findViewById<ImageView>(R.id.imageView).setImageResource(imageRes)
        view.findViewById<TextView>(R.id.textView_title).text = title
        view.findViewById<TextView>(R.id.textView_text).text = message
    }

    /** A button that runs [onClick], if given, and closes the dialog. */
    fun addButton(id: Int, text: String, onClick: (() -> Unit)?) {
        val button = Button(activity)
        button.id = id
        button.text = text
        button.setOnClickListener {
            onClick?.invoke()
            dialog?.dismiss()
        }
        view.findViewById<LinearLayout>(R.id.layout_buttons).addView(button)
    }

    fun setup() {
        dialog = AlertDialog.Builder(activity).setView(view).create()
    }

    fun show() {
        dialog?.show()
    }
}
