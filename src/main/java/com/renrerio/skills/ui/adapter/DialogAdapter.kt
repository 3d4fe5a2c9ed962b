/*
 * Feeds a RecyclerView list of dialogs and supports search by display name. fullList holds every
 * dialog. visibleList is either that same list object or the latest filter result, and add checks
 * which of the two it is to decide whether a new row can be shown at once. addAll, and through it
 * updateAll and newMessage, point visibleList back at fullList, which drops any active search.
 * Stable row ids come from each dialog's _id.
 */
package com.renrerio.skills.ui.adapter

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import com.meldevel.base.R
import com.renrerio.skills.entity.DbDialog
import com.renrerio.skills.entity.DbMessage
import com.renrerio.skills.entity.UserMessage
import com.renrerio.skills.misc.or
import com.renrerio.skills.ui.component.loadUserpicInto
import com.squareup.picasso.Picasso

import java.text.Normalizer
import java.util.Date

class DialogAdapter(val ctx: Context): RecyclerView.Adapter<DialogAdapter.DialogItemViewHolder>(), Filterable {
    val TAG = javaClass.simpleName

    var onItemClick: (DbDialog) -> Unit = {}
    /**
     * Reads from visibleList so the position matches the shown row; NO_POSITION (-1) or a stale
     * position past the end is ignored.
     */
    private val onItemPositionClick: (Int) -> Unit = { if (it in visibleList.indices) onItemClick(visibleList[it]) }

    private val filter by lazy {
        object : Filter() {
            private val accentsRegexp= Regex("\\p{InCombiningDiacriticalMarks}+")

            // Strips diacritical marks so accented names match plain search text
            fun collapseAccents(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(accentsRegexp, "")

            /**
             * A null constraint counts as empty. For example, "  José " becomes "jose", which
             * matches a display name "José Díaz" after the same lowercasing and accent stripping.
             */
            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val timeStart = System.currentTimeMillis()
                val search = constraint.or("").toString().trim().lowercase()
                val plainSearch = collapseAccents(search)
                val result = Filter.FilterResults()

                // A blank search returns fullList itself, so after publishing, visibleList is
                // fullList again and add shows new rows at once.
                if (plainSearch.isBlank()) {
                    result.values = fullList
                    result.count = fullList.size
                } else {
                    // A dialog with no user is matched against an empty name, which never contains
                    // a non-blank search.
                    val searchResult = fullList.filter { collapseAccents((it.user?.displayName?:"").lowercase()).contains(plainSearch) }
                    result.values = searchResult
                    result.count = searchResult.size
                }
                Log.d(TAG, "Search for '$plainSearch': ${result.count} results, ${System.currentTimeMillis() - timeStart}ms used")
                return result
            }

            override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
                visibleList = results?.values as List<DbDialog>? ?: emptyList()
                notifyDataSetChanged()
            }
        }
    }

    init {
        setHasStableIds(true)
    }

    val fullList = ArrayList<DbDialog>(50)
    var visibleList: List<DbDialog> = fullList

    class DialogItemViewHolder(view: View, val onItemClick: (Int) -> Unit): RecyclerView.ViewHolder(view), View.OnClickListener {
        val name = view.findViewById<TextView>(R.id.dialogRowName)
        val lastMessage = view.findViewById<TextView>(R.id.dialogRowLastMessage)
        val dialogPicture = view.findViewById<ImageView>(R.id.dialogRowUserpic)

        init {
            view.setOnClickListener(this)
        }

        fun bind(item: DbDialog) {
            name.text = item.user?.displayName
            lastMessage.text = item.lastMessage?.text

            // A null unread count counts as zero and gives the normal typeface.
            val typeface = if ((item.unreadCount ?: 0) > 0)
                typefaceUnread
            else
                typefaceRead
            lastMessage.typeface = typeface
            name.typeface = typeface

            Picasso.with(itemView.context).loadUserpicInto(item.user?.userpic, dialogPicture)
        }

        override fun onClick(v: View) {
            onItemClick(adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DialogItemViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(R.layout.dialog_row, parent, false)
        return DialogItemViewHolder(layout, onItemPositionClick)
    }

    override fun onBindViewHolder(holder: DialogItemViewHolder, position: Int) {
        holder.bind(visibleList[position])
    }

    override fun getItemCount(): Int = visibleList.size

    override fun getItemId(position: Int): Long {
        return visibleList[position]._id.toLong()
    }

    override fun getFilter(): Filter = filter

    fun add(msg: DbDialog): Boolean {
        // Duplicates are found by equals; a duplicate leaves the list unchanged and returns false.
        // A new dialog goes first; it shows at once unless a search result is shown.
        return if (!fullList.contains(msg)) {
            fullList.add(0, msg)
            if (visibleList === fullList) notifyItemInserted(0)
            true
        } else {
            false
        }
    }

    fun addAll(msgs: List<DbDialog>) {
        fullList.addAll(msgs.filter { it !in fullList })
        visibleList = fullList
        notifyDataSetChanged()
    }

    // Newest last message first; dialogs without a message are treated as updated now
    private fun sortAll(msgs: List<DbDialog>) = msgs.sortedWith(object : Comparator<DbDialog> {
        // Taken once per sort, so dialogs without a message tie with each other, and the stable
        // sortedWith keeps their input order.
        val now = Date()

        override fun compare(lhs: DbDialog?, rhs: DbDialog?): Int {
            // rhs is compared before lhs to sort in descending order: a dialog at 10:00 comes
            // before one at 9:00.
            return (rhs?.lastMessage?.timestamp).or(now).compareTo((lhs?.lastMessage?.timestamp).or(now))
        }
    })

    /**
     * sortedWith returns a new list, so passing fullList itself still works even though fullList
     * is cleared next.
     */
    fun updateAll(msgs: List<DbDialog>) {
        val sortedList = sortAll(msgs)
        fullList.clear()
        addAll(sortedList)
    }

    fun newMessage(msg: UserMessage) {
        newMessage(DbMessage(msg))
    }

    /**
     * indexOfFirst gives -1 when no dialog's user matches companionId, the same value as
     * NO_POSITION, and then nothing changes.
     */
    fun newMessage(msg: DbMessage) {
        val index = visibleList.indexOfFirst{it.user?.userId == msg.companionId}
        if (index != RecyclerView.NO_POSITION) {
            visibleList[index].lastMessage = msg
            visibleList[index].unreadCount = (visibleList[index].unreadCount ?: 0) + 1
            visibleList[index].lastUpdate = msg.timestamp
            // Re-sorts by the new last message, resets visibleList to fullList and notifies a full
            // change, so a running search is dropped.
            updateAll(fullList)
            notifyItemMoved(index, 0)
        }
    }

    /**
     * Created once and shared by every row: bold when a dialog has unread messages, normal
     * otherwise.
     */
    companion object {
        val typefaceUnread = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        val typefaceRead = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
}
