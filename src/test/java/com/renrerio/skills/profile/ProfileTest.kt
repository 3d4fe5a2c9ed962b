/*
 * Checks the profile screens: the own profile from the main menu, another user's profile reached
 * from a chat, the last-activity labels, intro editing, a new user picture through pick, crop and
 * rotate, and the invite share. signedIn signs in and waits for the interests catalogue. main
 * starts MainActivity and waits for its MainFragment. open builds ProfileActivity from an intent
 * and waits for its Last Activity text, so every test reads a loaded screen. joined makes a user a
 * community member: the user asks to join, then account 2001 sets the status to joined through the
 * manager endpoint.
 */
package com.renrerio.skills.profile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.meldevel.base.R
import com.renrerio.skills.AppBase
import com.renrerio.skills.AppTest
import com.renrerio.skills.network.API
import com.renrerio.skills.network.NetworkFacade
import com.renrerio.skills.storage.InterestsStorage
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.ui.activity.ChatActivity
import com.renrerio.skills.ui.activity.CommunityActivity
import com.renrerio.skills.ui.activity.MainActivity
import com.renrerio.skills.ui.activity.ProfileActivity
import com.renrerio.skills.ui.activity.ProfilePictureActivity
import com.renrerio.skills.ui.fragment.MainFragment
import com.renrerio.skills.ui.fragment.ProfileFragment
import com.renrerio.skills.ui.fragment.ProfileIntroEditorDialogFragment
import hzqtc.flowlayout.FlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

class ProfileTest : AppTest() {
    /** Signed in, with the catalogue fetched as the login does. */
    private fun signedIn(): User {
        val id = signIn()
        // updateInterests is not awaited here; waiting on haveData covers its load.
        NetworkFacade.updateInterests()
        assertTrue(waitFor { InterestsStorage.haveData })
        return User(AppBase.config.appToken, id)
    }

    private fun main(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(waitFor { main.fragmentManager.findFragmentById(android.R.id.content) is MainFragment })
        return main
    }

    private fun open(intent: Intent): ProfileActivity {
        val activity = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        assertTrue(waitFor { texts(activity).any { it.contains("Last Activity") } })
        return activity
    }

    private fun myProfile(): ProfileActivity {
        val main = main()
        shadowOf(main).clickMenuItem(R.id.menuMainMyProfile)
        // The menu starts ProfileActivity, and the started intent is taken from the shadow to
        // build it.
        return open(shadowOf(main).nextStartedActivity)
    }

    /**
     * Throws if the container holds a fragment of another type.
     */
    private fun fragment(a: ProfileActivity) = a.fragmentManager.findFragmentById(R.id.profileActivityContainer) as ProfileFragment

    private fun joined(u: User, community: String) {
        call(u, "POST", "/community/$community/join", """{"join":true}""")
        call(user("2001"), "POST", "/manager/community/$community/member/${u.id}/status", """{"status":"joined"}""")
    }

    @Test
    fun myProfile_() {
        joined(signedIn(), "c-chess")
        val activity = myProfile()
        assertEquals("Anna (You)", activity.supportActionBar?.title)
        val shown = texts(activity)
        // The own profile has no common-excuses section.
        assertFalse(shown.toString(), "Excuses in Common" in shown)
        // The slice runs from My Excuses to the line after My Facebook Interests, which joins
        // those interests with bullets.
        assertEquals(listOf("My Excuses", "Chess", "Jazz", "Communities", "Chess Circle", "My Facebook Interests",
            "Slow Coffee • Chess Openings • Jazz Standards • Mountain Trails • Indie Cinema"),
            shown.subList(shown.indexOf("My Excuses"), shown.indexOf("My Facebook Interests") + 2))
        assertTrue(shown.toString(), listOf("Change picture", "My Last Activity: just now", "About me",
            "New in town, looking for chess partners and a good espresso.", "Edit intro").all { it in shown })
    }

