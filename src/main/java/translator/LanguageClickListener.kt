/*
 * Toggles one ML Kit translation model: position picks the language code from
 * Translator.LANGUAGES, and downloaded, fixed when the listener is made, decides between deleting
 * and downloading.
 */
package translator

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.soltetix.messaging.R
import com.soltetix.messenger.translate.SettingsTranslationActivity

/** Deletes a downloaded language model, or downloads a missing one; the row follows. */
class LanguageClickListener(val downloaded: Boolean, val activity: SettingsTranslationActivity, val position: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        val language = Translator.LANGUAGES[position].first
        val model = TranslateRemoteModel.Builder(language).build()
        val manager = RemoteModelManager.getInstance()
        // Default DownloadConditions set no Wi-Fi or charging requirement.
        val task = if (downloaded) manager.deleteDownloadedModel(model) else manager.download(model, DownloadConditions.Builder().build())
        // Only a successful task updates downloadedLanguages and redraws the row; a failure leaves
        // both as they were.
        task.addOnSuccessListener {
            if (downloaded) activity.downloadedLanguages.remove(language) else activity.downloadedLanguages.add(language)
            activity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemChanged(position)
        }
    }
}
