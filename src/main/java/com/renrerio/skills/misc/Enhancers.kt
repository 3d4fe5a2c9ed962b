/*
 * Small Kotlin extensions used across the app: random picks, null-fallback infix helpers,
 * component and location-provider helpers, HTML loading into a WebView, a Play Services check and
 * a Bolts continuation on the UI thread.
 */
package com.renrerio.skills.misc

import android.content.ComponentName
import android.content.Context
import android.location.LocationManager
import android.webkit.WebView

import bolts.Task

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.renrerio.skills.Constants

import java.util.Random

/**
 * One time-seeded generator serves both getRandom overloads; on an empty collection nextInt(0)
 * throws.
 */
private val internalRandom = Random(System.currentTimeMillis())
fun <T> Array<T>.getRandom(): T = this[internalRandom.nextInt(size)]
fun <T> List<T>.getRandom(): T = this[internalRandom.nextInt(size)]

infix fun <T : Any> T?.or(o: T): T = if (this != null) this else o
infix fun <T : Any> T?.or(compute: () -> T): T = if (this != null) this else compute()

inline infix fun <T> T.block(f: (T) -> Unit): T = apply { f(this) }
/**
 * Returns the computed value only for a null receiver; a non-null receiver yields null, not
 * itself.
 */
inline infix fun <R> Any?.ifNull(compute: () -> R): R? = if (this == null) compute() else null
inline infix fun <T> T?.ifPresent(compute: (T) -> Unit): T? = this?.apply { compute(this) }

/**
 * E.g. "a.b.MainActivity" gives "MainActivity"; with no dot, shortClassName is returned.
 */
fun ComponentName.getSimpleClassName(): String = className.substringAfterLast(".", shortClassName)
fun LocationManager.getBestProvider() = if (Constants.IS_EMULATOR) LocationManager.PASSIVE_PROVIDER else getBestRealProvider()
/**
 * Picks GPS whenever the network provider is disabled.
 */
fun LocationManager.getBestRealProvider() = if (this.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER

infix fun WebView.loadHTML(html: String?) =
  post { loadDataWithBaseURL(null, html ?: "", "text/html", "utf-8", null) }

fun Context.isPlayServicesAvailable() =
  GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS

inline fun <T> Task<T>.toUiThread() = this.continueWithTask({ it }, Task.UI_THREAD_EXECUTOR)
