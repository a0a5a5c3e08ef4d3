/*
 * Builds an alert dialog whose only content is an animated vector image and an OK button.
 */
package com.velrotor.reader.fragments.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.velrotor.reader.R
import com.velrotor.reader.utilities.UIHelper
import java.util.HashMap

class EasterEggDialog : DialogFragment() {

    private var mViewCache: HashMap<*, *>? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val imageView = ImageView(activity)
        // When create yields null, the let block is skipped and the dialog shows an empty image
        // view.
        val spoopyDrawable: AnimatedVectorDrawableCompat? = AnimatedVectorDrawableCompat.create(activity, R.drawable.velrotor_animation)
        spoopyDrawable?.let {
            imageView.setImageDrawable(spoopyDrawable)
            // The animation starts only when UIHelper reports that system animations are enabled.
            // postDelayed starts it 400 ms later through the view's message queue, not while the
            // dialog is being built.
            if (UIHelper.isAnimationEnabled(activity.contentResolver)) {
                imageView.postDelayed({ spoopyDrawable.start() }, 400)
            }
        }
        return AlertDialog.Builder(activity)
                .setView(imageView)
                .setPositiveButton(R.string.ok, null)
                .create()
    }

    /**
     * Clears the stored references to the views.
     */
    fun clearViewCache() {
        mViewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clear the references to the views
        clearViewCache()
    }

}
