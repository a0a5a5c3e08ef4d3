package com.velrotor.reader.core.authenticate

import android.content.Intent
import com.jakewharton.rxrelay2.BehaviorRelay
import com.squareup.moshi.JsonAdapter
import com.velrotor.reader.Application
import com.velrotor.reader.base.preferences.UserPreferences
import com.velrotor.reader.base.utils.User
import com.velrotor.reader.core.ApiResponse
import com.velrotor.reader.model.network.Authenticate
import com.velrotor.reader.ui.LoginBuyActivity
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch

/**
 * Central handler of the authentication flows
 *
 * It is the responsibility of this manager to detect if the authentication is valid and if it
 * is not, start up the [LoginBuyActivity] for the app and wait for an authentication to occur
 */
class AuthenticateManager(private val jsonParser: JsonAdapter<AuthenticateResponseJson>) {
    /**
     * Starts as NOT_AUTHENTICATED and replays the latest state to new subscribers. Nothing here
     * moves it back.
     */
    private val authenticationState = BehaviorRelay.createDefault(AuthenticationState.NOT_AUTHENTICATED)

    /**
     * Volatile because releaseLatch reads it outside the synchronized block, typically from
     * another thread.
     */
    @Volatile
    private var latch: CountDownLatch? = null

    /**
     * Attempts to authenticate the user
     *
     * If the user is not logged in or the authentication is invalid the [LoginBuyActivity] is started which should result in the user logging back in.
     * This is handled by making the [Single] blocking and wait for the user to be authenticated before allowing the subscriber to continue
     *
     * @return [Single] which contains the result of the authentication.
     */
    fun login(customer: String, issue: Int): Single<ApiResponse<AuthenticateResponseJson>> = Single.fromCallable {
        // A logged-in user is first tried silently. Only a failed attempt falls through to the
        // login screen.
        if (User.isLoggedIn()) {
            requestAuthentication(customer, issue).takeIf { it.isSuccess }?.let {
                setAuthenticated()
                return@fromCallable it
            }
        }

        // Concurrent callers share one pending latch, but each call starts the activity again. The
        // await below blocks the subscribing thread until releaseLatch, so this Single must not
        // run on the main thread.
        val current = synchronized(this) {
            // Reuse the pending latch or create new latch
            (latch?.takeIf { it.count > 0 } ?: CountDownLatch(1).also { latch = it }).also {
                // Start activity
                Application.getAppContext().startActivity(Intent(Application.getAppContext(), LoginBuyActivity::class.java).apply {
                    // NEW_TASK is needed because the start comes from the application context, not
                    // an activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                })
            }
        }

        // Wait for user to have authenticated
        current.await()

        // After release, authentication is tried once more. Any failure is treated as the user
        // cancelling and is thrown, so the Single errors instead of emitting the failed response.
        return@fromCallable requestAuthentication(customer, issue).also {
            it.takeUnless { response -> response.isSuccess }?.let {
                throw CancellationException("User have canceled the login flow")
            }

            setAuthenticated()
        }
    }

    fun setAuthenticated() = authenticationState.accept(AuthenticationState.AUTHENTICATED)

    /**
     * Does nothing when no latch exists. A released latch stays at zero, so the next login creates
     * a new one.
     */
    fun releaseLatch() {
        latch?.countDown()
    }

    /**
     * A stream that can be used to observe the current authentication state, emits two values: [AuthenticationState.NOT_AUTHENTICATED] and [AuthenticationState.AUTHENTICATED]
     *
     * @return [Observable] stream of state changes
     */
    fun getAuthenticationState(): Observable<AuthenticationState> = authenticationState


    fun requestAuthentication(customer: String, issue: Int): ApiResponse<AuthenticateResponseJson> {
        val userPreferences = UserPreferences.get()

        // Execute authentication request
        val response = Authenticate.authenticate(
            customer,
            issue,
            userPreferences.getUserId(),
            userPreferences.getSessionId(),
            userPreferences.getDeviceId(),
            User.getDeviceToken(),
            ""
        )

        // Parse the response
        val json = jsonParser.fromJson(response.getJsonObject().toString())

        // The json may be null, so the session key, error code and message can be null. A failed
        // response also logs the user out before the error is built.
        return when {
            // If the response indicates success, return a successful ApiResponse
            response.isOk() -> {
                User.setLoggedIn(true)
                User.setSessionKey(json?.key)
                ApiResponse(data = json)
            }
            // Otherwise the response indicates failure, return a failed ApiResponse
            else -> with(User.logout()) {
                ApiResponse(
                    error =
                    AuthenticationException(errorCode = json?.error, errorMessage = json?.message)
                )
            }
        }
    }
}
