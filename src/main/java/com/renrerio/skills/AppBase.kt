/*
 * Application base class that publishes itself as a global instance when created, then starts
 * location scheduling, analytics and push registration. The companion's config, flavor and
 * instance all depend on onCreate having set that instance, so reading them earlier fails. Each
 * subclass supplies the flavor.
 */
package com.renrerio.skills

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.util.Log
import com.renrerio.skills.location.UserLocationServiceScheduler
import com.renrerio.skills.misc.AnalyticsTracker
import com.renrerio.skills.misc.FlavorInterface
import com.renrerio.skills.network.GCMRegistrationService
import com.renrerio.skills.storage.MyProfile

abstract class AppBase : Application() {
    companion object {
        val timestart: Long = System.currentTimeMillis()
        lateinit var instance: AppBase
        val config by lazy {
            Configuration(instance)
        }

        /**
         * Milliseconds since timestart, which is fixed when the companion is first loaded.
         */
        val uptime: Long get() = System.currentTimeMillis() - timestart
        val flavor: FlavorInterface get() = instance.flavor
    }

    abstract val flavor: FlavorInterface

    val appVersion: PackageInfo by lazy {
        packageManager.getPackageInfo(packageName, 0)
    }

    val TAG = javaClass.simpleName

    override fun onCreate() {
        super.onCreate()
        // Set first, because the preference objects built later read AppBase.instance when they
        // are initialised.
        instance = this
        Log.i(TAG, "Excuses started, isDebug: ${Constants.IS_DEBUG}")

        startService(Intent(this, UserLocationServiceScheduler::class.java))
        AnalyticsTracker.init()
        // The id is read only after the profile is cached, and is skipped when it is null or
        // empty.
        if (MyProfile.isCached() && !MyProfile.data.id.isNullOrEmpty()) {
            AnalyticsTracker.setUserId(MyProfile.data.id)
        }

        startService(Intent(this, GCMRegistrationService::class.java))
    }
}

/**
 * The context argument is ignored; every call returns the same Configuration singleton.
 */
inline fun Configuration(context: Context) = Configuration
