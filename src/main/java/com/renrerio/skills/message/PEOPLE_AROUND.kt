/*
 * Broadcast relaying every people-around push, whether or not it was notified.
 */
package com.renrerio.skills.message

import com.renrerio.skills.entity.PushPeopleAround

import vc.rux.kotan.Broadcast

object PEOPLE_AROUND : Broadcast<PushPeopleAround>()
