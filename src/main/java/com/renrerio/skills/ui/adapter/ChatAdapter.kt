/*
 * Feeds a RecyclerView with one chat conversation: a header row, then message bubbles in arrival
 * order, with a date row before the first message of each new day. Every row is an AbstractItem
 * whose ViewType picks both the view type id and the layout. onCreateViewHolder turns that id back
 * into the matching holder, and bindItem fills the holder in. Incoming DbMessages pass through
 * chatRowFactory and wrapDbMessages before they are appended to the shared list. add, addAll and
 * updateAll drop messages whose id is already shown. Venue rows look up their venue and distance
 * while binding and apply the result on the UI thread.
 */
package com.renrerio.skills.ui.adapter

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import bolts.Task
import com.meldevel.base.R
import com.meldevel.common.CommunityStatus
import com.meldevel.common.MessageTypes
import com.renrerio.skills.entity.DbCommunity
import com.renrerio.skills.entity.DbMessage
import com.renrerio.skills.entity.Venue
import com.renrerio.skills.misc.formatDistanceVenues
import com.renrerio.skills.misc.getBestProvider
import com.renrerio.skills.misc.toUiThread
import com.renrerio.skills.network.NetworkFacade
import com.renrerio.skills.storage.MyProfile
import com.renrerio.skills.ui.activity.GooglePlayActivity
import com.renrerio.skills.ui.component.InterestsSectionView
import com.renrerio.skills.ui.component.loadMapInto
import com.squareup.picasso.Picasso
import java.util.Date
import vc.rux.kotan.onClick
import vc.rux.kotan.onLongClick
import vc.rux.kotan.setVisible
import vc.rux.kotan.setVisibility

/**
 * Every holder is handled as AbstractItemViewHolder<AbstractItem>. The unchecked cast in
 * onCreateViewHolder holds because getItemViewType and onCreateViewHolder read the same ViewType,
 * so a holder is only bound to items of its own class.
 */
