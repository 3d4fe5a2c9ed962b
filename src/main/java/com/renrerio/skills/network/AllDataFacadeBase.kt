package com.renrerio.skills.network

import android.content.Context
import android.location.LocationManager
import com.renrerio.skills.AppBase
import com.renrerio.skills.entity.ResponseAllData

/**
 * A source of /alldata answers: request() starts a query, observers of observable get its answer
 * or error.
 */
abstract class AllDataFacadeBase {
    val TAG: String = javaClass.simpleName

    val observable = NetworkObservable<ResponseAllData>()

    /**
     * Volatile, so a change is seen by other threads at once.
     */
    @Volatile
    var allDataQueryInProgress = false

    /**
     * Looked up on every access, not kept.
     */
    val locService: LocationManager
        get() = AppBase.instance.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    abstract fun request()
}
