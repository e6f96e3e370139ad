// Stand-in for the alphabet fast-scroll RecyclerView (not served here): it draws the sections of
// the adapter's SectionIndexer as an index bar at the right edge and scrolls to one on touch.
package fastscroll.app.fastscrollalphabetindex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SectionIndexer
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the adapter's SectionIndexer sections as a shaded bar at the right edge, one equal slot
 * each, and scrolls to the touched slot's section; a hidden bar or non-indexer adapter yields no
 * sections, so nothing is drawn or intercepted.
 */
class AlphabetIndexFastScrollRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private var barVisible = true
    private var barAlpha = 0.6f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 12 * context.resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
        color = Color.GRAY
    }
    private val barWidth get() = paint.textSize * 2

    fun setIndexBarVisibility(visible: Boolean) {
        barVisible = visible
        invalidate()
    }

    fun setIndexBarTransparentValue(alpha: Float) {
        barAlpha = alpha
        invalidate()
    }

    fun setIndexBarTextColor(colorRes: Int) {
        paint.color = ContextCompat.getColor(context, colorRes)
        invalidate()
    }

    private val sections: Array<out Any>
        get() = if (barVisible) (adapter as? SectionIndexer)?.sections ?: emptyArray() else emptyArray()

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val sections = sections
        if (sections.isEmpty()) return
        val background = Paint().apply { color = Color.argb((barAlpha * 255).toInt(), 0, 0, 0) }
        canvas.drawRect(width - barWidth, 0f, width.toFloat(), height.toFloat(), background)
        val step = height.toFloat() / sections.size
        sections.forEachIndexed { i, section ->
            canvas.drawText(section.toString(), width - barWidth / 2, step * i + (step + paint.textSize) / 2, paint)
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent) =
        (event.x >= width - barWidth && sections.isNotEmpty()) || super.onInterceptTouchEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val sections = sections
        if (event.x < width - barWidth || sections.isEmpty()) return super.onTouchEvent(event)
        val index = (event.y / height * sections.size).toInt().coerceIn(0, sections.size - 1)
        scrollToPosition((adapter as SectionIndexer).getPositionForSection(index))
        return true
    }
}
