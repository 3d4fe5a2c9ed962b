/*
 * Wraps a Retrofit REST interface to the backend, one method per server call. A shared instance is
 * cached through a weak reference and recreated after it is collected. Each call goes through the
 * api getter, which builds a RestAdapter on OkHttp for the flavor's endpoint, adds token, app id
 * and User-Agent headers through the interceptor, and parses JSON with the shared Gson converter.
 * The methods block until the server answers and return its Response wrapper; a few of them
 * reshape arguments or sort results first.
 */
package com.renrerio.skills.network

import android.location.Location
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit.Ok3Client
import com.renrerio.skills.AppBase
import com.renrerio.skills.Constants
import com.renrerio.skills.entity.LoginData
import com.renrerio.skills.entity.RequestIntroUpdate
import com.renrerio.skills.entity.RequestJoinCommunity
import com.renrerio.skills.entity.RequestMessage
import com.renrerio.skills.entity.RequestPushToken
import com.renrerio.skills.entity.Response
import com.renrerio.skills.entity.ResponseDialogs
import com.renrerio.skills.entity.ResponseExtraUserInfo
import com.renrerio.skills.entity.ResponseGreets
import com.renrerio.skills.entity.ResponseInterestIds
import com.renrerio.skills.entity.ResponseInterests
import com.renrerio.skills.entity.ResponseLogin
import com.renrerio.skills.entity.ResponseMessage
import com.renrerio.skills.entity.ResponseMessages
import com.renrerio.skills.entity.ResponseNearby
import com.renrerio.skills.entity.ResponseOk
import com.renrerio.skills.entity.ResponseUser
import com.renrerio.skills.entity.ResponseVenue
import com.renrerio.skills.entity.ResponseVenues
import com.renrerio.skills.entity.UserLocation
import java.io.File
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Date
import okhttp3.OkHttpClient
import retrofit.RequestInterceptor
import retrofit.RestAdapter
import retrofit.converter.GsonConverter
import retrofit.mime.TypedFile

class API {
    companion object {
        /**
         * The quoted 'Z' is matched as a literal character, not parsed as a time zone.
         */
        val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
        val gsonConverter = GsonConverter(gson)

        /**
         * Weakly held, so instance builds a new API on the next access once nothing else
         * references the old one.
         */
        private var ref = WeakReference<API>(null)
        val instance: API get() {
            var inst = ref.get()
            if (inst == null) { inst = API(); ref = WeakReference(inst) }
            return inst
        }
    }

    /**
     * Runs for every request, so the header values are read at send time and a changed appToken
     * applies to the next call.
     */
    val requestInterceptor = RequestInterceptor { request ->
        request.addHeader(Constants.HEADER_TOKEN, AppBase.config.appToken)
        request.addHeader(Constants.HEADER_APP_ID, AppBase.instance.packageName)
        request.addHeader("User-Agent", "android/" + AppBase.instance.appVersion.versionCode)
    }
    /**
     * A getter rather than a stored value, so each access builds a new RestAdapter and
     * OkHttpClient and picks up the current endpoint.
     */
    val api: ServerInterface
        get() =  RestAdapter.Builder()
            .setClient(Ok3Client(OkHttpClient()))
            .setEndpoint(AppBase.flavor.apiEndpoint)
            .setRequestInterceptor(requestInterceptor)
            .setConverter(gsonConverter)
            .build().create(ServerInterface::class.java)

    fun login(loginData: LoginData): Response<ResponseLogin> {
        return api.login(loginData)
    }

    fun interests(): Response<ResponseInterests> {
        val r = api.interests()
        val interests = r.result?.interests ?: listOf()
        // Sorts in place by ascending weight, counting a missing weight as 0.0; weights 2.5, null,
        // 1.0 end up as null, 1.0, 2.5. A null result or list skips sorting.
        if (!interests.isEmpty()) Collections.sort(r.result.interests) { l, r -> (l.weight ?: 0.0).compareTo(r.weight ?: 0.0) }
        return r
    }
    fun updateInterests(interestIds: List<String>): Response<ResponseInterestIds> {
        return api.updateInterests(interestIds)
    }
    fun updateGCMToken(registrationId: String): Response<ResponseOk> {
        return api.updateGCMToken(RequestPushToken(registrationId))
    }
    fun nearby(loc: UserLocation): Response<ResponseNearby> {
        return api.nearby(loc.longitude, loc.latitude, loc.accuracy)
    }
    fun move(loc: UserLocation?): Response<ResponseOk> {
        // A null location is sent as the zombie call instead of a move.
        return if (loc == null) api.zombie() else api.move(loc)
    }
    fun sendMessageText(recipientId: String, text: String, communityId: String?): Response<ResponseMessage> {
        return api.message(RequestMessage(recipientId = recipientId, text = text, communityId = communityId))
    }
    fun sendMessageVenue(recipientId: String, venueId: String, alternativeText: String = "", communityId: String?): Response<ResponseMessage> {
        return api.message(RequestMessage(recipientId = recipientId, text = alternativeText, venueId = venueId, communityId = communityId))
    }
    /**
     * lastUpdate is sent as epoch milliseconds; the default Date(0) sends 0.
     */
    fun loadHistory(withUserId: String, lastUpdate: Date = Date(0)): Response<ResponseMessages> = api.history(withUserId, lastUpdate.time)
    fun profile(userId: String, includeFacebookLikes: Boolean = false): Response<ResponseUser> = api.profile(userId, includeFacebookLikes)
    fun extraUserInfo(userId: String): Response<ResponseExtraUserInfo> = api.extraUserInfo(userId)
    /**
     * Without a community id the general dialog list is requested, otherwise that community's
     * dialogs.
     */
    fun dialogs(communityId: String? = null): Response<ResponseDialogs> = if (communityId == null) api.dialogs() else api.communityDialogs(communityId)
    fun read(userId: String): Response<ResponseOk> = api.read(userId)
    fun greets(): Response<ResponseGreets> = api.greets()
    fun ignore(id: String) = api.ignore(id)
    /**
     * Interest ids go as one comma-separated string, empty for the default list; latitude is
     * passed first here, while nearby and alldata pass longitude first.
     */
    fun venues(loc: Location, interests: Iterable<String> = arrayListOf()): Response<ResponseVenues> = api.venues(loc.latitude, loc.longitude, interests.joinToString(","))
    fun venue(venue: String): Response<ResponseVenue> = api.venue(venue)
    /**
     * The file is always uploaded with the image/jpeg type, whatever its contents.
     */
    fun userpic(file: File): Response<ResponseUser> = api.uploadImage(TypedFile("image/jpeg", file))
    fun intro(intro: String): Response<ResponseUser> = api.updateIntro(RequestIntroUpdate(intro))
    /**
     * Location's accuracy is a Float and is widened to Double for the request.
     */
    fun alldata(loc: Location) = api.alldata(loc.longitude, loc.latitude, loc.accuracy.toDouble())
    fun configuration(loc: Location) = api.configuration(loc.latitude, loc.longitude)

    fun communities() = api.communitiesList()
    fun communityJoinInfo(id: String) = api.communityJoinInfo(id)
    /**
     * isAccepted defaults to true, so a plain call sends an accepting join request.
     */
    fun communityJoin(id: String, isAccepted: Boolean = true) = api.communityJoin(id, RequestJoinCommunity(isAccepted))
    fun communityLeave(id: String) = api.communityLeave(id)
    fun communityNearby(id: String) = api.communityNearby(id)
    fun communityInfo(id: String) = api.communityInfo(id)
    fun communityAlldata(id: String) = api.communityAlldata(id)
}