    @Test
    fun otherProfileFromChat() {
        val me = signedIn()
        val ben = user("1002", listOf("hiking", "chess"))
        joined(me, "c-chess")
        joined(ben, "c-chess")
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            ChatActivity.factory(main(), API.instance.profile(ben.id).result.profile)).setup().get()
        chat.actionbarView.performClick()
        val activity = open(shadowOf(chat).nextStartedActivity)
        assertEquals("Ben", activity.supportActionBar?.title)
        val shown = texts(activity)
        // Order for another user: last activity, about, common excuses, other excuses, common
        // communities, Facebook interests. Ben shares chess, while hiking is his alone.
        assertEquals(listOf("Last Activity: just now", "About Ben Okafor", "Weekend hiker, weekday jazz listener.",
            "Excuses in Common", "Chess", "Other Excuses", "Hiking", "Communities in Common", "Chess Circle",
            "Facebook Interests", "Jazz Standards • Mountain Trails"), shown.take(11))
        // The picture and intro controls appear only on the own profile.
        assertFalse(shown.toString(), "Change picture" in shown || "Edit intro" in shown)
        // A common community's chip opens CommunityActivity.
        activity.findViewById<FlowLayout>(R.id.profileFragmentCommonCommunities).getChildAt(0).performClick()
        val community = shadowOf(activity).nextStartedActivity
        assertEquals(CommunityActivity::class.java.name, community.component?.className)
    }

    @Test
    fun lastActivityLabels() {
        val f = ProfileFragment()
        val min = 60000L
        // Minutes map to labels: 0 and 15 give just now, 16 gives ~15mins, 45 gives ~30mins, 180
        // gives today, 3 days gives this week, 10 days gives over a week ago, and 40 days gives
        // over a month ago.
        assertEquals(listOf("just now", "just now", "~15mins", "~30mins", "today", "this week", "over a week ago", "over a month ago"),
            listOf(0L, 15 * min, 16 * min, 45 * min, 3 * 60 * min, 3 * 1440 * min, 10 * 1440 * min, 40 * 1440 * min).map { f.formatLastActivity(it) })
        // A null time gives no label.
        assertNull(f.formatLastActivity(null))
    }

    private fun editIntro(activity: ProfileActivity, text: String) {
        activity.findViewById<View>(R.id.profileFragmentEditIntro).performClick()
        // The editor's field and save button are read from its view, so the wait is for that view
        // to exist.
        assertTrue(waitFor { activity.fragmentManager.findFragmentByTag("intro editor")?.view != null })
        val editor = activity.fragmentManager.findFragmentByTag("intro editor") as ProfileIntroEditorDialogFragment
        editor.text.setText(text)
        editor.view.findViewById<View>(R.id.profileIntroEditorFragmentSaveButton).performClick()
        // Returns only once the dialog is gone, which happens both when the save succeeds and when
        // it fails.
        assertTrue(waitFor { activity.fragmentManager.findFragmentByTag("intro editor") == null })
    }

    @Test
    fun introSavedOrFailed() {
        signedIn()
        val activity = myProfile()
        editIntro(activity, "Chess on Sundays.")
        assertEquals("Chess on Sundays.", MyProfile.data.intro)
        assertTrue(texts(activity).toString(), "Chess on Sundays." in texts(activity))
        // With the server stopped, the save fails with the connection toast, and both the stored
        // intro and the shown one keep the earlier text.
        server.stop()
        editIntro(activity, "Lost words")
        assertEquals("No internet connection. Please check your connection and try again.", ShadowToast.getTextOfLatestToast())
        assertEquals("Chess on Sundays.", MyProfile.data.intro)
        assertTrue("Chess on Sundays." in texts(activity))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pictureCropRotateUpload() {
        signedIn()
        val activity = myProfile()
        // Drains earlier requests for a result, so the next one read is the picker's.
        while (shadowOf(activity).nextStartedActivityForResult != null) {}
        activity.findViewById<View>(R.id.profileFragmentChangeUserpic).performClick()
        // Confirms the dialog's positive choice, after which the picker request is expected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(300) { false }
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.action to pick.intent.data)
        // A picture red on the left, blue on the right, as the gallery hands it back.
        val picked = File(activity.cacheDir, "picked.png")
        // 300 by 200 pixels: red in columns 0 to 149, blue in 150 to 299.
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        for (x in 150 until 300) for (y in 0 until 200) bitmap.setPixel(x, y, Color.BLUE)
        picked.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val crop = shadowOf(activity).nextStartedActivityForResult
        val picture = Robolectric.buildActivity(ProfilePictureActivity::class.java, crop.intent).setup().get()
        // After one rotation the final check expects red on top and blue below.
        shadowOf(picture).clickMenuItem(R.id.menuProfilePictureRotate)
        picture.findViewById<View>(R.id.profilePictureFragmentSave).performClick()
        assertTrue(waitFor { picture.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(picture).resultCode)
        // The crop activity's result is handed back to the profile activity.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(picture).resultCode, shadowOf(picture).resultIntent)
        val url = MyProfile.data.userpicLarge!!
        assertTrue(url, url.contains("/userpic/"))
        assertTrue(waitFor { fragment(activity).person.userpicLarge == url })
        // The square crop of the turned picture: red on top, blue below.
        val uploaded = ImageIO.read(URL(url))
        assertEquals(uploaded.width, uploaded.height)
        assertTrue(Color.red(uploaded.getRGB(2, 2)) > 200 && Color.blue(uploaded.getRGB(2, uploaded.height - 3)) > 200)
    }

    @Test
    fun inviteFriends() {
        signIn()
        val main = main()
        shadowOf(main).clickMenuItem(R.id.menuMainInviteFriends)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real share intent in EXTRA_INTENT; !! fails if it is absent.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", share.action to share.type)
        assertEquals(main.getString(R.string.inviteFriendsMessage), share.getStringExtra(Intent.EXTRA_TEXT))
    }
}
