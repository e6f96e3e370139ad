/*
 * Loads the bundled sticker list from stickers.json once, at construction, and compares its length
 * with the stored index of the last sticker reached.
 */
package com.soltetix.messenger.stickers

import android.content.Context
import com.google.gson.Gson

/** The shipped sticker set (assets/stickers.json) and how far the user got through it. */
class StickerSettings(context: Context) {
    class StickerSet(val stickers: List<String> = emptyList())

    val prefs = context.getSharedPreferences("stickers", Context.MODE_PRIVATE)

    /**
     * Null when the asset is missing or can't be parsed, which anyStickerLeft reads as nothing
     * left.
     */
    val stickerSet: StickerSet? = try {
        context.assets.open("stickers.json").reader().use { Gson().fromJson(it, StickerSet::class.java) }
    } catch (e: Exception) {
        null
    }

    /** Sticker reminders are on unless the user turned them off. */
    fun shouldSchedule() = prefs.getBoolean("reminders", true)

    /**
     * The last index is size - 1 and the default -1 means none reached: with 3 stickers, index 1
     * gives true and index 2 false; an empty set gives false.
     */
    fun anyStickerLeft() = stickerSet != null && prefs.getInt("lastStickerIndex", -1) < stickerSet.stickers.size - 1
}
