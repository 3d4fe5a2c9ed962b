/*
 * NetworkFacade fetches profiles, venues, greets, interests, communities and the dynamic
 * configuration from API, copies the replies into local stores, and reports location updates.
 * Callback methods first answer from a local store unless isForced is set and can then call back
 * at once on the caller's thread; otherwise they build an AsyncRequest whose onPreResponse hook
 * writes storage and whose onResponse or onError hook calls back. Task methods return bolts Tasks
 * instead. The location senders share lastLocation and isSendingLocation, which drop repeated and
 * overlapping sends.
 */
package com.renrerio.skills.network

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.location.Location
import android.util.Log
import bolts.Task
import com.meldevel.base.R
import com.renrerio.skills.AppBase
import com.renrerio.skills.DynamicConfiguration
import com.renrerio.skills.entity.BasicProfile
import com.renrerio.skills.entity.DbCommunity
import com.renrerio.skills.entity.DbProfile
import com.renrerio.skills.entity.GreetMessage
import com.renrerio.skills.entity.ResponseCommunities
import com.renrerio.skills.entity.ResponseCommunityJoinInfo
import com.renrerio.skills.entity.ResponseGreets
import com.renrerio.skills.entity.ResponseInterests
import com.renrerio.skills.entity.ResponseOk
import com.renrerio.skills.entity.ResponseUser
import com.renrerio.skills.entity.ResponseVenue
import com.renrerio.skills.entity.UserLocation
import com.renrerio.skills.entity.Venue
import com.renrerio.skills.entity.userLocationFactory
import com.renrerio.skills.storage.FullProfilesStorage
import com.renrerio.skills.storage.GreetsStorage
import com.renrerio.skills.storage.InterestsStorage
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.storage.StorageManager
import com.renrerio.skills.storage.VenueStorage
import com.renrerio.skills.storage.communityDAO
import com.renrerio.skills.storage.profileDAO
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

object NetworkFacade {
    /**
     * For an object this is the class's simple name, used as the log tag in every method here.
     */
    val TAG = javaClass.simpleName

    /**
     * Answers from FullProfilesStorage unless isForced; a cache miss or a forced call always goes
     * to the network.
     */
    fun fullProfile(id: String, isForced: Boolean, cb: (Exception?, BasicProfile?) -> Unit) {
        if (!isForced) {
            val cachedProfile = FullProfilesStorage.get(id)
            if (cachedProfile != null) {
                cb(null, cachedProfile)
                return
            }
        }

        Log.d(TAG, "fetching profile ${id}")
        AsyncRequest<ResponseUser>()
                .onExec { API.instance.profile(id) }
                .onPreResponse {
                    profileDAO.update(it.profile)
                    FullProfilesStorage.update(it.profile)
                    // The fetched profile is also persisted as MyProfile only when it is the
                    // signed-in user's own id.
                    if (id == MyProfile.data.id) MyProfile.save(it.profile)
                }
                .onResponse { cb(null, it.profile) }
                .onError { handleError("profile", it); cb(it, null) }
                .query()
    }

    /**
     * Returns the database row rather than the network object, so on success the callback gets
     * whatever profileDAO.findByRemoteId finds after the update, which may be null if no row
     * matches.
     */
    fun profile(id: String, isForced: Boolean, cb: (Exception?, DbProfile?) -> Unit) {
        if (!isForced) {
            val ret = profileDAO.findByRemoteId(id)
            if (ret != null) {
                cb(null, ret)
                return
            }
        }

        Log.d(TAG, "fetching profile ${id}")
        AsyncRequest<ResponseUser>()
                .onExec { API.instance.profile(id) }
                .onPreResponse {
                    // Both stores are refreshed, so a later fullProfile call for this id can hit
                    // the cache.
                    profileDAO.update(it.profile)
                    FullProfilesStorage.update(it.profile)
                }
                .onResponse { cb(null, profileDAO.findByRemoteId(id)) }
                .onError { handleError("profile", it); cb(it, null) }
                .query()
    }

    /**
     * Only logs; callers still pass the exception to their own callback.
     */
    fun handleError(where: String, ex: Exception) {
        Log.e(TAG, "Error in " + where, ex)
    }

    // Picasso holds a Target only weakly: each one is kept here until it reports.
    private val userpicTargets = HashSet<Target>()

