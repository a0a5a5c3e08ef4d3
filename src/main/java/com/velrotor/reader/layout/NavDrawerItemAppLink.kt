/*
 * Drawer item that opens another application by its id when launched, then sends a screen-opening
 * tracking event.
 */
package com.velrotor.reader.layout

import android.content.Context
import android.util.AttributeSet
import com.velrotor.reader.utilities.ApplicationUtility
import com.velrotor.reader.utilities.TrackingUtilities

open class NavDrawerItemAppLink(context: Context, attrs: AttributeSet) : NavDrawerItemLayout(context, attrs) {

    var applicationId: String? = null
    var tracking: String? = null

    override fun launch() {
        // Without an application id, launching does nothing and sends no tracking.
        if (applicationId != null) {
            ApplicationUtility.openApplication(activity, applicationId!!)
            sendTracking()
        }
    }

    fun sendTracking() {
        val tr = tracking
        // The tracking label wins over the title; with neither set, nothing is sent.
        when {
            tr != null -> TrackingUtilities.trackScreenOpening(tr)
            !title.isNullOrEmpty() -> TrackingUtilities.trackScreenOpening(title!!)
        }
    }
}
