/*
 * Creates view models for ViewModelProvider from an injected map of class keys to providers that
 * Dagger fills from multibinding entries.
 */
package com.velrotor.reader.core.di.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.velrotor.reader.mvvm.core.viewmodel.BaseViewModel
import javax.inject.Inject
import javax.inject.Provider

class ViewModelFactory @Inject constructor(private var creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<BaseViewModel<*>>>) : ViewModelProvider.Factory {

    /**
     * Looks up the exact class first, then takes the first registered key that is a subclass of
     * modelClass; map iteration order decides which key wins if several match.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        var creator: Provider<BaseViewModel<*>>? = creators[modelClass]
        if (creator == null) {
            // fall back to a registered subclass of the requested type
            for ((key, value) in creators) {
                if (modelClass.isAssignableFrom(key)) {
                    creator = value
                    break
                }
            }
        }
        if (creator == null) {
            // A class with no match at all fails at once.
            throw IllegalArgumentException("unknown model class $modelClass")
        }
        try {
            @Suppress("UNCHECKED_CAST")
            return creator.get() as T
        } catch (e: Exception) {
            // Any provider failure is rethrown unchecked, keeping the original exception as its
            // cause.
            throw RuntimeException(e)
        }
    }
}
