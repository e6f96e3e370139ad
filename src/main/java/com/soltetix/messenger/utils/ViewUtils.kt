/*
 * Applies one colour as the background tint for every view state, through ViewCompat.
 */
package com.soltetix.messenger.utils

import android.content.res.ColorStateList
import android.view.View
import androidx.core.view.ViewCompat

object ViewUtils {
    @JvmStatic
    fun setTint(color: Int, view: View) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color))
    }
}
