package com.renrerio.skills.ui.component

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.renrerio.skills.entity.Interest
import com.renrerio.skills.storage.InterestsStorage
import hzqtc.flowlayout.FlowLayout
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisible

/**
 * A titled block of interest tags; a tap on a tag reports its interest id.
 */
class InterestsSectionView(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {
    private val title = TextView(ctx)
    private val tags = FlowLayout(ctx)
    private var clickHandler: (String) -> Unit = {}

    init {
        orientation = VERTICAL
        // Hidden until a non-empty title is set.
        title.setVisible(false)
        addView(title)
        addView(tags)
    }

    val interestCount: Int
        get() = tags.childCount

    private val allTags: List<TagView>
        get() = (0 until tags.childCount).map { tags.getChildAt(it) as TagView }

    /**
     * The tags marked as chosen (showing the minus sign).
     */
    val selectedInterests: List<TagView>
        get() = allTags.filter { it.isPlus == true }

    /**
     * An empty title hides it.
     */
    fun setTitle(text: String) = apply {
        title.text = text
        title.setVisible(text.isNotEmpty())
    }

    fun onInterestClick(cb: (String) -> Unit) = apply { clickHandler = cb }

    /**
     * With selected null the tag shows no sign.
     */
    fun addInterest(interest: Interest, selected: Boolean? = null) {
        val tag = TagView(context, interest, selected)
        // The handler is read at tap time, so one set after adding still applies.
        tag.onClick { clickHandler(tag.id) }
        tags.addView(tag)
    }

    /**
     * Tags added by id show no sign.
     */
    fun addInterest(interestId: String) = addInterest(InterestsStorage[interestId])

    fun getInterestById(interestId: String): TagView? = allTags.firstOrNull { it.id == interestId }

    fun removeAll() = tags.removeAllViews()

    fun replaceAllInterests(interestIds: List<String>) {
        // Cleared first, so the tags follow the order of interestIds.
        removeAll()
        interestIds.forEach { addInterest(it) }
    }
}