class ChatAdapter(val activity: GooglePlayActivity)
    : RecyclerView.Adapter<ChatAdapter.AbstractItemViewHolder<ChatAdapter.AbstractItem>>() {

    val TAG = javaClass.simpleName

    /**
     * Index 0 is always the ChatHeaderItem from initList, because the list is only ever replaced
     * by initList. wrapDbMessages depends on this: it calls list.last(), which would throw on an
     * empty list.
     */
    private var list = arrayListOf<AbstractItem>()
    private val myId: String? = MyProfile.data.id

    private var balloonSpacing = activity.resources.getDimensionPixelSize(R.dimen.ballonMargin)
    /**
     * The LocationManager is fetched on first use. LazyThreadSafetyMode.NONE does no locking.
     */
    private val locService: LocationManager by lazy(LazyThreadSafetyMode.NONE) {
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
    private val inflater = LayoutInflater.from(activity)

    /**
     * This is read only by initList. The init block runs after this initializer, so the first
     * header is built with an empty list. A new value reaches the header only after updateAll(...,
     * isReplace = true) rebuilds the list.
     */
    var commonExcuseIds = listOf<String>()

    /**
     * The map is read in chatRowFactory when a row is created. Rows that already exist keep the
     * community name they were built with.
     */
    var communityList: Map<String, DbCommunity> = hashMapOf()

    var venueList: Map<String, Venue> = emptyMap()

    /**
     * Set on every bind of a chat row and cleared in onViewRecycled. Header and date rows never
     * get these listeners.
     */
    var onMessageItemClick: (AbstractChatItem) -> Unit = {}
    var onMessageItemLongClick: (AbstractChatItem) -> Boolean = { _ -> false }

    init {
        // Stable ids come from getItemId, so they are only as distinct as the items' hashCode
        // values.
        setHasStableIds(true)
        list = initList()
    }

    /**
     * Header and date rows are left out, so an empty chat gives 0 even though itemCount is 1.
     */
    val messagesCount: Int
        get() = list.count { it is AbstractChatItem }

    override fun getItemCount(): Int = list.size

    /**
     * Item ids come from hashCode(). Chat items mix the message hash and community name into the
     * view-type hash, date rows mix in their date, and the one header hashes to its view type.
     */
    override fun getItemId(position: Int): Long = list[position].hashCode().toLong()

    override fun getItemViewType(position: Int): Int {
        val item = list[position]
        // onCreateViewHolder indexes ViewType.values() with this ordinal, so the two stay in step
        // even if the enum's order changes.
        return item.viewType.ordinal
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: AbstractItemViewHolder<AbstractItem>, position: Int) {
        val item = list[position]
        holder.bindItem(item)

        if (item is AbstractChatItem) {
            holder.itemView.onClick { onMessageItemClick(item) }
            holder.itemView.onLongClick { onMessageItemLongClick(item) }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractItemViewHolder<AbstractItem> {
        val t = ViewType.values()[viewType]
        val v = inflater.inflate(t.layoutId, parent, false)
        return when (t) {
            ViewType.MESSAGE_TEXT -> TextViewHolder(v)
            ViewType.MESSAGE_VENUE -> VenueViewHolder(v)
            ViewType.MESSAGE_COMMUNITY_STATUS -> CommunityStatusViewHolder(v)
            ViewType.HEADER -> ChatHeaderViewHolder(v)
            ViewType.DAY -> DateViewHolder(v)
            else -> TextViewHolder(v)
        } as AbstractItemViewHolder<AbstractItem>
    }

    /**
     * Without this, a recycled holder that is next bound to a header or date row would keep the
     * old message's click handlers.
     */
    override fun onViewRecycled(holder: AbstractItemViewHolder<AbstractItem>) {
        holder.itemView.setOnLongClickListener(null)
        holder.itemView.setOnClickListener(null)
        super.onViewRecycled(holder)
    }

    /**
     * Duplicates are found with AbstractChatItem.equals, which compares view type and message id,
     * and contains scans the whole list. Unlike the batch methods, this appends at the end
     * whatever the timestamp, and it never inserts a date row.
     */
    fun add(msg: DbMessage) {
        val item = chatRowFactory(msg)

        if (!list.contains(item)) {
            list.add(item)
            notifyItemInserted(list.lastIndex)
        }
    }

    fun addAll(messages: List<DbMessage>) {
        Log.i(TAG, "addAll called with ${messages.size} items")
        // Incoming messages are keyed by messageId, oldest first, so a duplicate id within one
        // batch keeps only the last one. Ids already shown are then removed, and only the rest are
        // appended.
        val newMessages = messages.sortedDescending().associateByTo(LinkedHashMap()) { it.messageId }
        list.filter { it is AbstractChatItem }.forEach {
            item ->
            item as AbstractChatItem
            if (newMessages.containsKey(item.dbMessage.messageId))
                newMessages.remove(item.dbMessage.messageId)
        }

        // A date row can be inserted ahead of the new messages, so the whole list is refreshed
        // rather than only the inserted range.
        appendToList(newMessages.values)
        notifyDataSetChanged()

    }

    /**
     * With isReplace the list is rebuilt with a fresh header that reads the current
     * commonExcuseIds. The messages are then appended in the given order, with no sorting and no
     * id filtering. Without isReplace, for example, if ids A and B are shown and the batch is C
     * and B, only C is appended.
     */
    fun updateAll(messages: Collection<DbMessage>, isReplace: Boolean = false) {
        var newMessages: Collection<DbMessage> = messages
        if (isReplace) {
            list = initList()
        }
        else {
            // DbMessage's natural ordering is newest first, so the descending sort puts the oldest
            // first, and the LinkedHashMap keeps that order for wrapDbMessages.
            val indexed = messages.sortedDescending().associateByTo(LinkedHashMap()) { it.messageId }
            list.filter { it is AbstractChatItem }.forEach {
                item ->
                item as AbstractChatItem
                if (indexed.containsKey(item.dbMessage.messageId))
                    indexed.remove(item.dbMessage.messageId)
            }
            newMessages = indexed.values
        }
        list.addAll(wrapDbMessages(newMessages))
        notifyDataSetChanged()
    }

    private fun resolveVenue(venueId: String?): Task<Pair<Venue?, String?>> =
            NetworkFacade.venueTask(venueId ?: "", false)
                    .apply { waitForCompletion() }
                    .continueWith { venue ->

                val myLoc = locService.getLastKnownLocation(locService.getBestProvider())
                Pair(venue.result, if(myLoc == null) null else {
                    val place = Location(LocationManager.GPS_PROVIDER)
                    place.latitude = venue.result!!.location.latitude
                    place.longitude = venue.result!!.location.longitude
                    "~" + formatDistanceVenues(place.distanceTo(myLoc).toInt())
                })
            }


    /**
     * Example: the last shown message is from day D at 10:00, and the batch holds D 12:00 and D+1
     * 09:00. The first message is added without a date row. A DateItem for D+1 09:00 goes before
     * the second. After a replace, list.last() is the header, so the first message always gets a
     * date row.
     */
    private fun wrapDbMessages(messages: Collection<DbMessage>): List<AbstractItem> {
        // The extra capacity leaves room for the date rows added between messages.
        val result = ArrayList<AbstractItem>(messages.size + 10)
        // Starting at the last shown message's day (the epoch when none is shown) gives the first
        // message a date row only when it starts a new day.
        var lastDate = (list.last() as? AbstractChatItem)?.dbMessage?.timestamp ?: Date(0)
        messages.forEach {
                msg ->
            // a date row goes before the first message of each day
            if (!isSameDay(msg.timestamp, lastDate)) {
                lastDate = msg.timestamp
                result.add(DateItem(msg.timestamp))
            }
            result.add(chatRowFactory(msg))
        }
        return result
    }

    private fun chatRowFactory(msg: DbMessage): AbstractItem {
        // This is null when the message's communityId has no entry yet. The bubble then hides its
        // community label.
        val community = communityList[msg.communityId]?.name
        // Any other type falls back to a text row. Venue rows start with no venue or distance; the
        // view holder fetches them when binding.
        return when (msg.type) {
            MessageTypes.TEXT -> ChatMessageItem(msg, community)
            MessageTypes.VENUE -> VenueMessageItem(msg, community, null, null)
            MessageTypes.COMMUNITY_STATUS -> CommunityStatusMessageItem(msg, community)
            else -> ChatMessageItem(msg, community)
        }
    }

    private fun appendToList(messages: Collection<DbMessage>) {
        list.addAll(wrapDbMessages(messages))
    }

    /**
     * The header is created first, so it stays at index 0 for the life of this list.
     */
    private fun initList(): ArrayList<AbstractItem> {
        val list: ArrayList<AbstractItem> = arrayListOf()
        list.ensureCapacity(100)

        list.add(ChatHeaderItem(commonExcuseIds))

        return list
    }

    /**
     * Same lookup as formatDistanceVenue: the last fix from the provider that getBestProvider
     * picks. This is null when no fix is cached.
     */
    fun getMyLoc(): Location? = locService.getLastKnownLocation(locService.getBestProvider())

    companion object {

        private fun formatTimestamp(ctx: Context, timestamp: Date): String {
            // DateUtils formats in the default zone and decides whether the message counts as today.
            val ts = timestamp.time
            return if (DateUtils.isToday(ts)) DateUtils.formatDateTime(ctx, ts,
                    DateUtils.FORMAT_SHOW_TIME)
            else DateUtils.formatDateTime(ctx, ts, DateUtils.FORMAT_ABBREV_ALL or
                    DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or
                    DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_TIME)
        }

        // The deprecated Date getters read fields in the default time zone. So 23:59 and 00:01 on
        // the next local day count as different days, even though they are only two minutes apart.
        private fun isSameDay(date1: Date, date2: Date): Boolean {
            return date1.year == date2.year && date1.month == date2.month && date1.date == date2.date
        }

        // For today this returns the fixed text "TODAY". Any other day gives an abbreviated
        // weekday and date with no year, and no time, unlike formatTimestamp.
        private fun formatDay(ctx: Context, date: Date): String {
            val ts = date.time
            return if (DateUtils.isToday(date.time)) "TODAY"
            else DateUtils.formatDateTime(ctx, ts,
                    DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE
                            or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY)
        }

        // Returns null when there is no venue location or no last known fix. Otherwise it returns
        // the distance as formatDistanceVenues gives it ("~300m").
        fun formatDistanceVenue(context: Context, venueLocation: Venue.Location?): String? {
            // Without venue coordinates the location service is never queried.
            if (venueLocation == null) return null
            val locService =
                    context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val loc = locService.getLastKnownLocation(locService.getBestProvider())
            if (loc != null) {
                val place = Location(LocationManager.GPS_PROVIDER)
                place.latitude = venueLocation.latitude
                place.longitude = venueLocation.longitude
                val distance = place.distanceTo(loc)
                return formatDistanceVenues(distance.toInt())
            }

            return null
        }
    }

    /**
     * bindItem is the only hook the adapter calls on a holder. Subclasses must reset every view
     * they change, because holders are reused across items.
     */
    abstract class AbstractItemViewHolder<in T : AbstractItem>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bindItem(item: T)
    }

    abstract class ChatBubbleViewHolder<in T : AbstractChatItem>(view: View) : AbstractItemViewHolder<T>(view) {
        val rowContainer = itemView.findViewById(R.id.chatRow) as LinearLayout
        val balloon = rowContainer.findViewById<View>(R.id.chatRowBalloon)
        val timestamp = rowContainer.findViewById(R.id.chatRowTimestamp) as TextView
        val communityStamp = rowContainer.findViewById(R.id.chatRowCommunity) as TextView

        /**
         * Outgoing messages sit on the right with the "mine" bubble, and incoming ones sit on the
         * left. The 20% margin always goes on the side facing the other party.
         */
        override fun bindItem(item: T) {
            val isMine = item.dbMessage.outgoing

            rowContainer.gravity = if (isMine) Gravity.RIGHT else Gravity.LEFT
            balloon.setBackgroundResource(if (isMine) R.drawable.chat_bubble_mine else R.drawable.chat_bubble_their)
            // On a screen 1080 px wide this gives a margin of 216 px.
            val spacing = (screenWidth * 0.2).toInt()
            (balloon.layoutParams as LinearLayout.LayoutParams?)?.apply {
                leftMargin = if (isMine) spacing else 0
                rightMargin = if (isMine) 0 else spacing
            }

            timestamp.text = formatTimestamp(itemView.context, item.dbMessage.timestamp)
            with(communityStamp) {
                val hasCommunity = !item.communityName.isNullOrBlank()
                if (hasCommunity) {
                    // The text is only written when a community exists. A hidden label may keep
                    // stale text, but setVisible hides it.
                    text = " — ${item.communityName}"
                }
                setVisible(hasCommunity)
            }
        }

        val screenWidth: Int
            get() = itemView.context.resources.displayMetrics.widthPixels
    }


    class ChatMessageItem(dbMessage: DbMessage, communityName: String?) :
            AbstractChatItem(ViewType.MESSAGE_TEXT, dbMessage, communityName)

    class VenueMessageItem(dbMessage: DbMessage, communityName: String?,
                           val venue: Venue?, val distance: String?) :
            AbstractChatItem(ViewType.MESSAGE_VENUE, dbMessage, communityName)

    class CommunityStatusMessageItem(dbMessage: DbMessage, communityName: String?) :
            AbstractChatItem(ViewType.MESSAGE_COMMUNITY_STATUS, dbMessage, communityName)


    /**
     * equals looks only at the view type and the message id, and that is what add uses for
     * deduplication. hashCode also mixes in the whole DbMessage and the community name, and that
     * value becomes the row's stable id.
     */
    abstract class AbstractChatItem(viewType: ViewType, val dbMessage: DbMessage, val communityName: String?) :
            AbstractItem(viewType) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AbstractChatItem) return false
            if (viewType != other.viewType) return false
            return dbMessage.messageId == other.dbMessage.messageId
        }

        /**
         * With view type hash h, message hash m and community hash c, the first step gives 32h +
         * m. The second gives 32(32h + m) + c = 1024h + 32m + c, with Int overflow wrapping.
         */
        override fun hashCode(): Int {
            var result = super.hashCode()
            result += 31 * result + dbMessage.hashCode()
            result += 31 * result + (communityName?.hashCode() ?: 0)
            return result
        }
    }

    class TextViewHolder(view: View) : ChatBubbleViewHolder<ChatMessageItem>(view) {
        val text = itemView.findViewById(R.id.chatRowText) as TextView

        override fun bindItem(item: ChatMessageItem) {
            super.bindItem(item)
            with(text) {
                this.text = item.dbMessage.text
            }
        }
    }

    class VenueViewHolder(view: View) : ChatBubbleViewHolder<VenueMessageItem>(view) {
        val title = itemView.findViewById(R.id.chatRowVenueTitle) as TextView
        val venueMap = itemView.findViewById(R.id.chatRowVenuePicture) as ImageView
        val distanceView = itemView.findViewById(R.id.chatRowVenueDistance) as TextView
        /**
         * Records the item last bound here, so that an async venue result can check it still
         * belongs to this holder.
         */
        private var boundItem: VenueMessageItem? = null

        override fun bindItem(item: VenueMessageItem) {
            super.bindItem(item)

            boundItem = item
            title.text = item.dbMessage.text
            // The old map and distance are cleared first, so a reused holder does not show the
            // previous venue while the lookup runs.
            venueMap.setImageDrawable(null)
            distanceView.setVisible(false)
            // The distance is worked out in the continuation before the switch to the UI thread.
            // onSuccess then only touches views.
            NetworkFacade
                    .venueTask(item.dbMessage.venueId ?: "", false)
                    .continueWith { Pair(it.result, formatDistanceVenue(itemView.context, it.result?.location)) }
                    .toUiThread()
                    .onSuccess { result ->
                        val venueRes = result.result
                        // A lookup for an item this holder no longer shows is dropped.
                        if (result.error == null && venueRes != null && boundItem === item) {
                            // Shows the distance computed in the task, when there is a fix.
                            distanceView.text = venueRes.second
                            distanceView.setVisibility(venueRes.second != null)
                            val venue = venueRes.first!!
                            title.text = venue.name
                            // Loads a 300×200 map image centred on the venue's coordinates into
                            // venueMap.
                            Picasso.with(itemView.context).loadMapInto(
                                    venue.location.latitude,
                                    venue.location.longitude,
                                    Pair(300, 200),
                                    venueMap)
                        }
                    }


        }
    }

    class CommunityStatusViewHolder(view: View) : ChatBubbleViewHolder<CommunityStatusMessageItem>(view) {
        val text = itemView.findViewById(R.id.chatRowCommunityStatusText) as TextView
        val line = itemView.findViewById<View>(R.id.chatRowCommunityStatusLine)
        val action = itemView.findViewById<View>(R.id.chatRowCommunityStatusAction)

        override fun bindItem(item: CommunityStatusMessageItem) {
            super.bindItem(item)
            with(text) {
                this.text = item.dbMessage.text
            }

            with(item.dbMessage.extra) {
                // The line and action views show only when the message extra's community status
                // equals the JOINED id. A null extra hides them.
                val actionVisible = this?.communityStatus == CommunityStatus.JOINED.id
                line.setVisible(actionVisible)
                action.setVisible(actionVisible)
            }

        }
    }

    class ChatHeaderItem(val excuseIds: List<String>) :
            AbstractItem(ViewType.HEADER)

    class ChatHeaderViewHolder(view: View) : AbstractItemViewHolder<ChatHeaderItem>(view) {

        val commonExcuses = itemView.findViewById(R.id.chatRowHeaderCommonExcuses) as InterestsSectionView

        override fun bindItem(item: ChatHeaderItem) {
            // The header is hidden when there are no common interests, even though it still takes
            // index 0 in the list.
            commonExcuses.replaceAllInterests(item.excuseIds)
            commonExcuses.setVisible(!item.excuseIds.isEmpty())
        }
    }

    class DateItem(val date: Date) : AbstractItem(ViewType.DAY) {
        /**
         * Two date rows for the same instant hash alike. Rows for different instants on the same
         * day differ.
         */
        override fun hashCode() = 31 * super.hashCode() + date.hashCode()
    }

    class DateViewHolder(view: View) : AbstractItemViewHolder<DateItem>(view) {
        val day = itemView.findViewById(R.id.chatRowDateDate) as TextView

        override fun bindItem(item: DateItem) {
            day.text = formatDay(itemView.context, item.date)
        }
    }

    /**
     * The header and each base item hash to their view type's hash. Subclasses build their ids on
     * top of this value.
     */
    abstract class AbstractItem(val viewType: ViewType) {

        override fun hashCode(): Int {
            return viewType.hashCode()
        }
    }

    /**
     * Each ordinal serves as the RecyclerView view type. HEADER through DAY map to 0 through 4,
     * and each maps to its own layout.
     */
    enum class ViewType(val layoutId: Int) {
        HEADER(R.layout.chat_row_header),
        MESSAGE_TEXT(R.layout.chat_row_text),
        MESSAGE_VENUE(R.layout.chat_row_venue),
        MESSAGE_COMMUNITY_STATUS(R.layout.chat_row_community_status),
        DAY(R.layout.chat_row_date)
    }
}
