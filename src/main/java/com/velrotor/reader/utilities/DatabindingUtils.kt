/*
 * Extension and helper functions for images, grid lists, a media seek bar and animated vector
 * icons. loadImage shows a local file when the path names a non-empty file and otherwise loads the
 * URL. startAnimation starts or stops an animated vector drawable on the main thread, and while it
 * runs it restarts the drawable each time it ends so it loops.
 */
package com.velrotor.reader.utilities

import android.annotation.SuppressLint
import android.graphics.drawable.Animatable2
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.velrotor.reader.audio.ui.MediaSeekBar
import com.velrotor.reader.view.loadFile
import com.velrotor.reader.view.loadUrl

import java.io.File

fun ImageView.loadImage(imageUrl: String, filePath: String) {
    when {
        filePath.isNotBlank() -> {
            val file = File(filePath)
            when {
                file.exists() && file.length() > 0 -> loadFile(file)
                else -> loadUrl(imageUrl)
            }
        }
        else -> loadUrl(imageUrl)
    }
}

fun RecyclerView.setSpanCount(spanCount: Int) {
    // Other layout managers, or none, are left unchanged.
    when (layoutManager) {
        is GridLayoutManager -> (layoutManager as GridLayoutManager).spanCount = spanCount
        is StaggeredGridLayoutManager -> (layoutManager as StaggeredGridLayoutManager).spanCount = spanCount
    }
}

fun setImageResource(imageView: ImageView, resource: Int) = imageView.setImageResource(resource)

fun MediaSeekBar.setMediaController(mediaController: MediaControllerCompat?) {
    when (mediaController) {
        // A null controller detaches the bar through clearMediaController.
        null -> clearMediaController()
        else -> setMediaController(mediaController)
    }
}

@SuppressLint("NewApi")
fun ImageView.startAnimation(spinning: Boolean) {
    // Each call builds its own handler and callbacks, and lazy creates only what the chosen branch
    // uses. Posting to the main looper runs start and stop on the UI thread, whatever thread calls
    // this.
    val handler by lazy { Handler(Looper.getMainLooper()) }
    // Restart the drawable whenever it ends so the animation keeps looping
    val compatAnimation by lazy {
        object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                // The restart is queued, so it runs after this end callback has returned.
                handler.post { (drawable as AnimatedVectorDrawableCompat).start() }
            }
        }
    }
    val animationLollipop by lazy {
        object : Animatable2.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                handler.post { (drawable as AnimatedVectorDrawable).start() }
            }
        }
    }
    // Binding the property to a local lets the branches smart-cast it; any other drawable type, or
    // null, is ignored.
    when (val drawable = drawable) {
        is AnimatedVectorDrawableCompat -> when (spinning) {
            true -> {
                handler.post { drawable.start() }
                drawable.registerAnimationCallback(compatAnimation)
            }
            else -> {
                handler.post { drawable.stop() }
                // Callbacks are cleared at once while stop runs later, so no restart callback
                // remains to undo the stop.
                drawable.clearAnimationCallbacks()
            }
        }
        is AnimatedVectorDrawable -> when (spinning) {
            true -> {
                handler.post { drawable.start() }
                drawable.registerAnimationCallback(animationLollipop)
            }
            else -> {
                handler.post { drawable.stop() }
                drawable.clearAnimationCallbacks()
            }
        }
    }
}
