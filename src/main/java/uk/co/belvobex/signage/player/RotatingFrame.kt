package uk.co.belvobex.signage.player

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/** Rotates its child views by the given angle around their centre. */
class RotatingFrame @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : ViewGroup(context, attrs) {

    var degrees = 0          // normalized to 0..359 (clockwise)
        set(v) { field = ((v % 360) + 360) % 360; requestLayout() }

    /**
     * Only exact quarter turns swap axes; other angles such as 45 or 180 keep the frame's own
     * size.
     */
    private val quarter get() = degrees == 90 || degrees == 270

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        // Content is laid out in the pre-rotation screen size.
        val cw = if (quarter) h else w
        val ch = if (quarter) w else h
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            c.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY),
                      MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            // For a quarter turn of a 1920×1080 frame, left is 420 and top is -420, so rotating
            // about the child's centre makes it fill the frame.
            val left = (width - c.measuredWidth) / 2
            val top = (height - c.measuredHeight) / 2
            c.layout(left, top, left + c.measuredWidth, top + c.measuredHeight)
            c.rotation = degrees.toFloat()
        }
    }
}
