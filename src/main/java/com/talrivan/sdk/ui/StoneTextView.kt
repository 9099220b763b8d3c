/*
 * A TextView whose text gets a black outline drawn first, with the normal text drawn on top.
 */
package com.talrivan.sdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.widget.TextView

@SuppressLint("ViewConstructor")
internal class StoneTextView(context: Context) : TextView(context) {
    override fun onDraw(canvas: Canvas) {
        drawTextOutline(this, canvas)
        super.onDraw(canvas)
    }
}
