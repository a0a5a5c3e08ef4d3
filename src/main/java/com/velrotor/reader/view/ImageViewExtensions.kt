package com.velrotor.reader.view

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import java.io.File

/**
 * Loads a file into the ImageView applying default image options. The options function can be used to apply additional settings.
 * ie. imageView.loadFile(file) { it.fallback(R.drawable.image) }
 */
fun ImageView.loadFile(file: File, options : (RequestOptions) -> RequestOptions = { it }) {
	// Every load here crossfades over 400 ms.
	Glide.with(context)
			.load(file)
			.transition(DrawableTransitionOptions().crossFade(400))
			.apply(options(RequestOptions()))
			.into(this)
}

/**
 * Loads a file into the AspectImageView applying default image options. The options function can be used to apply additional settings.
 * If hth > 0 and wth > 0, setAspectRatioFromSize is called before the file is loaded.
 * ie. aspectImage.loadFileSized(file, 2, 1) { it.fallback(R.drawable.image) }
 */
fun AspectImageView.loadFileSized(file: File, wth: Int, hth: Int, options : (RequestOptions) -> RequestOptions) {
	// A zero or negative size keeps the previous ratio. Setting the ratio before loading lets the
	// next measure use it.
	if(wth > 0 && hth > 0) {
		// If we don't know the orig size we don't change it
		setAspectRatioFromSize(wth, hth)
	}
	Glide.with(context)
			.load(file)
			.transition(DrawableTransitionOptions().crossFade(400))
			.apply(options(RequestOptions()))
			.into(this)
}

/**
 * Loads a url into the AspectImageView applying default image options. The options function can be used to apply additional settings.
 * If hth > 0 and wth > 0, setAspectRatioFromSize is called before the url is loaded.
 * ie. aspectImage.loadUrlSized(url, 2, 1) { it.fallback(R.drawable.image) }
 */
fun AspectImageView.loadUrlSized(url: String, wth: Int = 0, hth: Int = 0, options : (RequestOptions) -> RequestOptions = { it }) {
	// Both sizes default to 0, so by default the current ratio is kept.
	if(wth > 0 && hth > 0) {
		// If we don't know the orig size we don't change it
		setAspectRatioFromSize(wth, hth)
	}
	Glide.with(context)
			.load(url)
			.transition(DrawableTransitionOptions().crossFade(400))
			.apply(options(RequestOptions()))
			.into(this)
}

/**
 * Loads a url into the ImageView applying default image options.
 * ie. imageView.loadUrl(url)
 */
fun ImageView.loadUrl(url: String) {
	// Applies no RequestOptions, unlike the other loaders.
	Glide.with(context)
			.load(url)
			.transition(DrawableTransitionOptions().crossFade(400))
			.into(this)
}
