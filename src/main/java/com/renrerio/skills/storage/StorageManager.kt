package com.renrerio.skills.storage

import android.content.ContentValues
import bolts.Task
import com.renrerio.skills.AppBase
import com.renrerio.skills.entity.CommunityEntity
import com.renrerio.skills.entity.DbCommunity
import com.renrerio.skills.entity.DbDialog
import com.renrerio.skills.entity.DbDialogCommunity
import com.renrerio.skills.entity.DbMessage
import com.renrerio.skills.entity.ResponseAllData
import com.renrerio.skills.message.DIALOGS_COUNT_UPDATE
import vc.rux.kotan.queryAndMap
import vc.rux.kotan.transaction

/**
 * Keeps the database in step with what the server and pushes bring.
 */
object StorageManager {

    /**
     * Stores the people, the dialogs and their last messages of an /alldata answer; the dialogs of
     * a community's answer are also linked to that community.
     */
    fun afterAllData(data: ResponseAllData, communityId: String? = null) {
        profileDAO.update(data.users)
        // Each dialog's last message is stored too; a message already there is kept unchanged.
        messageDAO.insertNew(data.dialogs.map { DbMessage(it.lastMessage) })
        val dialogs = data.dialogs.map(::DbDialog)
        // All dialogs go in one transaction, so a failure stores none of them.
        Database.writableDatabase.transaction { db ->
            dialogs.forEach { dialogDAO.updateOrInsert(db, it, DbDialog.COL_DIALOG_ID, it.dialogId ?: "") }
        }
        if (communityId != null) {
            // An unknown community stops here, after users, messages and dialogs are already
            // stored.
            val community = communityDAO.findByRemoteId(communityId) ?: return
            // Links use local row ids, not server ids; dialogs without a dialogId are left out.
            val rowIds = dialogDAO.findByRemoteIds(dialogs.mapNotNull { it.dialogId }).map { it._id }
            DialogCommunityDAO.update(rowIds, community._id)
        }
    }

    fun afterCommunityList(communities: Collection<CommunityEntity>) = communityDAO.update(communities)

    /**
     * The stored dialogs whose companion is known, newest first, each with its companion and last
     * message; with a communityId only that community's dialogs.
     */
    fun getDialogs(communityId: String?): Task<List<DbDialog>> = Task.callInBackground {
        // Without a communityId every dialog is listed. With one, a dialog matches when it carries
        // that community itself or is linked to it through the link table by the community's local
        // row id; the same server id fills both placeholders.
        val dialogs = if (communityId == null)
            Database.readableDatabase.queryAndMap(DbDialog.TABLE_NAME,
                orderBy = "${DbDialog.COL_LAST_UPDATE} DESC", mapper = dialogDAO.mapper)
        else
            Database.readableDatabase.queryAndMap(DbDialog.TABLE_NAME,
                selection = "${DbDialog.COL_COMMUNITY_ID} = ? OR ${DbDialog.COL_ID} IN " +
                        "(SELECT ${DbDialogCommunity.COL_DIALOG_ID} FROM ${DbDialogCommunity.TABLE_NAME} " +
                        "WHERE ${DbDialogCommunity.COL_COMMUNITY_ID} IN " +
                        "(SELECT ${DbCommunity.COL_ID} FROM ${DbCommunity.TABLE_NAME} WHERE ${DbCommunity.COL_COMMUNITY_ID} = ?))",
                selectionArgs = arrayOf(communityId, communityId),
                orderBy = "${DbDialog.COL_LAST_UPDATE} DESC", mapper = dialogDAO.mapper)
        val users = profileDAO.findByRemoteIds(dialogs.map { it.companionId }).associateBy { it.userId }
        val messages = messageDAO.findByRemoteIds(dialogs.map { it.lastMessageStringId }).associateBy { it.messageId }
        // Dialogs whose companion profile is not stored are dropped; a missing last message stays
        // null.
        dialogs.filter { it.companionId in users }.onEach {
            it.user = users[it.companionId]
            it.lastMessage = messages[it.lastMessageStringId]
        }
    }

    /**
     * Stores a message that came by push and moves its dialog on; an incoming one counts as unread.
     */
    fun onNewMessage(message: DbMessage) {
        // Stored first; a message whose id is already stored is not stored again.
        messageDAO.insertNew(message)
        // Looked up by dialog id, then by companion. A new dialog is made only when the message
        // carries a dialog id; otherwise nothing is updated.
        val dialog = message.dialogId?.let { dialogDAO.findByRemoteId(it) }
            ?: dialogDAO.findByCompanionId(message.companionId)
            ?: message.dialogId?.let { DbDialog(message.companionId, dialogId = it, communityId = message.communityId) }
            ?: return
        dialog.lastMessageStringId = message.messageId
        dialog.lastUpdate = message.timestamp
        if (!message.outgoing) dialog.unreadCount++
        Database.writableDatabase.transaction { db ->
            dialogDAO.updateOrInsert(db, dialog, DbDialog.COL_DIALOG_ID, dialog.dialogId ?: "")
        }
    }

    /**
     * Marks the dialog read, here and in UnreadStorage.
     */
    fun resetDialogUnreadCount(dialog: DbDialog) {
        dialog.unreadCount = 0
        // Matched by companion, so every stored dialog with this person is cleared, while in
        // memory only this object changes.
        Database.writableDatabase.update(DbDialog.TABLE_NAME,
            ContentValues().apply { put(DbDialog.COL_UNREAD_COUNT, 0) },
            "${DbDialog.COL_COMPANION_ID} = ?", arrayOf(dialog.companionId))
        forgetUnread(dialog.companionId)
    }

    /**
     * Drops the dialogs and messages with a person one has blocked.
     */
    fun ignoreUser(userId: String) {
        // Both deletes happen in one transaction, so either both or neither apply.
        Database.writableDatabase.transaction { db ->
            db.delete(DbDialog.TABLE_NAME, "${DbDialog.COL_COMPANION_ID} = ?", arrayOf(userId))
            db.delete(DbMessage.TABLE_NAME, "${DbMessage.COL_COMPANION_ID} = ?", arrayOf(userId))
        }
        forgetUnread(userId)
    }

    /**
     * Broadcasts only when the number of people with unread messages changes, carrying old count
     * to new count.
     */
    private fun forgetUnread(userId: String) {
        val prevCount = UnreadStorage.count
        UnreadStorage.read(userId)
        val newCount = UnreadStorage.count
        if (prevCount != newCount) DIALOGS_COUNT_UPDATE.sendBroadcast(AppBase.instance, prevCount to newCount)
    }
}
