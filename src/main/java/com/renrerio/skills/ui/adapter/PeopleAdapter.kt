/*
 * Backs a RecyclerView with a list of profiles. setAll replaces the whole list, and onNewMessage
 * raises one person's unread count in place. Each bind fills a cell and attaches a click that
 * passes that profile to the registered callback. Every change redraws the whole list through
 * notifyDataSetChanged.
 */
package com.renrerio.skills.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.meldevel.base.R
import com.renrerio.skills.entity.BasicProfile
import com.renrerio.skills.misc.formatDistanceHumans
import com.renrerio.skills.ui.component.loadUserpicInto
import com.squareup.picasso.Picasso
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisible

/**
 * Grid of people: picture, name, distance and a mark for unread messages.
 */
class PeopleAdapter(private val ctx: Context) : RecyclerView.Adapter<PeopleAdapter.PersonViewHolder>() {

    /**
     * setAll copies the caller's elements into this list, so adding to or removing from the
     * caller's list later does not change the grid.
     */
    private val people = arrayListOf<BasicProfile>()
    private var onItemClick: (BasicProfile) -> Unit = {}

    fun setOnItemClick(cb: (BasicProfile) -> Unit) {
        onItemClick = cb
    }

    fun setAll(list: List<BasicProfile>) {
        people.clear()
        people.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Marks the person who has just written as having unread messages.
     */
    fun onNewMessage(userId: String) {
        // Only the first profile with that id is counted. A null count starts at 0, so a first
        // message gives 1. An unknown id changes nothing and skips the redraw.
        people.firstOrNull { it.id == userId }?.let {
            it.unreadCount = (it.unreadCount ?: 0) + 1
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = people.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            PersonViewHolder(LayoutInflater.from(ctx).inflate(R.layout.people_cell, parent, false))

    override fun onBindViewHolder(holder: PersonViewHolder, position: Int) {
        val person = people[position]
        holder.bind(person)
        // The listener is set again on every bind, so a recycled cell reports the person it now
        // shows.
        holder.itemView.onClick { onItemClick(person) }
    }

    class PersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val picture = view.findViewById<ImageView>(R.id.peopleCellPicture)
        val name = view.findViewById<TextView>(R.id.peopleCellName)
        val distance = view.findViewById<TextView>(R.id.peopleCellDistance)
        val unread = view.findViewById<View>(R.id.peopleCellUnread)

        fun bind(person: BasicProfile) {
            // An empty display name falls back to the account name.
            name.text = person.displayName.ifEmpty { person.name }
            distance.text = formatDistanceHumans(person.distance)
            unread.setVisible((person.unreadCount ?: 0) > 0)
            Picasso.with(itemView.context).loadUserpicInto(person.userpic, picture)
        }
    }
}
