/*
 * A grid layout manager whose span count is chosen once at construction: portraitSpanCount in
 * portrait, otherwise landscapeSpanCount.
 */
package com.soltetix.messenger.utils

import android.content.Context
import android.content.res.Configuration
import androidx.recyclerview.widget.GridLayoutManager

class OrientationGridLayoutManager(context: Context, portraitSpanCount: Int, landscapeSpanCount: Int)
	: GridLayoutManager(context, if (context.resources.configuration.orientation
		== Configuration.ORIENTATION_PORTRAIT) portraitSpanCount else landscapeSpanCount)
