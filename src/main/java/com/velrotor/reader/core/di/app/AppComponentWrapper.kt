/*
 * Holds one lazily built AppComponent for the whole process. The component is created on the first
 * request with the Application passed then; later calls ignore their argument and return the same
 * component.
 */
package com.velrotor.reader.core.di.app

import android.app.Application

class AppComponentWrapper private constructor() {
    private var component: AppComponent? = null

    private fun buildComponent(application: Application) {
        component = DaggerAppComponent
            .builder()
            .setApplication(application)
            .build()
    }

    companion object {
        private var instance: AppComponentWrapper? = null

        fun getComponent(app: Application): AppComponent {
            // The component is non-null here because wrapper builds it before returning.
            return wrapper(app).component!!
        }

        fun wrapper(app: Application): AppComponentWrapper {
            if (instance == null) {
                // The outer check skips the lock once the wrapper exists, and the inner check
                // stops two racing threads from both building it.
                synchronized(AppComponentWrapper::class) {
                    if (instance == null) {
                        instance = AppComponentWrapper()
                        instance?.buildComponent(app)
                    }
                }
            }
            return instance!!
        }
    }
}
