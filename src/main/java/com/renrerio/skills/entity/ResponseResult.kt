package com.renrerio.skills.entity

/**
 * This interface represents a base of all entity models which represent a response of the
 * service API.
 */
interface ResponseResult {
}
