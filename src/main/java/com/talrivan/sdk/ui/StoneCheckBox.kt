/*
 * A CheckBox whose label gets a black outline drawn first, with the normal text drawn on top.
 */
package com.talrivan.sdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.widget.CheckBox

@SuppressLint("ViewConstructor")
internal class StoneCheckBox(context: Context) : CheckBox(context) {
    override fun onDraw(canvas: Canvas) {
        drawTextOutline(this, canvas)
        super.onDraw(canvas)
    }
}
