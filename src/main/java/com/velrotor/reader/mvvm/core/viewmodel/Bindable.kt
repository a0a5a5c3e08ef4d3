/*
 * Delegated properties for BaseViewModel subclasses. Each keeps its own value, and a set with a
 * value that is unequal by equals stores it and calls notifyPropertyChanged with the given BR id;
 * an equal value notifies nothing. bindableProperty is the same delegate under another name.
 */
package com.velrotor.reader.mvvm.core.viewmodel

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A view-model property that tells the bindings (field [fieldId] of BR) when its value changes. */
fun <T> BaseViewModel<*>.bindable(initial: T, fieldId: Int): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        private var value = initial

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            if (this.value != value) {
                this.value = value
                notifyPropertyChanged(fieldId)
            }
        }
    }

fun <T> BaseViewModel<*>.bindableProperty(initial: T, fieldId: Int): ReadWriteProperty<Any?, T> = bindable(initial, fieldId)
