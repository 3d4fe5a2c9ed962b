package com.renrerio.skills.entity

import java.io.Serializable

/**
 * A user as pushes list them: id and name.
 */
open class BaseUser(val id: String = "", val name: String = "") : Serializable
