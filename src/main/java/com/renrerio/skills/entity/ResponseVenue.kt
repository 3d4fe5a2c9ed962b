package com.renrerio.skills.entity

/**
 * This class represents a response of the service API that returns information about a venue.
 *
 * @property venue The venue at user's current location.
 */
class ResponseVenue(
    val venue: Venue
) : ResponseResult
