package com.renrerio.skills

import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.meldevel.base.R
import com.renrerio.skills.entity.LoginData
import com.renrerio.skills.network.API
import com.renrerio.skills.storage.MyProfile
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ApiServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * Base of the app's tests: the app as Robolectric starts it, with the server replacement listening
 * at the flavour's apiEndpoint for the test's length.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ApiServer

    @Before
    fun startServer() {
        server = ApiServer()
        // The port comes from the flavour's endpoint so the app's own requests reach this server.
        server.start(URL(RuntimeEnvironment.getApplication().getString(R.string.flavourApiEndpoint)).port)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * A session as LoginFragment.doLogin leaves it (token and profile stored), for the account with
     * that Facebook id, with those interests saved; returns the user's id.
     */
    fun signIn(fbId: String = "1001", interests: List<String> = listOf("chess", "jazz")): String {
        val login = API.instance.login(LoginData(fbId, "token")).result
        AppBase.config.appToken = login.token
        MyProfile.save(login.profile)
        // The server's interest ids replace the names sent.
        MyProfile.data.interests = API.instance.updateInterests(interests).result.interestIds
        // Saved again so the stored profile holds the new interests.
        MyProfile.save()
        return login.profile.id
    }

    /** Another user of the server, talking to it directly: their token and id. */
    class User(val token: String, val id: String)

    fun user(fbId: String, interests: List<String> = listOf("chess"), lat: Double = 52.52, lon: Double = 13.405): User {
        /**
         * Talks to the server over plain HTTP, leaving the app's stored session untouched.
         */
        val login = call(null, "POST", "/login", """{"fbId":"$fbId"}""").asJsonObject
        val u = User(login["token"].asString, login["profile"].asJsonObject["id"].asString)
        /**
         * Builds a JSON array, for example ["chess","jazz"].
         */
        call(u, "POST", "/interests", interests.joinToString(",", "[", "]") { "\"$it\"" })
        /**
         * The defaults match setLocation's, so such users are near the phone.
         */
        call(u, "POST", "/move", """{"latitude":$lat,"longitude":$lon,"accuracy":10}""")
        return u
    }

    /** One request to the server replacement; the envelope's result. */
    fun call(as_: User?, method: String, path: String, body: String? = null): JsonElement {
        val c = URL("http://127.0.0.1:${server.port}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        // Only a user's request carries the token header; with null it goes without one.
        as_?.let { c.setRequestProperty("x-skill-token", it.token) }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // From status 400 up, HttpURLConnection throws on inputStream, so the body is read from
        // errorStream.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        val envelope = JsonParser.parseString(stream.bufferedReader().readText()).asJsonObject
        // An envelope without result fails the test with the server's error.
        return envelope["result"] ?: throw AssertionError(envelope["error"].toString())
    }

    /** The phone's providers report this position, as the Play Services stand-in hands them on. */
    fun setLocation(lat: Double = 52.52, lon: Double = 13.405): Location {
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val location = Location(LocationManager.NETWORK_PROVIDER).apply {
            // Timed now, so the position reads as current.
            latitude = lat; longitude = lon; accuracy = 10f; time = System.currentTimeMillis()
        }
        // Every provider reports the same position under its own provider name; each gets its own
        // copy.
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
            shadowOf(lm).setProviderEnabled(provider, true)
            shadowOf(lm).simulateLocation(Location(location).apply { this.provider = provider })
        }
        return location
    }

    /** Runs the main looper, letting background requests finish, until [done] holds or time runs out. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs what is posted to the main looper, including results handed back from
            // background requests.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // Done is checked before the time check, so a wait with a condition that never holds
            // is simply a fixed pause.
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    companion object {
        /** The texts of the visible text views under [view], in screen order. */
        fun texts(view: View): List<String> = when {
            // A hidden view hides its whole subtree.
            !view.isShown -> listOf()
            // Blank texts are dropped.
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            // Children in order, depth first, which is screen order for these layouts.
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> listOf()
        }

        fun texts(activity: Activity) = texts(activity.window.decorView)
    }
}
