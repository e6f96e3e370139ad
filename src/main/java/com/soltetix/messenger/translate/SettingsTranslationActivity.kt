/*
 * Shows a translation on/off switch and a list of languages, each row offering download or delete.
 * The switch starts from the "translate" preference, which defaults to true. Rows first render as
 * not downloaded. When ML Kit's RemoteModelManager reports the downloaded translate models, their
 * language codes fill downloadedLanguages and the list is redrawn. Each row's icon, tint and click
 * listener then reflect that state.
 */
package com.soltetix.messenger.translate

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import base.BaseActivity

import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel

import com.soltetix.messaging.R

import settings.SettingsClickListener

import translator.LanguageClickListener
import translator.Translator

class SettingsTranslationActivity : BaseActivity() {
    /**
     * Holds the language codes of downloaded models, filled asynchronously after onCreate. Each
     * code is matched against the first element of a Translator.LANGUAGES pair.
     */
    val downloadedLanguages = ArrayList<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_translation)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<SwitchCompat>(R.id.switch_translate).isChecked = app().preferences.prefs.getBoolean("translate", true)
        findViewById<SwitchCompat>(R.id.switch_translate).setOnClickListener(SettingsClickListener(this))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // Reuses the sortable sticker row layout; binding hides its avatar and reorder
                // views.
                return LanguageViewHolder(layoutInflater.inflate(R.layout.listitem_sticker_sortable, parent, false))
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                holder.itemView.findViewById<View>(R.id.imageView_avatar).visibility = View.GONE
                holder.itemView.findViewById<View>(R.id.imageView_reorder).visibility = View.GONE
                // Each Translator.LANGUAGES pair holds the code matched against downloaded models
                // first and the shown title second.
                holder.itemView.findViewById<TextView>(R.id.textView_title).text = Translator.LANGUAGES[position].second
                val imageViewDelete: ImageView = holder.itemView.findViewById(R.id.imageView_delete)
                // Downloaded languages get a trash icon tinted textLighter, and the others get a
                // download icon tinted primary.
                imageViewDelete.setImageResource(if (downloadedLanguages.contains(Translator.LANGUAGES[position].first)) R.drawable.ic_trash_gray else R.drawable.ic_download)
                imageViewDelete.setColorFilter(ResourcesCompat.getColor(
                    imageViewDelete.resources,
                    if (downloadedLanguages.contains(Translator.LANGUAGES[position].first)) R.color.textLighter else R.color.primary,
                    null
                ), PorterDuff.Mode.SRC_ATOP)
                // The listener captures the downloaded flag as of this bind, so it changes only
                // after the row is rebound.
                imageViewDelete.setOnClickListener(LanguageClickListener(downloadedLanguages.contains(Translator.LANGUAGES[position].first), this@SettingsTranslationActivity, position))
            }

            // The row count is fixed at 59. Positions 0 to 58 index Translator.LANGUAGES, so that
            // list must hold at least that many entries.
            override fun getItemCount() = 59

        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        loadBanner(findViewById(R.id.adViewContainer))
        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel::class.java)
            .addOnSuccessListener { models ->
                if (!isFinishing) {
                    downloadedLanguages.addAll(models.map { language -> language.language })
                    // The whole list is refreshed because any row's state may have changed.
                    adapter.notifyDataSetChanged()
                }
            }
    }

    companion object {
        const val DEFAULT_CODE = 0
    }
}
