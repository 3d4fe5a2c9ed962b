/*
 * Builds a sectioned, multi-column list of communities for a RecyclerView laid out with
 * SuperSLIM's GridSLM. setItems flattens joined communities, pending communities, one section per
 * topic and an optional support footer into a single list of header, cell and footer items. Each
 * item records the position of its section's header. onCreateViewHolder picks a holder by the
 * item's view-type ordinal, and onBindViewHolder fills it, sets grid layout params and routes
 * clicks to the two callback properties. The list stays empty until setItems is called.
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
import com.meldevel.common.CommunityStatus
import com.renrerio.skills.entity.BasicProfile
import com.renrerio.skills.entity.CommunityEntity
import com.renrerio.skills.entity.CommunityTopic
import com.renrerio.skills.ui.component.loadCommunityPictureInto
import com.squareup.picasso.Picasso
import com.tonicartos.superslim.GridSLM
import java.util.TreeMap
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisible

class CommunitiesAdapter(private val ctx: Context) : RecyclerView.Adapter<CommunitiesAdapter.CommunitiesViewHolder>() {

    /**
     * Read once at construction and applied to every item's layout params in onBindViewHolder.
     */
    private val columnsPerRow = ctx.resources.getInteger(R.integer.communitiesPerRow)
    private var items = arrayListOf<Item>()
    /**
     * Counts only community cells, not headers or the footer. A community listed under two topics
     * is counted twice.
     */
    val communitiesInList: Int
        get() = items.count { it is Item.Community }

    /**
     * Both callbacks are no-ops by default. The click lambdas read these properties at click time,
     * so replacing them takes effect without rebinding.
     */
    var onItemClick: (CommunityEntity) -> Unit = {}
    var onCommunitySupportClick: (BasicProfile) -> Unit = {}


    fun setItems(topics: Collection<CommunityTopic>, communities: Collection<CommunityEntity>, communitySupportUser: BasicProfile? = null) {
        // TreeMap sorts the topic sections by the ordering of CommunityTopic keys, so keys must be
        // mutually comparable.
        val communitiesByTopic = TreeMap<CommunityTopic, ArrayList<CommunityEntity>>()
        // associateBy keeps the last topic when two topics share an id.
        val topicsMap = topics.associateBy(CommunityTopic::id)

        // A community is added under every topic id that matches a known topic. Unknown ids are
        // dropped, and topics with no communities get no section.
        communities.forEach { community ->
            community.topicIds.forEach { topicId ->
                topicsMap[topicId]?.let { communitiesByTopic.getOrPut(it) { arrayListOf() }.add(community) }
            }
        }

        // Only an initial capacity; the list grows if more headers are added.
        items = ArrayList(communities.size + topics.size + 5)
        // Mine
        communities.filter { it.state == CommunityStatus.JOINED.id }.takeIf(List<CommunityEntity>::isNotEmpty)?.let {
            // The header's own index becomes the section start that every cell in the section
            // carries. For example, with three joined communities the header sits at 0, cells 1 to
            // 3 carry 0, and the Pending header lands at 4.
            val headerFirstPosition = items.size
            items.add(Item.Header(headerFirstPosition, communityMine))
            items.addAll(it.map { Item.Community(headerFirstPosition, it) })
        }
        // Pending
        communities.filter { it.state == CommunityStatus.PENDING.id }.takeIf(List<CommunityEntity>::isNotEmpty)?.let {
            val headerFirstPosition = items.size
            items.add(Item.Header(headerFirstPosition, communityPending))
            items.addAll(it.map { Item.Community(headerFirstPosition, it) })
        }

        // by Topics
        var headerFirstPosition = items.size
        // The Nearby header is always added, even when no topic sections follow it.
        items.add(Item.Header(headerFirstPosition, communityNearby))

        communitiesByTopic.forEach {
            headerFirstPosition = items.size
            items.add(Item.Header(headerFirstPosition, CommunityHeader(topic = it.key.name)))
            items.addAll(it.value.map { Item.Community(headerFirstPosition, it) })
        }

        if (communitySupportUser != null) {
            // The footer joins the section of the line-only header added just before it.
            headerFirstPosition = items.size
            items.add(Item.Header(headerFirstPosition, CommunityHeader(withLine = true)))
            items.add(Item.Footer(headerFirstPosition, communitySupportUser))
        }

        notifyDataSetChanged()
    }

    /**
     * sectionFirstPosition is handed to GridSLM as firstPosition so the layout can group items
     * into sections.
     */
    sealed class Item(val sectionFirstPosition: Int) {
        abstract val viewType: Int

        class Header(headerFirstPosition: Int, val headerData: CommunityHeader) : Item(headerFirstPosition) {
            /**
             * The ordinal doubles as an index into Types.values() in create.
             */
            override val viewType = CommunitiesViewHolder.Types.HEADER.ordinal
            override fun toString() = headerData.toString()
        }

        class Community(headerFirstPosition: Int, val community: CommunityEntity) : Item(headerFirstPosition) {
            override val viewType = CommunitiesViewHolder.Types.COMMUNITIES.ordinal
            override fun toString() = community.name
        }

        class Footer(headerFirstPosition: Int, val communitySupport: BasicProfile) : Item(headerFirstPosition) {
            override val viewType = CommunitiesViewHolder.Types.FOOTER.ordinal
            override fun toString() = communitySupport.displayName
        }
    }


    sealed class CommunitiesViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        companion object {
            fun create(type: Int, parent: ViewGroup): CommunitiesViewHolder {
                // Works only for ordinals produced by getItemViewType; any other value throws.
                val view = Types.values()[type].inflate(parent)

                // Every remaining ordinal, which in practice is COMMUNITIES, becomes a cell
                // holder.
                return when (type) {
                    Types.HEADER.ordinal -> Header(view)
                    Types.FOOTER.ordinal -> Footer(view)
                    else -> Communities(view)
                }
            }
        }

        enum class Types(val layoutId: Int) {
            HEADER(R.layout.communities_section_header), COMMUNITIES(R.layout.communities_cell), FOOTER(R.layout.communities_support_cell);

            fun inflate(parent: ViewGroup) = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        }

        abstract fun bindItem(item: Item)


        class Header(view: View) : CommunitiesViewHolder(view) {
            val category = view.findViewById(R.id.communitiesSectionCategory) as TextView
            val topic = view.findViewById(R.id.communitiesSectionTopic) as TextView
            val line = view.findViewById<View>(R.id.communitiesSectionHeaderLine)

            override fun bindItem(item: Item) {
                // The cast holds because the view type stored on each item chose this holder
                // class.
                val headerData = (item as Item.Header).headerData
                category.text = headerData.category
                // A null field hides its view, so one layout serves both category and topic
                // headers.
                category.setVisible(headerData.category != null)

                topic.text = headerData.topic
                topic.setVisible(headerData.topic != null)

                line.setVisible(headerData.withLine)
            }
        }

        class Communities(view: View) : CommunitiesViewHolder(view) {
            val name = view.findViewById(R.id.communitiesCellName) as TextView
            val pic = view.findViewById(R.id.communitiesCellPicture) as ImageView
            val unread = view.findViewById<View>(R.id.communitiesCellUnread)

            override fun bindItem(item: Item) {
                val community = (item as Item.Community).community
                name.text = community.name

                // A blank or missing logo is passed as null rather than as the string.
                if (!community.logo.isNullOrBlank()) {
                    Picasso.with(itemView.context).loadCommunityPictureInto(community.logo, pic)
                } else {
                    Picasso.with(itemView.context).loadCommunityPictureInto(null, pic)
                }
                println("-------- " + community.unreadDialogsCount)
                unread.setVisible(community.unreadDialogsCount ?: 0 > 0)

            }

        }

        class Footer(val view: View) : CommunitiesViewHolder(view) {
            init {
                // Forwards the button tap to the item view, whose click listener is set in
                // onBindViewHolder.
                view.findViewById<View>(R.id.communitiesSupportCellButton).onClick { view.performClick() }
            }

            override fun bindItem(item: Item) {}
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int) = CommunitiesViewHolder.create(type, parent)
    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: CommunitiesViewHolder, pos: Int) {
        val item = items[pos]
        val itemView = holder.itemView

        holder.bindItem(item)

        // Reuses existing GridSLM params or converts the inflated ones, keeping their size values.
        val lp = if (itemView.layoutParams is GridSLM.LayoutParams) itemView.layoutParams as GridSLM.LayoutParams
        else GridSLM.LayoutParams.from(itemView.layoutParams)
        lp.numColumns = columnsPerRow
        lp.firstPosition = item.sectionFirstPosition

        if (item is Item.Community) {
            // The listener is reset on each bind because recycled holders may now show a different
            // item. Header holders never get one.
            itemView.onClick { onItemClick(item.community) }
        } else if (item is Item.Footer) {
            itemView.onClick { onCommunitySupportClick(item.communitySupport) }
        }

        // Reassigning the params makes the view pick up the new column count and section start.
        itemView.layoutParams = lp
    }

    override fun getItemViewType(position: Int) = items[position].viewType


    /**
     * Null text fields and a false withLine each hide the matching header view.
     */
    data class CommunityHeader(val category: String? = null, val topic: String? = null, val withLine: Boolean = false)

    companion object {
        const val headerMine = "My Communities"
        const val headerPending = "Pending Requests"
        const val headerNearby = "Communities Nearby"

        /**
         * Shared instances reused on every setItems call.
         */
        val communityMine = CommunityHeader(category = headerMine)
        val communityPending = CommunityHeader(category = headerPending)
        val communityNearby = CommunityHeader(category = headerNearby, withLine = true)


    }
}
