package com.velrotor.reader.base.preferences

import com.velrotor.reader.base.utils.User

/**
 * The app settings the reader and the content API client use.
 */
class AppPrefs private constructor() {
    /** Landscape spreads fill the width of the screen. */
    val isFitToWidth: Boolean
        get() = ReaderPreferenceUtilities.getBoolean("fit_to_width")

    /** The session of the logged-in user, "" without one. */
    val sessionKey: String
        get() = User.getUserToken()

    companion object {
        // Created eagerly. The getters read storage on each access, so nothing is cached here.
        private val instance = AppPrefs()

        fun getInstance(): AppPrefs = instance
    }
}
