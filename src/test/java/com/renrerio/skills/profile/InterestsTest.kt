/*
 * Covers the excuses screen opened from the main menu: saving choices to the local profile and the
 * server, the minimum and maximum limits, the catalogue sort, and when configuration is fetched
 * again. openInterests signs in, forces a configuration update, starts MainActivity, opens the
 * screen and keeps its InterestsSectionView in list. tap, selected and serverInterests then act on
 * that list and read it, or read the server's copy of the profile.
 */
package com.renrerio.skills.profile

import android.view.View
import android.widget.TextView
import com.meldevel.base.R
import com.renrerio.skills.AppTest
import com.renrerio.skills.DynamicConfiguration
import com.renrerio.skills.entity.Interest
import com.renrerio.skills.network.NetworkFacade
import com.renrerio.skills.storage.InterestsStorage
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.ui.activity.MainActivity
import com.renrerio.skills.ui.component.InterestsSectionView
import com.renrerio.skills.ui.fragment.InterestsFragment
import com.renrerio.skills.ui.fragment.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class InterestsTest : AppTest() {
    /**
     * Set by openInterests; every test calls it before touching activity or list.
     */
    private lateinit var activity: MainActivity
    private lateinit var list: InterestsSectionView

    /** Signed in with [mine], configuration fetched as the login does; the menu's "My excuses". */
    private fun openInterests(mine: List<String>) {
        signIn(interests = mine)
        // Forced, so the limits come from the server whatever lastUpdate an earlier test left.
        // Waiting makes them ready before the screen is built.
        NetworkFacade.updateConfiguration(setLocation(), isForced = true).waitForCompletion()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(waitFor { activity.fragmentManager.findFragmentById(android.R.id.content) is MainFragment })
        shadowOf(activity).clickMenuItem(R.id.menuMainMyInterests)
        // Waits until the section view exists and holds the twelve interests this test expects
        // from the catalogue.
        assertTrue(waitFor { activity.findViewById<InterestsSectionView>(R.id.interestsFragmentList)?.interestCount == 12 })
        list = activity.findViewById(R.id.interestsFragmentList)
    }

    /**
     * !! fails the test when no interest has that id.
     */
    private fun tap(id: String) = list.getInterestById(id)!!.performClick()
    private fun selected() = list.selectedInterests.map { it.id }
    /**
     * Reads the profile back from the server as the signed-in user and returns its interest ids in
     * stored order.
     */
    private fun serverInterests() = call(User(com.renrerio.skills.AppBase.config.appToken, MyProfile.data.id), "GET",
        "/user/${MyProfile.data.id}/profile").asJsonObject["profile"].asJsonObject["interests"].asJsonArray.map { it.asString }

    @Test
    fun chooseAndSave() {
        openInterests(listOf("jazz", "chess"))
        assertEquals("Pick from 2 to 6 excuses you would like to share with people nearby.",
            activity.findViewById<TextView>(R.id.interestsFragmentInstruction).text.toString())
        val shown = texts(list)
        // The two selected ones lead, Chess before Jazz, although the profile lists jazz first.
        assertEquals(listOf("Chess", "Jazz", "Hiking", "Coffee", "Photography", "Running"), shown.take(6))
        assertEquals(listOf("chess", "jazz"), selected())
        tap("hiking")
        // A new choice is appended after the existing ones.
        assertEquals(listOf("chess", "jazz", "hiking"), selected())
        activity.findViewById<View>(R.id.interestsFragmentSaveButton).performClick()
        assertTrue(waitFor { activity.fragmentManager.findFragmentById(android.R.id.content) is MainFragment })
        assertEquals(listOf("chess", "jazz", "hiking"), MyProfile.data.interests)
        assertEquals(listOf("chess", "jazz", "hiking"), serverInterests())
    }

    @Test
    fun maxBlocksTapAndMinBlocksSave() {
        val six = listOf("chess", "jazz", "hiking", "coffee", "photography", "running")
        openInterests(six)
        // Yoga would be a seventh choice, so a toast names the maximum and the selection stays as
        // it was.
        tap("yoga")
        assertEquals("Select 6 max.", ShadowToast.getTextOfLatestToast())
        assertEquals(six, selected())
        // At the maximum a selected one still turns off.
        listOf("chess", "jazz", "hiking", "coffee", "photography").forEach { tap(it) }
        assertEquals(listOf("running"), selected())
        // Saving with one choice is refused with the minimum toast. The screen stays, and neither
        // the server nor the local profile changes.
        shadowOf(activity).clickMenuItem(R.id.interestsFragmentMenuSave)
        assertEquals("Please select at least 2.", ShadowToast.getTextOfLatestToast())
        // A condition that is never true just lets 500 ms pass, giving any save time to run before
        // the checks.
        waitFor(500) { false }
        assertTrue(activity.fragmentManager.findFragmentById(android.R.id.content) is InterestsFragment)
        assertEquals(six, serverInterests())
        assertEquals(six, MyProfile.data.interests)
    }

    @Test
    fun interestsSortByWeightsUnderOne() {
        InterestsStorage.save(InterestsStorage.InterestsCollection(listOf(Interest("chess", "Chess", 0.9), Interest("jazz", "Jazz", 0.2),
            Interest("hiking", "Hiking", 0.5))))
        // Weights 0.9, 0.2 and 0.5 sort ascending to jazz 0.2, hiking 0.5, chess 0.9, regardless
        // of the order the ids are asked in.
        assertEquals(listOf("jazz", "hiking", "chess"), InterestsStorage[listOf("chess", "jazz", "hiking")].map { it.id })
    }

    @Test
    fun configurationDailyOrForced() {
        signIn()
        val location = setLocation()
        // An empty lastUpdate makes the next unforced call fetch, and the served limits are 2 and
        // 6.
        DynamicConfiguration.lastUpdate = ""
        NetworkFacade.updateConfiguration(location).waitForCompletion()
        assertEquals(2 to 6, DynamicConfiguration.minExcuses to DynamicConfiguration.maxExcuses)
        // Asked today already: kept until the next day unless forced.
        DynamicConfiguration.maxExcuses = 9
        NetworkFacade.updateConfiguration(location).waitForCompletion()
        // An unforced call on the same day leaves the local 9 in place.
        assertEquals(9, DynamicConfiguration.maxExcuses)
        // Forcing fetches again and restores 6.
        NetworkFacade.updateConfiguration(location, isForced = true).waitForCompletion()
        assertEquals(6, DynamicConfiguration.maxExcuses)
    }
}
