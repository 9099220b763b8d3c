/*
 * Draws a TextView's laid-out text again as a black, round-joined stroke 3 dp wide, in the same
 * place the TextView draws its own text. The paint is then set back, so the caller's super.onDraw
 * fills the glyphs over the stroke and leaves only an outline showing.
 */
@file:JvmName("StoneTextViewKt")

package com.talrivan.sdk.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.widget.TextView

internal fun drawTextOutline(view: TextView, canvas: Canvas) {
    // Before the first layout there is no text layout, so nothing is drawn.
    val textLayout = view.layout ?: return
    val paint = view.paint
    val fill = paint.color
    val style = paint.style
    val stroke = paint.strokeWidth
    val join = paint.strokeJoin
    val vertical = view.gravity and Gravity.VERTICAL_GRAVITY_MASK
    // Copies the view's vertical gravity; for example a height of 100, compound paddings of 10 and
    // 10 and a layout height of 40 give 20 when centered, 40 at the bottom and 0 otherwise.
    val verticalOffset = when (vertical) {
        Gravity.CENTER_VERTICAL -> (view.height - view.compoundPaddingTop - view.compoundPaddingBottom - textLayout.height) / 2
        Gravity.BOTTOM -> view.height - view.compoundPaddingTop - view.compoundPaddingBottom - textLayout.height
        else -> 0
    }
    canvas.save()
    canvas.translate(
        (view.compoundPaddingLeft - view.scrollX).toFloat(),
        (view.compoundPaddingTop + verticalOffset - view.scrollY).toFloat(),
    )
    // This paint belongs to the view, so all four changed fields are restored below, before the
    // normal text pass uses it.
    paint.color = Color.BLACK
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = view.resources.displayMetrics.density * 3f
    paint.strokeJoin = Paint.Join.ROUND
    textLayout.draw(canvas)
    paint.color = fill
    paint.style = style
    paint.strokeWidth = stroke
    paint.strokeJoin = join
    canvas.restore()
}
