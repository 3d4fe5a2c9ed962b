/*
 * Loads a community's full data set, one request at a time, and pushes the result or the error to
 * observers. One facade is reused per community id.
 */
package com.renrerio.skills.network

import com.renrerio.skills.entity.ResponseAllData
import com.renrerio.skills.storage.StorageManager
import java.util.WeakHashMap

class CommunityAllDataFacade(val communityId: String): AllDataFacadeBase() {

    override fun request() = networkQuery()

    fun networkQuery() {
        // The flag is cleared only in onFinish, which runs after both success and failure, so
        // calls made while a request is in flight are dropped.
        if (!allDataQueryInProgress) {
            allDataQueryInProgress = true
            AsyncRequest<ResponseAllData>()
                    .onExec { API.instance.communityAlldata(communityId) }
                    .onPreResponse { StorageManager.afterAllData(it, communityId) }
                    .onResponse { observable.notifyObservers(it) }
                    .onError {
                        NetworkFacade.handleError("alldata", it)
                        observable.notifyObservers(null, it)
                    }
                    .onFinish { allDataQueryInProgress = false }
                    .query()
        }
    }

    companion object {
        fun factory(communityId: String): CommunityAllDataFacade {
            var result = cache[communityId]
            if (result == null) {
                result = CommunityAllDataFacade(communityId)
                cache[communityId] = result
            }
            return result
        }

        /**
         * Keys are held weakly, so an entry can vanish once nothing else references the id string,
         * and factory then builds a new facade.
         */
        val cache: WeakHashMap<String, CommunityAllDataFacade> = WeakHashMap(3)
    }
}
