/*
 * Runs the login screen, which offers Facebook and Google sign-in, turns either result into a
 * LoginData and sends it to the backend through doLogin. When the fragment attaches, it looks up a
 * location and forces a configuration refresh with it. Facebook results reach loginCallback
 * through fbCallbackManager, which onActivityResult feeds for every request code except
 * REQUEST_GOOGLE_LOGIN. Google results go through handleSignInResult instead. doLogin swaps the
 * sign-in block for a loader, stores the token and profile when the login succeeds, then opens the
 * next fragment and starts follow-up network updates.
 */
package com.renrerio.skills.ui.fragment

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.meldevel.base.R
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.plus.Plus
import com.renrerio.skills.AppBase
import com.renrerio.skills.Constants
import com.renrerio.skills.Screen
import com.renrerio.skills.entity.LoginData
import com.renrerio.skills.entity.LoginRequest
import com.renrerio.skills.location.LocationAdapter
import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.misc.or
import com.renrerio.skills.misc.getRandom
import com.renrerio.skills.network.API
import com.renrerio.skills.network.AsyncRequest
import com.renrerio.skills.network.NetworkFacade
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.ui.activity.BaseMainActivity
import com.renrerio.skills.ui.helper.TextViewLinkHandler
import com.renrerio.skills.network.GCMRegistrationService
import com.renrerio.skills.entity.ResponseLogin
import android.content.Context
import vc.rux.kotan.LazyView
import vc.rux.kotan.postDelayed
import vc.rux.kotan.setVisibility
import vc.rux.kotan.setVisible
import vc.rux.kotan.onClick
import vc.rux.kotan.toastShort

class LoginFragment : BaseFragment() {
    val TAG = this.javaClass.simpleName

    val btnFb: LoginButton by LazyView(R.id.loginFragmentFB)
    val googleSignInButton: View by LazyView(R.id.loginFragmentGoogle)
    val greetText: TextView by LazyView(R.id.loginFragmentGreetingText)
    val fakeFbLoginButton: ImageView by LazyView(R.id.loginFragmentButton)
    val loginBlock: View by LazyView(R.id.loginFragmentSigninBlock)
    val loginAnimation: View by LazyView(R.id.loginFragmentLoaderAnimation)
    val legal: TextView by LazyView(R.id.loginFragmentLegalStuff)

    /**
     * Needs an attached activity, so it is first read in onAttach after super.onAttach has run.
     */
    val locManager: LocationManager by lazy {
        (activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    }

    /**
     * Each read asks the passive provider for its last fix and falls back to the stored value only
     * when that is null; the setter drops nulls, so a null update never clears a known location.
     */
    var lastLocation: Location? = null
        get() = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) ?: field
        set(value) {
            if (value != null) {
                field = value
            }
        }


    /**
     * Only onSuccess goes on to log in; cancel and error are only tracked and logged.
     */
    private val loginCallback = object : FacebookCallback<LoginResult> {
        override fun onCancel() {
            AnalyticsTracker.sendEvent("fbLogin canceled", "greetText", greetText.text)
            Log.i(TAG, "fb login - onCancel")
        }

        override fun onError(e: FacebookException?) {
            AnalyticsTracker.sendEvent("fbLogin error", "greetText", greetText.text, "error", e?.message .or("unknown"))
            Log.i(TAG, "fb login - onError", e)
        }

        override fun onSuccess(result: LoginResult?) {
            // A missing token or user id becomes an empty string rather than null.
            val loginData = LoginData(
                    result?.accessToken?.userId ?: "",
                    result?.accessToken?.token ?: ""
            ).apply {
                campaign = AppBase.config.installCampaign
            }

            AnalyticsTracker.sendEvent("fbLogin success", "greetText", greetText.text, "campaign", loginData.campaign)
            Log.i(TAG, "fb login - onSuccess ")

            doLogin(loginData)
        }
    }
    /**
     * requestScopes takes the first scope plus a vararg of the rest; with three scopes,
     * takeLast(2) passes the last two. first() throws on an empty list, so GOOGLE_LOGIN_SCOPES
     * must not be empty.
     */
    val googleAuthApiClient: GoogleApiClient by lazy {
        val scopes = Constants.GOOGLE_LOGIN_SCOPES
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(Constants.GOOGLE_LOGIN_SERVER_CLIENT_ID)
                .requestScopes(scopes.first(), *scopes.takeLast(scopes.size - 1).toTypedArray())
                .build()

        GoogleApiClient.Builder(activity)
                .enableAutoManage(activity) {
                    googleSignInButton.setVisible(false)
                }
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(Plus.API)
                .build()
    }

