package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns list of venues.
 *
 * @property venues The list of venues.
 */
class ResponseVenues(
    val venues: List<Venue>
) : ResponseResult
