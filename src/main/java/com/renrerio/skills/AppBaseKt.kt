@file:JvmName("AppBaseKt")

package com.renrerio.skills

import android.content.Context

/**
 * Ignores context and returns the Configuration singleton.
 */
inline fun Configuration(context: Context) = Configuration
