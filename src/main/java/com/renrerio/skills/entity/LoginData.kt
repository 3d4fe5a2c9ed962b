package com.renrerio.skills.entity

/**
 * Empty strings stand for an unused Facebook or Google login.
 */
class LoginData constructor(

    var fbId: String = "",               // Facebook id

    var fbToken: String = "",            // Facebook auth token

    var googleToken: String = ""         // Google auth token

) : LoginRequest()
