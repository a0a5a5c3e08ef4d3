/*
 * Turns fragment lifecycle events and the user-visible hint into one visible flag, and calls
 * onVisibilityChanged only when that flag flips. Resume reports visible only if the hint is set,
 * pause reports hidden, and a hint change is reported only after the fragment is added.
 */
package com.velrotor.reader.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment

abstract class AbstractSpreadFragment : Fragment(), SpreadFragment {
    private var visible = false
    private var stateSaved = false

    override fun onPause() {
        super.onPause()
        updateVisibility(false)
    }

    override fun onResume() {
        super.onResume()
        // A resumed fragment whose hint is off, such as an off-screen pager page, is not reported
        // as visible.
        if (userVisibleHint) {
            updateVisibility(true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Marks the stop that follows as part of saving state.
        stateSaved = true
    }

    override fun onStop() {
        super.onStop()
        // a stop that follows a state save keeps the current visibility
        if (!stateSaved) {
            updateVisibility(false)
        }
        // Resetting the flag means only the stop right after a save is skipped.
        stateSaved = false
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isAdded) {
            updateVisibility(isVisibleToUser)
        }
    }

    private fun updateVisibility(visible: Boolean) {
        // Compares against the stored flag before overwriting it, so repeated calls with the same
        // value stay silent.
        if (visible != this.visible) {
            onVisibilityChanged(visible)
        }
        this.visible = visible
    }

    protected abstract fun onVisibilityChanged(visible: Boolean)
}
