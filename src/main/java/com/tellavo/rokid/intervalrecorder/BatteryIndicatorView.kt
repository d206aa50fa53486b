/*
 * Draws a vertical battery icon scaled to the view: a filled nub on top, a stroked rounded body,
 * and inside either a lightning bolt while charging or a bottom-up fill sized by the percentage.
 * setBattery stores the state and redraws only when it changes.
 */
package com.tellavo.rokid.intervalrecorder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Generic battery drawing (outline, nub, optional fill/charge bolt). */
class BatteryIndicatorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0, 255, 90); strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * -1 means no reading yet; when not charging, only the outline is drawn.
     */
    private var percent = -1
    private var charging = false

    fun setBattery(value: Int, isCharging: Boolean) {
        // Identical updates return early, so repeated reports of the same level cause no redraw.
        if (percent == value && charging == isCharging) return
        percent = value; charging = isCharging; invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        // The stroke is 13% of the width, with a floor of 1.5 px: a 20 px wide view gets 2.6 px.
        val stroke = (w * 0.13f).coerceAtLeast(1.5f)
        val nubWidth = w * 0.38f
        val nubHeight = h * 0.10f
        // The body starts one stroke below the nub, so the outline stays clear of it.
        val bodyTop = nubHeight + stroke
        val radius = stroke * 0.5f
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(RectF((w - nubWidth) / 2f, 0f, (w + nubWidth) / 2f, bodyTop), stroke, stroke, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        // The body is inset by half the stroke so the outline's outer edge stays inside the view.
        val body = RectF(radius, bodyTop, w - radius, h - radius)
        canvas.drawRoundRect(body, stroke * 1.4f, stroke * 1.4f, paint)

        // Charging takes precedence, so the bolt replaces the level fill.
        if (charging) {
            val left = w * 0.27f; val right = w * 0.73f; val top = bodyTop + h * 0.12f
            val bottom = h - nubHeight; val middle = (top + bottom) / 2f
            val bolt = Path().apply {
                moveTo(right, top); lineTo(left, middle); lineTo(w * 0.49f, middle)
                lineTo(left, bottom); lineTo(right, middle - h * 0.03f); lineTo(w * 0.51f, middle - h * 0.03f); close()
            }
            paint.style = Paint.Style.FILL; canvas.drawPath(bolt, paint)
        } else if (percent >= 0) {
            val gap = stroke * 1.25f; val bottom = h - gap; val top = bodyTop + gap
            // The level is clamped to 0–100 and scales the interior height: a 40 px interior at
            // 75% gives a 30 px bar drawn up from the bottom.
            val fill = (bottom - top).coerceAtLeast(0f) * (percent.coerceIn(0, 100) / 100f)
            paint.style = Paint.Style.FILL
            canvas.drawRect(gap, bottom - fill, w - gap, bottom, paint)
        }
    }
}
