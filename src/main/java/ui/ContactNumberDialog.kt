/*
 * Builds and shows an AlertDialog titled with the name; tapping entry which passes numbers[which]
 * to listener, and show returns the dialog.
 */
package ui

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** Asks which of a contact's numbers to write to. */
class ContactNumberDialog(
    val context: Context, val numbers: Array<String>, val name: String, val photoUri: String?, val listener: (String) -> Unit
) {
    fun show(): AlertDialog = AlertDialog.Builder(context)
        .setTitle(name)
        .setItems(numbers) { _, which -> listener(numbers[which]) }
        .show()
}
