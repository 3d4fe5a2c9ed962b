/*
 * Base for login requests, carrying device details and a campaign string, both empty by default;
 * Device also offers empty instances.
 */
package com.renrerio.skills.entity

abstract class LoginRequest constructor(

    var device: Device = Device.emptyDevice,

    var campaign: String = ""

) {
    class Device constructor(
        var name: String,
        var model: String,
        var os: String
    ) {
        constructor(): this("","","")

        companion object {
            val emptyDevice = Device("","","")
        }
    }

}