    /**
     * A null url reports null at once, without touching Picasso.
     */
    fun userpic(url: String?, onResult: (Bitmap?) -> Unit) {
        if (url == null)
            onResult(null)
        else {
            // The image is scaled to 200 by 200. Because a Target is used, the placeholder and
            // error drawables only arrive as arguments to onPrepareLoad and onBitmapFailed, where
            // they are ignored.
            Picasso
                    .with(AppBase.instance)
                    .load(url)
                    .resize(200, 200)
                    .placeholder(R.drawable.nouserpic)
                    .error(R.drawable.nouserpic)
                    .into(object : Target {
                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

                        override fun onBitmapFailed(errorDrawable: Drawable?) {
                            userpicTargets.remove(this)
                            onResult(null)
                        }

                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            userpicTargets.remove(this)
                            onResult(bitmap)
                        }
                    }.also { userpicTargets.add(it) })
        }
    }

    fun updateGreets(onResult: (greets: List<GreetMessage>?) -> Unit = {}) {
        Log.d(TAG, "updateGreets: Started")

        AsyncRequest<ResponseGreets>()
                .onExec {
                    val r = API.instance.greets()
                    if (r.isSuccess) {
                        // A failed call, a null list or an empty list leaves the previously saved
                        // greets untouched.
                        if (r.result.greets.orEmpty().any())
                            GreetsStorage.save(r.result.greets.toMutableList())
                    }
                    // The unwrapped reply is returned so AsyncRequest can pass its result to
                    // onResponse or onError.
                    r
                }
                .onResponse { onResult(it.greets) }
                .onError { handleError("DAOFacade.updateGreets", it); onResult(null) }
                .query()
    }

    fun updateInterests(onResult: (err: Exception?, interests: ResponseInterests?) -> Unit = { e, r -> }) {
        Log.d(TAG, "updateGreets: Started")

        AsyncRequest<ResponseInterests>()
                .onExec {
                    val r = API.instance.interests()
                    if (r.isSuccess) {
                        if (r.result.interests.orEmpty().any())
                            // As with greets, an empty or missing interest list does not overwrite
                            // the stored collection.
                            InterestsStorage.save(InterestsStorage.InterestsCollection(r.result.interests.orEmpty()))
                    }
                    r
                }
                .onResponse { onResult(null, it) }
                .onError { handleError("DAOFacade.updateInterests", it); onResult(it, null) }
                .query()
    }

    /**
     * Fetches over the API on a background thread without reading or writing VenueStorage.
     */
    fun venueTask(venueId: String, isForced: Boolean): Task<Venue?> = Task.callInBackground {
        AsyncRequest.queryAPI { API.instance.venue(venueId) }.venue
    }

    /**
     * Cached venues are returned synchronously unless isForced; fetched ones are written to
     * VenueStorage first.
     */
    fun venue(venueId: String, isForced: Boolean, onResult: (Exception?, Venue?) -> Unit = { e, r -> }) {
        if (!isForced) {
            val cachedVenue = VenueStorage.get(venueId)
            if (cachedVenue != null) {
                onResult(null, cachedVenue)
                return
            }
        }

        Log.d(TAG, "Fetching venue ${venueId}")
        AsyncRequest<ResponseVenue>()
                .onExec { API.instance.venue(venueId) }
                .onPreResponse {
                    VenueStorage.update(it.venue)
                }
                .onResponse {
                    onResult(null, it.venue)
                }
                .onError {
                    handleError("venue", it)
                    onResult(it, null)
                }
                .query()
    }

    /**
     * A null location gives an already failed Task. When not forced and
     * DynamicConfiguration.needUpdate is false, the current configuration comes back as a
     * completed Task with no request.
     */
    @Suppress("PropertyName")
    fun updateConfiguration(location: Location?, isForced: Boolean = false): Task<DynamicConfiguration?> {
        if (location == null)
            return Task.forError(IllegalArgumentException("provided location is null"))

        if (!isForced && !DynamicConfiguration.needUpdate)
            return Task.forResult(DynamicConfiguration)

        Log.d(TAG, "Updating configuration, isForced: ${isForced}")

        val t = AsyncRequest.queryAPITask { API.instance.configuration(location) }

        return t.continueWith {
            // DynamicConfiguration is updated only when a result arrives. On failure the previous
            // configuration stays in place, needUpdate is not changed here, and the returned task
            // fails with the same error.
            it.error?.let { e -> throw e }
            // A successful but null result leaves the configuration unchanged and completes the
            // Task with null.
            return@continueWith if (it.result != null) {
                DynamicConfiguration.update(it.result)
                DynamicConfiguration
            } else null
        }
    }

    fun communities(): Task<ResponseCommunities?> {
        val ret = AsyncRequest.queryAPITask { API.instance.communities() }
        // This continuation only logs errors and stores the list. Callers receive ret itself, so
        // their own continuations are not ordered after afterCommunityList.
        ret.continueWith {
            if (it.error != null)
                handleError("communities list", it.error!!)
            else if (it.result != null) {
                StorageManager.afterCommunityList(it.result!!.communities)
            }
        }
        return ret
    }

    /**
     * No single-community request is made: a miss fetches the whole list, stores it and then looks
     * the id up. If the id is not in the list, the callback gets (null, null).
     */
    fun community(communityId: String, isForced: Boolean, onResult: (Exception?, DbCommunity?) -> Unit = { e, r -> }) {
        if (!isForced) {
            val c = communityDAO.findByRemoteId(communityId)
            if (c != null) {
                onResult(null, c)
                return
            }
        }

        Log.d(TAG, "Fetching all communities because of ${communityId} requested")
        AsyncRequest<ResponseCommunities>()
                .onExec { API.instance.communities() }
                .onPreResponse {
                    StorageManager.afterCommunityList(it.communities)
                }
                .onResponse {
                    onResult(null, communityDAO.findByRemoteId(communityId))
                }
                .onError {
                    handleError("community list", it)
                    onResult(it, null)
                }
                .query()
    }

    /**
     * The last location the server accepted; it is set only after a successful send.
     */
    var lastLocation: UserLocation? = null

    /**
     * Volatile because it is set on the calling thread and cleared in a background continuation.
     */
    @Volatile
    var isSendingLocation: Boolean = false

    /**
     * Returns null for a null location and Unit otherwise.
     */
    fun sendLocation(loc: Location?): Unit? {
        return if (loc != null)
            sendLocation(userLocationFactory(loc))
        else null
    }

    fun sendLocation(loc: UserLocation?) {
        if (loc == null || isSendingLocation)
            return

        // Uses UserLocation equality, so resending the last accepted location is skipped.
        if (loc == lastLocation) {
            Log.i(TAG, "Location ${loc} was sent, ignoring")
            return
        }

        // Without auth nothing is sent and the flag stays false.
        if (!AppBase.config.haveAuth)
            return

        // The flag is raised before the background call, so calls arriving meanwhile return early
        // at the check above until the continuation clears it.
        isSendingLocation = true
        Task.callInBackground {
            API.instance.move(loc)
        }.continueWith {
            if (it.error != null) {
                Log.w(TAG, "Couldn't send location", it.error)
            }
            else {
                Log.i(TAG, "Location sent - ${loc}")
                // A failed send leaves lastLocation alone, so the same location can be tried
                // again.
                lastLocation = loc
            }
            // The flag is cleared on both outcomes; otherwise every later send would be dropped.
            isSendingLocation = false
        }
    }

    /**
     * Sends move(null) without checking isSendingLocation and leaves lastLocation unchanged, so a
     * later sendLocation with the previously accepted location is still skipped.
     */
    fun sendZombieLocation() {
        if (!AppBase.config.haveAuth)
            return

        isSendingLocation = true
        Task.callInBackground {
            API.instance.move(null)
        }.continueWith {
            if (it.error != null) {
                Log.w(TAG, "Couldn't send zombie location", it.error)
            }
            else {
                Log.i(TAG, "Zombie flag sent")
            }
            isSendingLocation = false
        }
    }

    /**
     * The Task's value is the reply's result field, and an exception from the call fails the Task.
     */
    fun leaveCommunity(communityId: String): Task<ResponseOk> = Task.callInBackground { API.instance.communityLeave(communityId).result }

    fun joinCommunityInfo(communityId: String): Task<ResponseCommunityJoinInfo> = Task.callInBackground { API.instance.communityJoinInfo(communityId).result }

    /**
     * Unlike the two methods above, this goes through AsyncRequest.queryAPITask.
     */
    fun sendReadLatest(personId: String): Task<ResponseOk> = AsyncRequest.queryAPITask { API.instance.read(personId) }
}
