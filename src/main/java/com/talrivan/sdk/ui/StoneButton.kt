/*
 * A Button whose text gets a black outline drawn first, with the normal text drawn on top.
 */
package com.talrivan.sdk.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.widget.Button

@SuppressLint("ViewConstructor")
internal class StoneButton(context: Context) : Button(context) {
    override fun onDraw(canvas: Canvas) {
        drawTextOutline(this, canvas)
        super.onDraw(canvas)
    }
}
