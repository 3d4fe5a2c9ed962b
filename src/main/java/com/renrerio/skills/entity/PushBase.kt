/*
 * Serializable base for push payloads, naming the type and json fields.
 */
package com.renrerio.skills.entity

import java.io.Serializable

abstract class PushBase : Serializable {

    companion object {
        const val FIELD_TYPE = "type"
        const val FIELD_JSON = "json"
    }

}
