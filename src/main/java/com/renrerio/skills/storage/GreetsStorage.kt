/*
 * Holds cached greeting messages as a list and picks them by interest id; saving a plain list
 * first wraps it in GreetMessages, the type the cache stores.
 */
package com.renrerio.skills.storage

import com.renrerio.skills.entity.GreetMessage
import com.renrerio.skills.misc.getRandom

object GreetsStorage : Cache<GreetsStorage.GreetMessages>("greets") {

    class GreetMessages: ArrayList<GreetMessage> {
        constructor(): super()
        constructor(list: MutableList<GreetMessage>): super(list)
    }

    override fun getDefaultValue() = GreetMessages()
    override fun getClassName() = GreetMessages::class.java

    fun greetsByInterest(interestId: String) =
        data.filter { it.interestId == interestId }

    fun randomGreetByInterest(interestId: String) =
        greetsByInterest(interestId).let {
            // An empty filter result returns null, so getRandom is only called on a non-empty
            // list.
            if (it.isEmpty()) null else it.getRandom()
        }

    fun save(list: MutableList<GreetMessage>) =
            super.save(GreetMessages(list))

}
