package com.velrotor.reader.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Inflates a view for a ViewGroup from xml.
 * ie. view = parent.inflateView(R.layout.view, false)
 */
fun <T: View>ViewGroup.inflateView(layoutId : Int, attachToRoot : Boolean = false) : T {
	// With attachToRoot true, inflate returns this parent, not the inflated view.
	return LayoutInflater.from(context).inflate(layoutId, this, attachToRoot) as T
}
