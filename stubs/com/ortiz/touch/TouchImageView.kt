// Stand-in for TouchImageView (not served here): an ImageView zoomed through its image matrix, by
// setZoom, pinching or a double tap.
package com.ortiz.touch

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

class TouchImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    var currentZoom = 1f
        private set

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scales about the view's centre, where the library zooms about the pinch's focus
            // point.
            setZoom(currentZoom * detector.scaleFactor)
            return true
        }
    })

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            setZoom(if (currentZoom > 1f) 1f else MAX_ZOOM / 2)
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    /** Scales the image around the view's centre, between 1 and MAX_ZOOM. */
    fun setZoom(zoom: Float) {
        currentZoom = zoom.coerceIn(1f, MAX_ZOOM)
        val image = drawable ?: return
        val fit = minOf(width.toFloat() / image.intrinsicWidth, height.toFloat() / image.intrinsicHeight).takeIf { it > 0 } ?: 1f
        val scale = fit * currentZoom
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        matrix.postTranslate((width - image.intrinsicWidth * scale) / 2, (height - image.intrinsicHeight * scale) / 2)
        imageMatrix = matrix
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        setZoom(currentZoom)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setZoom(currentZoom)
    }

    /**
     * Drags are ignored, so a zoomed image can't be panned or flung here, unlike in the library.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        tapDetector.onTouchEvent(event)
        return true
    }

    companion object {
        const val MAX_ZOOM = 4f
    }
}
