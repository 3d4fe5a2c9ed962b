/*
 * Nearby-users push payload; peopleIds rebuilds an id list on each read, empty for null people.
 */
package com.renrerio.skills.entity

class PushPeopleAround constructor(

    val people: List<BaseUser>?,
    val distance: Int?

) : PushBase() {

    val peopleIds: List<String> get() = arrayListOf<String>().apply {
        people.orEmpty().forEach { add(it.id) }
    }

}
