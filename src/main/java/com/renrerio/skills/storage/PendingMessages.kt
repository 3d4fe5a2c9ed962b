package com.renrerio.skills.storage

/**
 * Text typed into a chat and not sent yet, per companion.
 */
object PendingMessages : Cache<PendingMessages.Texts>("pendingMessages") {

    class Texts : HashMap<String, String>()

    override fun getClassName() = Texts::class.java

    override fun getDefaultValue() = Texts()

    /**
     * Replaces any earlier text for this companion.
     */
    fun set(companionId: String, text: String) = doTransaction { it[companionId] = text }

    fun reset(companionId: String) = doTransaction { it.remove(companionId) }

    /**
     * The kept text, or an empty one.
     */
    fun pull(companionId: String): String = data[companionId] ?: ""
}
