package com.renrerio.skills.storage

import com.renrerio.skills.AppBase
import com.renrerio.skills.entity.BasicProfile

/**
 * The signed-in person's profile, kept until it is replaced by another sign-in.
 */
object MyProfile : Cache<BasicProfile>("myProfile") {
    override fun getClassName() = BasicProfile::class.java

    override fun getDefaultValue() = BasicProfile()

    /**
     * True once a profile has been saved.
     */
    fun isCached() = AppBase.instance.getFileStreamPath("$name.json").exists()

    /**
     * Of the two participants of a message or dialog, the one who is not me.
     */
    fun getCompanion(userId1: String, userId2: String) = if (userId1 == data.id) userId2 else userId1
}
