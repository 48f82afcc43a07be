/*
 * A custom view that records finger strokes as paths and draws them all with one black,
 * round-capped paint. onTouchEvent grows the paths, onDraw replays them, and clear empties them.
 */
package com.mirezo.smarttool.utilities.toolbox.view.paint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Draws every finger stroke as a line along its path until cleared.
 */
class DrawingView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * One path per touch, from down to up, kept in drawing order.
     */
    private val strokes = mutableListOf<Path>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 12f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // A down starts a new path at the touch point; moves and the final up extend the
            // latest path with straight segments.
            MotionEvent.ACTION_DOWN -> strokes += Path().apply { moveTo(event.x, event.y) }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> strokes.lastOrNull()?.lineTo(event.x, event.y)
            else -> return false
        }
        // The view is redrawn after each handled event; any other action returns false with no
        // redraw.
        invalidate()
        // Returning true for the down makes the view receive the rest of the gesture.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        strokes.forEach { canvas.drawPath(it, paint) }
    }

    fun clear() {
        strokes.clear()
        invalidate()
    }
}
