/*
 * User roles, each with an optional string id; only USER has a null id.
 */
package com.meldevel.common

enum class UserRoles(val id: String?) {
    USER(null),
    FEEDBACK("feedback"),
    COMMUNITY_SUPPORT("communitySupport"),
    MANAGER("manager");
}
