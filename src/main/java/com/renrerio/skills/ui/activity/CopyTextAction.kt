/*
 * Copies non-blank text to the chat activity's clipboard as both label and content; null or blank
 * text is ignored.
 */
package com.renrerio.skills.ui.activity

import android.content.ClipData

class CopyTextAction(private val activity: ChatActivity): (String?) -> Unit? {
    override fun invoke(text: String?): Unit? {
        return text?.let {
            if (it.isNotBlank()) {
                activity.clipboard.primaryClip = ClipData.newPlainText(it, it)
            }
        }
    }
}