    /**
     * The same manager is registered on btnFb and fed by onActivityResult; without that
     * forwarding, loginCallback never fires.
     */
    val fbCallbackManager = CallbackManager.Factory.create()

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Copied once because every read of lastLocation queries the location manager again.
        val location = lastLocation
        if (location == null) {
            // With no fix known, it asks for one network update on the main looper, so
            // afterGotLocation runs on the main thread.
            locManager.requestSingleUpdate(
                LocationManager.NETWORK_PROVIDER,
                object : LocationAdapter() {
                    override fun onLocationChanged(location: Location?) {
                        afterGotLocation(location)
                    }
                },
                activity?.mainLooper
            )
        } else {
            afterGotLocation(location)
        }

    }

    fun afterGotLocation(location: Location?) {
        lastLocation = location
        // The refresh is forced even when location is null.
        NetworkFacade.updateConfiguration(location = location, isForced = true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.login_fragment, null)
    }

    override fun onResume() {
        super.onResume()
        Screen.name = "login"
        AnalyticsTracker.reportScreenView("Login")
        activity?.actionBar?.hide()
    }

    override fun onStop() {
        super.onStop()
        Screen.leftScreen()
        AnalyticsTracker.reportScreenLeft("Login")
        activity?.actionBar?.show()
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        greetText.text = resources.getStringArray(R.array.loginFragmentGreetings).getRandom()
        greetText.text = "Meet new people, share your interests and explore your city."

        btnFb.setReadPermissions(Constants.FB_LOGIN_PERMISSIONS)
        btnFb.registerCallback(fbCallbackManager, loginCallback)

        legal.text = Html.fromHtml(getString(R.string.loginFragmentLegalStuff))
        legal.movementMethod = object : TextViewLinkHandler() {
            override fun onLinkClick(url: String?) {
                showLegal((url ?: "").substringAfterLast("//"))
            }
        }

        // The real LoginButton stays hidden; it is shown just long enough to be clicked, so the
        // Facebook flow starts from the custom image.
        fakeFbLoginButton.onClick {
            btnFb.setVisibility(true)
            btnFb.callOnClick()
            btnFb.setVisibility(false)
        }
        googleSignInButton.onClick {
            showGoogleLogin()
        }

        // Starts with the sign-in block visible and the loader hidden.
        showLoadingAnimation(false)

        // touch the lazy client so it is built (and auto-managed) right away
        googleAuthApiClient.toString()
    }

    private fun showLegal(docType: String) {
        AnalyticsTracker.reportScreenView("Legal", "type", docType)
        LegalDialogFragment.newInstance(docType).show(fragmentManager, "legal")
    }

    fun showGoogleLogin() {
        // The activity's loader stays on until onActivityResult hides it for REQUEST_GOOGLE_LOGIN.
        activity?.showLoading(true)
        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleAuthApiClient)
        startActivityForResult(signInIntent, REQUEST_GOOGLE_LOGIN)
    }

    fun doLogin(loginData: LoginData) {
        showLoadingAnimation(true)
        // Device info is attached to every login request: manufacturer and model joined by a
        // space, product name, and SDK level as a string.
        val model = "${Build.MANUFACTURER} ${Build.MODEL}"
        val osName = Build.PRODUCT
        val osVersion = "${Build.VERSION.SDK_INT}"
        loginData.device = LoginRequest.Device(model, osName, osVersion)

        val cfg = AppBase.config
        AsyncRequest<ResponseLogin>()
                .onExec {
                    // The token and profile are saved only when the response reports success.
                    API().login(loginData).apply {
                        if (isSuccess) {
                            cfg.appToken = result.token
                            MyProfile.save(result.profile)
                        }
                    }
                }
                .onError { e ->
                    Log.e(TAG, "Error while login", e)
                    // Restores the sign-in block and logs out of Facebook so another attempt can
                    // start from a clean session.
                    activity?.handleError(e)
                    LoginManager.getInstance().logOut()
                    showLoadingAnimation(false)
                    btnFb.invalidate()
                }
                .onResponse {
                    // Follow-up calls use the location resolved in onAttach, or the passive
                    // provider's latest fix.
                    NetworkFacade.sendLocation(lastLocation)
                    NetworkFacade.updateInterests()
                    activity?.toastShort("Successful login")
                    (activity as BaseMainActivity?)?.addFragment(FriendshipConfirmationFragment(), true)
                    // The GCM registration service starts 100 ms later, posted through btnFb's
                    // view handler.
                    btnFb.postDelayed(100) {
                        activity?.startService(Intent(activity, GCMRegistrationService::class.java))
                    }
                    NetworkFacade.updateGreets()
                }
                .query()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult: $requestCode, $resultCode, $data")
        // Google results are matched by code; every other code goes to the Facebook manager.
        if (requestCode == REQUEST_GOOGLE_LOGIN) {
            activity?.showLoading(false)
            // The activity loader is hidden before the result is checked, so a failed sign-in
            // still clears it.
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            handleSignInResult(result)
        } else {
            fbCallbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * On failure nothing else happens and the sign-in block stays visible. On success, the server
     * auth code is the third LoginData argument, and user id and token stay empty.
     */
    private fun handleSignInResult(result: GoogleSignInResult) {
        if (result.isSuccess) {
            val acc = result.signInAccount

            val idToken = acc.serverAuthCode

            doLogin(LoginData("", "", idToken))
        }
    }

    /**
     * The sign-in block and loader are always toggled in opposite directions, so exactly one is
     * visible.
     */
    fun showLoadingAnimation(isLoading: Boolean) {
        loginBlock.setVisibility(!isLoading)
        loginAnimation.setVisibility(isLoading)
    }

    companion object {
        var REQUEST_FB_LOGIN = 10001
            private set
        /**
         * Request code passed to startActivityForResult and checked in onActivityResult; external
         * code can read it but cannot reassign it.
         */
        var REQUEST_GOOGLE_LOGIN = 10002
            private set
    }

}
