/*
 * Fixed app constants: build flags, login permission and scope lists, request header names, an
 * unread timeout, a client id and legal page paths.
 */
package com.renrerio.skills

import android.os.Build
import android.util.Base64
import com.google.android.gms.common.api.Scope

object Constants {
    val IS_DEBUG = false

    /**
     * Always the opposite of IS_DEBUG.
     */
    val IS_PRODUCTION = !IS_DEBUG

    val FB_LOGIN_PERMISSIONS = listOf(
            "user_friends",
            "email",
            "user_birthday",
            "user_hometown",
            "user_location",
            "user_likes",
            "public_profile"

    )

    /**
     * Each scope string is wrapped in a Scope object when Constants is first loaded.
     */
    val GOOGLE_LOGIN_SCOPES = listOf(
            "email",
            "profile",
            "https://www.googleapis.com/auth/plus.me"
    ).map{Scope(it)}

    /**
     * Recomputed on every read, and true only when the brand matches "generic", ignoring case.
     */
    val IS_EMULATOR: Boolean get() = Build.BRAND.equals("generic", ignoreCase = true)

    val HEADER_TOKEN = "x-skill-token"
    val HEADER_APP_ID = "x-skill-appid"

    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    val TIMEOUT_NOTIFY_UNREAD = 60 * 60 * 1000L

    /**
     * Decoded from Base64 with default flags on every read, then turned into text as UTF-8.
     */
    val GOOGLE_LOGIN_SERVER_CLIENT_ID: String
        get() {
            val bytes = Base64.decode("OTkzNjM5OTI2NzUzLTA0dWw5MDJoNWd0MWduYnQ3bHJlMXM4YTZ2NjEyc3NrLmFwcHMuZ29vZ2xldXNlcmNvbnRlbnQuY29t", 0)
            return String(bytes, Charsets.UTF_8)
        }

    object Legal {
        const val baseUrl = "http://docs.example/app/"
        const val tc = "/tc.html"
        const val privacy = "/privacy.html"
    }
}
