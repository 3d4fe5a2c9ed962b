/*
 * Runs the login screen of the main activity as a user meets it: Facebook and Google sign-in, a
 * refused account, the legal links, onboarding up to the main screen, and a session that was kept.
 * Each test starts from start(), which waits for the login fragment, then drives taps and hands
 * back activity results through Robolectric's shadows. Sign-in outcomes and the network path are
 * steered by JVM system properties, each set just around its test and cleared in a finally block
 * so later tests do not see them. The last test checks the tab colours of the main screen against
 * a contrast ratio computed by the helper at the end.
 */
package com.renrerio.skills.login

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Spannable
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.facebook.AccessToken
import com.meldevel.base.R
import com.renrerio.skills.AppBase
import com.renrerio.skills.AppTest
import com.renrerio.skills.DynamicConfiguration
import com.renrerio.skills.entity.ResponseConfiguration
import com.renrerio.skills.network.GCMRegistrationService
import com.renrerio.skills.storage.GreetsStorage
import com.renrerio.skills.storage.InterestsStorage
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.ui.activity.MainActivity
import com.renrerio.skills.ui.component.InterestsSectionView
import com.renrerio.skills.ui.fragment.FriendshipConfirmationFragment
import com.renrerio.skills.ui.fragment.InterestsFragment
import com.renrerio.skills.ui.fragment.LegalDialogFragment
import com.renrerio.skills.ui.fragment.LoginFragment
import com.renrerio.skills.ui.fragment.LoginProfileFragment
import com.renrerio.skills.ui.fragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** Sign-in, legal pages, onboarding and the kept session, from the login screen as a user meets it. */
class LoginTest : AppTest() {
    /**
     * The wait is not asserted; a test that needs the login screen checks it again itself.
     */
    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a ->
        waitFor { a.screen() is LoginFragment }
    }

    /**
     * The screen shown is the fragment placed in the activity's content view.
     */
    private fun Activity.screen() = fragmentManager.findFragmentById(android.R.id.content)

    private fun signInWithFacebook(activity: Activity) {
        activity.findViewById<View>(R.id.loginFragmentButton).performClick()
        // Reaching the friendship confirmation is the sign that the sign-in finished.
        assertTrue(waitFor { activity.screen() is FriendshipConfirmationFragment })
    }

    /** Taps the link of the login screen's legal text that points at [url]; the legal dialog's page. */
    private fun tapLegalLink(activity: Activity, url: String): WebView {
        val legal = activity.findViewById<TextView>(R.id.loginFragmentLegalStuff)
        val text = legal.text as Spannable
        // first throws NoSuchElementException when the legal text has no link to the given url.
        val span = text.getSpans(0, text.length, URLSpan::class.java).first { it.url == url }
        // The middle character of the link, e.g. a span from 10 to 20 gives offset 15, so the tap
        // lands inside the link and not at an edge.
        val offset = (text.getSpanStart(span) + text.getSpanEnd(span)) / 2
        val line = legal.layout.getLineForOffset(offset)
        // Layout coordinates are offset by the view's total padding to turn them into the view's
        // own coordinates.
        val x = legal.layout.getPrimaryHorizontal(offset) + legal.totalPaddingLeft
        // Vertically the tap lands halfway between the top and bottom of the line holding that
        // character.
        val y = (legal.layout.getLineTop(line) + legal.layout.getLineBottom(line)) / 2f + legal.totalPaddingTop
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same time and place make a tap that a link handler on the
        // TextView can react to.
        legal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        legal.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0))
        var page: WebView? = null
        assertTrue(waitFor {
            // The dialog is found by its "legal" tag and its view is taken as the WebView that
            // shows the page.
            page = (activity.fragmentManager.findFragmentByTag("legal") as LegalDialogFragment?)?.view as WebView?
            page?.let { shadowOf(it).lastLoadDataWithBaseURL } != null
        })
        // Not null here, since the wait above only succeeds once the page was found with loaded
        // data.
        return page!!
    }

    private fun <T> withProxy(port: Int, block: () -> T): T {
        // Sets a JVM-wide HTTP proxy on localhost, so plain HTTP requests made during the block go
        // to that port.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        try {
            return block()
        } finally {
            // Cleared even when the block throws; any earlier proxy settings are not restored,
            // only removed.
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
    }

    @Test
    fun facebookSignInStoresSessionAndShowsFriendshipConfirmation() {
        // A place no other test reports: NetworkFacade skips a location it sent already.
        setLocation(47.37, 8.54)
        val activity = start()
        // The login screen runs with the action bar hidden, and it stays hidden after sign-in.
        assertFalse(activity.actionBar!!.isShowing)
        signInWithFacebook(activity)
        assertEquals("Successful login", ShadowToast.getTextOfLatestToast())
        assertEquals("Anna Keller", MyProfile.data.name)
        assertFalse(activity.actionBar!!.isShowing)
        // The follow-up calls run with the new token: interests, greets, the location.
        val me = User(AppBase.config.appToken, MyProfile.data.id)
        // A second user at the same place, whose profile gains a distance once my location has
        // reached the server.
        val other = user("1002", lat = 47.37, lon = 8.54)
        // Interests and greets are loaded after login, with the new token.
        assertTrue(waitFor { InterestsStorage.haveData && GreetsStorage.data.isNotEmpty() })
        assertTrue(waitFor { call(me, "GET", "/user/${other.id}/profile").asJsonObject["profile"].asJsonObject.has("distance") })
        // Idling the main looper lets work posted after sign-in start its services.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // Takes started services from the queue until it returns null, draining it.
        val services = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.toList()
        assertTrue(services.toString(), services.any { it.component?.className == GCMRegistrationService::class.java.name })
    }

    @Test
    fun googleSignInResultReachesLoginAndSignsIn() {
        // The property is set only for this test and cleared in finally so other sign-ins are not
        // affected.
        System.setProperty("signin.google.code", "g-1003")
        try {
            val activity = start()
            activity.findViewById<View>(R.id.loginFragmentGoogle).performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            // The request's own intent is handed back as the result data with RESULT_OK.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, request.intent)
            assertTrue(waitFor { activity.screen() is FriendshipConfirmationFragment })
            assertEquals("Clara Jansen", MyProfile.data.name)
            // The progress dialog shown while signing in must be gone by now.
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            System.clearProperty("signin.google.code")
        }
    }

    @Test
    fun cancelledGoogleSignInLeavesLoginScreen() {
        val activity = start()
        activity.findViewById<View>(R.id.loginFragmentGoogle).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // A cancelled result carries no data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        waitFor(1000) { false }
        assertTrue(activity.screen() is LoginFragment)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(activity.findViewById<View>(R.id.loginFragmentSigninBlock).isShown)
        // Cancelling must leave no app token behind.
        assertEquals("", AppBase.config.appToken)
    }

    @Test
    fun refusedLoginShowsErrorAndBringsSignInBack() {
        System.setProperty("signin.facebook.id", "9999")
        try {
            val activity = start()
            activity.findViewById<View>(R.id.loginFragmentButton).performClick()
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null })
            assertEquals("This account is not known", ShadowToast.getTextOfLatestToast())
            assertTrue(activity.findViewById<View>(R.id.loginFragmentSigninBlock).isShown)
            assertFalse(activity.findViewById<View>(R.id.loginFragmentLoaderAnimation).isShown)
            // A refused login must not keep a Facebook access token.
            assertNull(AccessToken.getCurrentAccessToken())
            assertTrue(activity.screen() is LoginFragment)
        } finally {
            System.clearProperty("signin.facebook.id")
        }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun legalLinksShowTermsAndPrivacyFromLegalHost() = withProxy(server.port) {
        val activity = start()
        val terms = tapLegalLink(activity, "legal://tc")
        assertTrue(shadowOf(terms).lastLoadDataWithBaseURL.data.contains("<h1>Terms and Conditions</h1>"))
        (activity.fragmentManager.findFragmentByTag("legal") as LegalDialogFragment).dismiss()
        // The next lookup finds the dialog by the same tag, so wait until the first one is gone.
        waitFor { activity.fragmentManager.findFragmentByTag("legal") == null }
        val privacy = tapLegalLink(activity, "legal://privacy")
        assertTrue(shadowOf(privacy).lastLoadDataWithBaseURL.data.contains("<h1>Privacy Policy</h1>"))
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun legalPageWithoutHostAsksToCheckConnection() = withProxy(ServerSocket(0).use { it.localPort }) {
        val page = tapLegalLink(start(), "legal://tc")
        // With no host reachable, the page shows a message asking to check the connection.
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.startsWith("Check your internet connection"))
    }

    @Test
    fun onboardingGoesFromFriendshipThroughInterestsAndProfileToMain() {
        // Limits stored earlier today give way to the server's, asked for at the login screen.
        DynamicConfiguration.update(ResponseConfiguration(3, 4))
        setLocation()
        val activity = start()
        signInWithFacebook(activity)
        activity.findViewById<View>(R.id.friendshipConfirmationFriendsButton).performClick()
        assertTrue(waitFor { activity.screen() is InterestsFragment })
        assertTrue(activity.actionBar!!.isShowing)
        val list = activity.findViewById<InterestsSectionView>(R.id.interestsFragmentList)
        assertTrue(waitFor { list.interestCount > 0 })
        // The instruction text reflects the limits received from the server rather than the stored
        // configuration.
        assertTrue(texts(activity).toString(), "Pick from 2 to 6 excuses you would like to share with people nearby." in texts(activity))
        list.getInterestById("hiking")!!.performClick()
        // Two picks meet the lower bound of the range shown.
        list.getInterestById("yoga")!!.performClick()
        activity.findViewById<View>(R.id.interestsFragmentSaveButton).performClick()
        assertTrue(waitFor { activity.screen() is LoginProfileFragment })
        // The saved interests keep the order in which they were picked.
        assertEquals(listOf("hiking", "yoga"), MyProfile.data.interests)
        assertTrue(texts(activity).toString(), "New in town, looking for chess partners and a good espresso." in texts(activity))
        activity.findViewById<View>(R.id.loginProfileFragmentChangeUserpic).performClick()
        // The positive button of the picture dialog chooses the gallery.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The gallery pick is started from posted work, so the looper is idled before the start is
        // read.
        ShadowLooper.idleMainLooper()
        // The pick targets the external image store.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity).nextStartedActivityForResult.intent.data)
        activity.findViewById<View>(R.id.loginFragmentSkipButton).performClick()
        assertTrue(waitFor { activity.screen() is MainFragment })
    }

    @Test
    fun sessionKeptOpensMainScreen() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The condition never holds, so this only waits out the limit for the kept session to
        // load.
        waitFor(1000) { false }
        assertTrue(activity.screen() is MainFragment)
        assertTrue(texts(activity).containsAll(listOf("Nearby", "Messages", "Communities")))
        assertTrue(activity.actionBar!!.isShowing)
        // The tab titles read on the strip's colour, the selected one apart from the others.
        val strip = activity.findViewById<ViewGroup>(R.id.mainFragmentTabs)
        val background = (strip.background as ColorDrawable).color
        // Each tab of the strip is a group whose first child is its title TextView.
        val titles = (0 until strip.childCount).map { ((strip.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).currentTextColor }
        // 4.5 is the WCAG AA contrast ratio for normal text.
        assertTrue(titles.toString(), titles.all { contrast(it, background) >= 4.5 })
        // Exactly two colours: the selected tab's and the one shared by all the others.
        assertEquals(2, titles.distinct().size)
    }

    /** The contrast ratio of a text colour, its alpha laid over [background], to that background. */
    private fun contrast(text: Int, background: Int): Double {
        // Alpha as a fraction, e.g. 128 gives about 0.502.
        val a = Color.alpha(text) / 255.0
        // Blends one channel of the text over the background; at alpha 0.502, red 255 over red 0
        // gives 128 after truncation.
        val mix = { c: (Int) -> Int -> (c(text) * a + c(background) * (1 - a)).toInt() }
        // Sorted so l[1] is the lighter luminance, whichever colour it belongs to.
        val l = listOf(Color.luminance(Color.rgb(mix(Color::red), mix(Color::green), mix(Color::blue))), Color.luminance(background)).sorted()
        // The WCAG ratio (lighter + 0.05) / (darker + 0.05); white on black gives 1.05 / 0.05 =
        // 21.
        return (l[1] + 0.05) / (l[0] + 0.05)
    }
}
