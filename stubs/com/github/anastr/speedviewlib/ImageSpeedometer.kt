// Stand-in for speedviewlib's ImageSpeedometer (not served): a gauge whose needle points at the speed given to speedTo.
package com.github.anastr.speedviewlib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class ImageSpeedometer(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var maxSpeed = 200f
    var speed = 0f
        private set
    private val needle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED; strokeWidth = 8f }

    fun speedTo(speed: Float) {
        this.speed = speed.coerceIn(0f, maxSpeed)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The needle sweeps 270 degrees, from 0 at the lower left to maxSpeed at the lower right.
        val angle = Math.toRadians(135.0 + 270.0 * speed / maxSpeed)
        val r = min(width, height) / 2f
        canvas.drawLine(width / 2f, height / 2f, width / 2f + r * cos(angle).toFloat(), height / 2f + r * sin(angle).toFloat(), needle)
    }
}
