/*
 * Holds an optional aspect-ratio measurer that, once set from a ratio or a width and height,
 * replaces the normal ImageView measuring in onMeasure. Until one is set, the view measures as a
 * plain ImageView.
 */
package com.velrotor.reader.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.velrotor.reader.view.helpers.ViewAspectRatioMeasurer

/**
 * An [android.widget.ImageView] subclass that lets you set an aspect ratio; that is, the ImageView will typically have the given aspect ratio.
 */
open class AspectImageView(context: Context, attrs: AttributeSet) : ImageView(context, attrs) {

    protected var measurer: ViewAspectRatioMeasurer? = null

    fun setAspectRatioFromSize(width: Int, height: Int) {
        // A 400 by 300 source gives 400.0 / 300.0, about 1.333. Converting to Double first keeps
        // the fraction that integer division would drop.
        val aspectRatio = width.toDouble() / height.toDouble()
        // An equal ratio keeps the existing measurer instead of building a new one.
        if (measurer?.aspectRatio == aspectRatio) {
            return
        }
        measurer = ViewAspectRatioMeasurer(aspectRatio)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measurer?.let {
            it.measure(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(it.measuredWidth, it.measuredHeight)
        } ?: super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setAspectRatio(ratio: Double) {
        if (measurer?.aspectRatio == ratio) {
            return
        }
        measurer = ViewAspectRatioMeasurer(ratio)
    }

}
