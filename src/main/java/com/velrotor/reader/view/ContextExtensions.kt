package com.velrotor.reader.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Inflates a view from xml.
 * ie. view = context.inflateView(R.layout.view)
 */
fun <T: View>Context.inflateView(layoutId : Int, viewGroup : ViewGroup? = null) : T {
	// The root is used only for layout params and is never attached. T must match the inflated
	// root view's type.
	return LayoutInflater.from(this).inflate(layoutId, viewGroup, false) as T
}
