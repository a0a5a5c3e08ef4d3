/*
 * Identity function object for RequestOptions that returns the options it receives without adding
 * any settings.
 */
package com.velrotor.reader.view

import com.bumptech.glide.request.RequestOptions

/**
 * Returns the given options unchanged.
 */
internal object ImageViewExtensionsLoadClosure3 : (RequestOptions) -> RequestOptions {
	override fun invoke(options: RequestOptions): RequestOptions {
		return options
	}
}
