/*
 * Serializable pair of an interest id and the greeting text for it.
 */
package com.renrerio.skills.entity

import java.io.Serializable

data class GreetMessage(
    val interestId: String,
    val text: String
) : Serializable
