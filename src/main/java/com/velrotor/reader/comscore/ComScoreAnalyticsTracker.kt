/*
 * Starts the comScore Analytics library when the singleton is first used, then forwards app start
 * and stop to its foreground notifications. The secret, customer id and app name are each read
 * from comScore.properties first, with string resources as the fallback. Measurement is set up
 * only when both the secret and the id are non-blank. The user's analytics preference becomes a
 * persistent label and can switch collection off right after start. Errors from the library calls
 * are logged rather than thrown to the caller.
 */
package com.velrotor.reader.comscore

import android.content.Context
import androidx.annotation.Keep
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.base.utils.VolatileResources
import com.velrotor.reader.utilities.AbstractTracker
import com.velrotor.reader.utilities.android.ResourcesUtilities

@Keep
object ComScoreAnalyticsTracker : AbstractTracker() {
    init {
        val context: Context = Application.getAppContext()
        val resources: VolatileResources = Application.getVolatileResources()
        // Null means the key is absent from the properties file; an empty value there is kept
        // rather than replaced by the resource, and it then fails the blank check below.
        var publisherSecret = ResourcesUtilities.readProperty(context, "comScore.properties", "PublisherSecret")
        if(publisherSecret == null) {
            publisherSecret = resources.getString(R.string.comscore_publisher_secret)
        }

        var publisherId = ResourcesUtilities.readProperty(context, "comScore.properties", "CustomerC2")
        if(publisherId == null) {
            publisherId = resources.getString(R.string.comscore_publisher_id)
        }

        var publisherAppName = ResourcesUtilities.readProperty(context, "comScore.properties", "PublisherAppname")
        if(publisherAppName == null) {
            publisherAppName = resources.getString(R.string.comscore_appname)
        }

        // Unlike the secret and id, an empty app name does not stop setup; it is replaced by the
        // app's own name.
        if(publisherAppName.isEmpty()) {
            publisherAppName = resources.getString(com.velrotor.reader.R.string.app_name)
        }

        if(!publisherSecret.isBlank() && !publisherId.isBlank()) {
            try {
                // Defaults to true when the preference was never set, so collection stays on
                // unless the user turned it off; the label records this as "1" or "0".
                val isEnabled = ReaderPreferenceUtilities.getBoolean("com.velrotor.reader.google_analytics_enabled", true)
                val persistentLabels = HashMap<String, String>()
                persistentLabels["cs_ucfr"] = if (isEnabled) "1" else "0"

                val publisherConfiguration =
                        PublisherConfiguration.Builder()
                                .publisherSecret(publisherSecret)
                                .publisherId(publisherId)
                                .applicationName(publisherAppName)
                                .applicationVersion(Application.getVersion())
                                .persistentLabels(persistentLabels)
                                .keepAliveMeasurement(true)
                                .secureTransmission(true)
                                .build()

                Analytics.getConfiguration().addClient(publisherConfiguration)
                Analytics.start(context)
                Logging.info(this, "ComScore version: ${Analytics.getVersion()}")
                // If the user opted out, the library has already started and is then disabled
                // through its configuration.
                if (!isEnabled) {
                    Analytics.getConfiguration().disable()
                }

            } catch (ex: Exception) {
                Logging.info(ex, "ComScore initialization failed")
            }
        }
    }

    /**
     * Returns the singleton for Java callers, who get a static method through JvmStatic; the first
     * access runs the init block above.
     */
    @Keep
    @JvmStatic
    fun getInstance(): AbstractTracker {
        return this
    }

    override fun applicationStarted(firstStartForApp: Boolean, startingMethod: AbstractTracker.StartingMethods, firstStartForThisVersion: Boolean) {
        try {
            Logging.debug(this, "ComScore -- applicationStarted")
            Analytics.notifyEnterForeground()
        } catch (ex: Exception) {
            Logging.info(ex, "applicationStarted call failed")
        }
    }

    override fun applicationStopped(durationOfApplicationSession: Long) {
        try {
            Logging.debug(this, "ComScore -- applicationStopped")
            Analytics.notifyExitForeground()
        } catch (ex: Exception) {
            Logging.info(ex, "applicationStopped call failed")
        }
    }
}
