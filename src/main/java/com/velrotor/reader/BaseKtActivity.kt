/*
 * Base activity that builds view models through a factory taken from the application's component.
 * It registers each view model as a lifecycle observer and hands it this activity as its dialog
 * helper. Each time the activity resumes, it subscribes to the authentication state and calls
 * onAuthenticated whenever AUTHENTICATED arrives. Each time it starts, it attaches a floating
 * audio player view model to the floating view helper. Dialog requests resolve their string
 * resources through volatile resources and pass the result to DialogUtils. All collaborators are
 * created lazily on first use.
 */
package com.velrotor.reader

import android.os.Bundle
import android.view.Gravity

import androidx.lifecycle.ViewModelProviders

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.velrotor.reader.audio.ui.FloatingAudioPlayerViewModel
import com.velrotor.reader.audio.utils.FloatingAudioViewHelper
import com.velrotor.reader.base.utils.VolatileResources
import com.velrotor.reader.core.authenticate.AuthenticateManager
import com.velrotor.reader.core.authenticate.AuthenticationState
import com.velrotor.reader.core.di.app.AppComponentWrapper
import com.velrotor.reader.core.di.factory.ViewModelFactory
import com.velrotor.reader.mvvm.core.ActionDialogResponse
import com.velrotor.reader.mvvm.core.DialogHelper
import com.velrotor.reader.mvvm.core.DialogUtils
import com.velrotor.reader.mvvm.core.viewmodel.BaseViewModel

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

abstract class BaseKtActivity : RxAppCompatActivity(), DialogHelper {

    /**
     * The provider is scoped to this activity, so calling this again with the same class returns
     * the same instance and repeats the registration below.
     */
    fun <T : BaseViewModel<*>> createViewModel(modelClass: Class<T>): T = ViewModelProviders.of(this, getViewModelFactory()).get(modelClass).also {
        lifecycle.addObserver(it)
        it.setDialogHelper(this)
    }

    /**
     * Called before super.onCreate, so subclasses can prepare state before the base activity's
     * creation runs.
     */
    open fun onCreateHook() {}
    open fun onAuthenticated() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        onCreateHook()
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // bindToLifecycle ends this subscription at the lifecycle event that matches the one it
        // started in, so each resume makes one new subscription. Results are observed on the main
        // thread, so onAuthenticated runs on the UI thread, and states other than AUTHENTICATED
        // are ignored.
        getAuthenticateManager().getAuthenticationState().bindToLifecycle(this).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<AuthenticationState> {
            when (it) {
                AuthenticationState.AUTHENTICATED -> {
                    onAuthenticated()
                }
                else -> {
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start and gets the same view model instance from the provider, then
        // attaches it to the helper again.
        getFloatingAudioViewHelper().attachViewModel(createViewModel(FloatingAudioPlayerViewModel::class.java))
    }

    /**
     * There is no setter here, so this stays true unless a subclass overrides isEnabled.
     */
    private var enabled = true

    open fun getGravity(): Int {
        return this.gravity
    }

    /**
     * The default corner is bottom-end; subclasses change it by overriding getGravity.
     */
    private var gravity = Gravity.END or Gravity.BOTTOM

    open fun isEnabled(): Boolean {
        return this.enabled
    }


    fun showFloatingAudioPlayer() {
        getFloatingAudioViewHelper().show()
    }

    fun hideFloatingAudioPlayer() {
        getFloatingAudioViewHelper().hide()
    }

    /**
     * Ask user to select between two actions or a cancel-action.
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
        return DialogUtils.showActionDialog(supportFragmentManager, title, message, getVolatileResources().getString(actionOneResId), getVolatileResources().getString(actionTwoResId))
    }

    /**
     * Resolves the title and message first, then goes through showActionDialog so any override of
     * it also applies here.
     */
    override fun showActionDialogResId(titleResId: Int, messageResId: Int, actionOneResId: Int, actionTwoResId: Int): Single<ActionDialogResponse> {
        val title = getVolatileResources().getString(titleResId)
        val message = getVolatileResources().getString(messageResId)
        return showActionDialog(title, message, actionOneResId, actionTwoResId)
    }

    /**
     * Created on first access, normally the first onStart, and holds this activity.
     */
    private val floatingAudioViewHelperLazy: Lazy<FloatingAudioViewHelper> = lazy { FloatingAudioViewHelper(this) }
    private val viewModelFactoryLazy: Lazy<ViewModelFactory> = lazy { AppComponentWrapper.getComponent(application).viewModelFactory }
    private val volatileResourcesLazy: Lazy<VolatileResources> = lazy { Application.getVolatileResources() }
    private val authenticateManagerLazy: Lazy<AuthenticateManager> = lazy { AppComponentWrapper.getComponent(application).authenticateManager }


    private fun getFloatingAudioViewHelper(): FloatingAudioViewHelper = floatingAudioViewHelperLazy.value
    private fun getViewModelFactory(): ViewModelFactory = viewModelFactoryLazy.value
    private fun getVolatileResources(): VolatileResources = volatileResourcesLazy.value
    protected fun getAuthenticateManager(): AuthenticateManager = authenticateManagerLazy.value


}
