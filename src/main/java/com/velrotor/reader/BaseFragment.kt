package com.velrotor.reader

import android.os.Bundle

import androidx.lifecycle.ViewModelProviders

import com.trello.rxlifecycle3.components.support.RxFragment
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.base.utils.VolatileResources
import com.velrotor.reader.core.di.factory.ViewModelFactory
import com.velrotor.reader.mvvm.core.ActionDialogResponse
import com.velrotor.reader.mvvm.core.DialogHelper
import com.velrotor.reader.mvvm.core.DialogUtils
import com.velrotor.reader.mvvm.core.viewmodel.BaseViewModel

import io.reactivex.Single

abstract class BaseFragment : RxFragment(), DialogHelper {

    protected lateinit var viewModelFactory: ViewModelFactory

    private val viewModels = mutableListOf<BaseViewModel<*>>()

    /**
     * View models are scoped to the activity, so fragments of one activity share one instance per
     * class. Each call binds it to this fragment again.
     */
    protected fun <T : BaseViewModel<*>> createViewModel(modelClass: Class<T>): T = ViewModelProviders.of(
        requireActivity(),
        viewModelFactory
    ).get(modelClass).also { viewModel ->
        bindViewModel(viewModel)
    }

    abstract fun initialize()

    /**
     * initialize() runs before super.onCreate, so subclasses must set viewModelFactory there.
     * Calling createViewModel before that throws on the unset lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        initialize()
        super.onCreate(savedInstanceState)
    }

    private fun <T : BaseViewModel<*>> bindViewModel(it: T) {
        lifecycle.addObserver(it)
        it.setDialogHelper(this)
        this.viewModels.add(it)
    }

    /**
     * Ask user to select between two actions or a cancel-action.
     * Emits a cancel-action right away when the fragment is detached.
     *
     * @param title Title of dialog shown to user.
     * @param message Message body text.
     * @param actionOneResId String resource of the button label for "actionOne".
     * @param actionTwoResId String resource of the button label for "actionTwo".
     *
     * @return The chosen action or cancel event
     * (i.e. if user clicks one of the buttons, that choice is emitted).
     */
    open fun showActionDialog(title: String, message: String, actionOneResId: Int, actionTwoResId: Int): Single<ActionDialogResponse> {
        // A detached fragment has no manager to host the dialog. Callers still get exactly one
        // value, a cancel, and never see an error.
        if (activity == null) {
            Logging.debug(this, "Trying to show dialog on detached fragment: $title, $message")
            return Single.just(ActionDialogResponse.CancelAction)
        }
        return DialogUtils.showActionDialog(fragmentManager!!, title, message, vrRes.getString(actionOneResId), vrRes.getString(actionTwoResId))
    }

    /**
     * Resolves the texts and then delegates, so an override of showActionDialog also covers calls
     * made with resource ids.
     */
    override fun showActionDialogResId(titleResId: Int, messageResId: Int, actionOneResId: Int, actionTwoResId: Int): Single<ActionDialogResponse> {
        val title = vrRes.getString(titleResId)
        val message = vrRes.getString(messageResId)
        return showActionDialog(title, message, actionOneResId, actionTwoResId)
    }

    /**
     * Lazy, so the application lookup happens on first use and not when the fragment is
     * constructed.
     */
    private val vrResLazy: Lazy<VolatileResources> = lazy { Application.getVolatileResources() }

    private val vrRes by vrResLazy

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache?.clear()
    }

    private var viewCache: HashMap<Any,Any>? = null
}
