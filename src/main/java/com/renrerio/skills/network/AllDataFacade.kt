/*
 * Finds a device location through a chain of fallbacks, then runs one alldata API query with it
 * and passes the outcome to storage and observers. The chain starts with the best provider's last
 * known fix. If there is none, it tries the Play services fused location through a reused or newly
 * connected GoogleApiClient. The last step is a single network-provider update with a five-second
 * timeout. A found location, or null, goes to onGotLocation, which either reports
 * LocationNotAvailable or calls networkQuery. The allDataQueryInProgress flag lets only one query
 * run at a time.
 */
package com.renrerio.skills.network

import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.renrerio.skills.AppBase
import com.renrerio.skills.Constants
import com.renrerio.skills.location.LocationAdapter
import com.renrerio.skills.misc.getBestProvider
import com.renrerio.skills.misc.isPlayServicesAvailable
import com.renrerio.skills.misc.toUiThread
import com.renrerio.skills.storage.StorageManager

object AllDataFacade : AllDataFacadeBase() {

    /**
     * The cached fix is used when present; only a missing one starts the asynchronous lookups.
     */
    override fun request() {
        val loc = locService.getLastKnownLocation(locService.getBestProvider())
        if (loc != null) {
            onGotLocation(loc)
        } else {
            tryGetLocationViaGoogle()
        }
    }

    fun networkQuery(location: Location) {
        // A call made while a query is running returns at once without querying, so its location
        // is dropped.
        if (allDataQueryInProgress) return
        allDataQueryInProgress = true
        val task = AsyncRequest.queryAPITask { API.instance.alldata(location) }
        // The flag is cleared before the outcome is handled, so a later request can start a new
        // query. A result is handed to StorageManager and an error to NetworkFacade under the
        // alldata label.
        task.continueWith {
            allDataQueryInProgress = false
            it.result?.run { StorageManager.afterAllData(this) }
            it.error?.run { NetworkFacade.handleError("alldata", this) }
        }
        // Observers get the result and the error together on the UI thread.
        task.toUiThread().continueWith {
            observable.notifyObservers(it.result, it.error)
        }
    }

    /**
     * Kept between calls so a client that is still connected is reused instead of rebuilt.
     */
    var googleApiClient: GoogleApiClient? = null

    /**
     * Synchronized so two callers cannot both see no connected client and each build and connect
     * one.
     */
    @Synchronized
    private fun tryGetLocationViaGoogle() {
        if (Constants.IS_DEBUG) Log.i(TAG, "tryGetLocationViaGoogle called")

        if (AppBase.instance.isPlayServicesAvailable()) {
            //find device location using Google Play services
            val onApiAvailable = {
                val loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
                Log.i(TAG, "Obtained last location via google api: $loc")
                if (loc != null) {
                    onGotLocation(loc)
                } else tryGetLocationViaAndroid()
            }
            // A client that exists but is not connected is disconnected and replaced by a new one,
            // and onConnected runs the lookup once the connection is made.
            if (googleApiClient == null || googleApiClient?.isConnected != true) {
                googleApiClient?.disconnect()
                googleApiClient = GoogleApiClient.Builder(AppBase.instance)
                    .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                        override fun onConnected(connectionHint: Bundle?) = onApiAvailable()
                        override fun onConnectionSuspended(cause: Int) {
                            //do nothing
                        }
                    })
                    .addOnConnectionFailedListener { connectionResult ->
                        Log.e(TAG, "Can't connect to google services to obtain location, $connectionResult")
                        // A failed connection falls through to the Android location manager, the
                        // last source in the chain.
                        tryGetLocationViaAndroid()
                    }
                    .addApi(LocationServices.API).build()
                googleApiClient?.connect()
            } else {
                onApiAvailable()
            }
        } else {
            //use android location service as fallback
            tryGetLocationViaAndroid()
        }

    }

    private fun tryGetLocationViaAndroid() {
        if (Constants.IS_DEBUG) Log.i(TAG, "tryGetLocationViaAndroid called")

        // Asks the network provider for one update, delivered on the main looper.
        locService.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, object : LocationAdapter() {
            var notified = false

            // Whichever comes first, the timer or a location update, sets notified, so
            // onGotLocation runs at most once per request. After 5000 ms with no update, the
            // request is removed and observers get LocationNotAvailable.
            init {
                //fallback in case location is not obtained in 5s
                Handler().postDelayed({
                    if (!notified) {
                        notified = true
                        locService.removeUpdates(this)
                        // Passing null makes onGotLocation report LocationNotAvailable to
                        // observers.
                        onGotLocation(null)
                    }
                }, 5000)
            }

            override fun onLocationChanged(location: Location?) {
                if (!notified) {
                    notified = true
                    onGotLocation(location)
                }
            }
        }, AppBase.instance.mainLooper)
    }

    /**
     * The location paths end here; null becomes an error notification, and a real fix starts the
     * network query.
     */
    private fun onGotLocation(location: Location?) {
        Log.i(TAG, "Got location update, $location")
        if (location == null) {
            observable.notifyObservers(null, LocationNotAvailable())
        } else {
            networkQuery(location)
        }
    }

    /**
     * Sent to observers as the error when no location could be obtained.
     */
    class LocationNotAvailable(cause: Throwable? = null) :
        Exception("Location services are not available at the moment", cause)
}
