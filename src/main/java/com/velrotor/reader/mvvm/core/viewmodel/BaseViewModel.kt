package com.velrotor.reader.mvvm.core.viewmodel

import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import com.velrotor.reader.mvvm.core.DialogHelper
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * View model of a data-bound screen: observable for the bindings, attached while its screen is started
 * (subscriptions added with [addDisposable] end when it stops), and a stream of one-off events for the view.
 */
abstract class BaseViewModel<E : Any> : ViewModel(), Observable, LifecycleObserver {

    private val callbacks = PropertyChangeRegistry()
    private val disposables = CompositeDisposable()
    /**
     * A PublishSubject keeps nothing: an event emitted while the view is not subscribed is lost.
     */
    private val events = PublishSubject.create<E>()
    private var dialogHelper: DialogHelper? = null

    fun setDialogHelper(helper: DialogHelper) {
        dialogHelper = helper
    }

    protected fun getDialogHelper(): DialogHelper? = dialogHelper

    /** Events for the view, e.g. to open a screen. */
    fun getViewModelEvents(): io.reactivex.Observable<E> = events

    /**
     * onAttach and onDetach run only once this view model is added as an observer of the screen's
     * lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    open fun onAttach() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    open fun onDetach() {
        // clear() rather than dispose(), so subscriptions added on the next start are kept and not
        // disposed at once.
        disposables.clear()
    }

    protected fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    protected fun emitViewModelEvent(event: E) {
        events.onNext(event)
    }

    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.remove(callback)
    }

    fun notifyPropertyChanged(fieldId: Int) {
        callbacks.notifyCallbacks(this, fieldId, null)
    }
}
