/*
 * Builds a tag chip whose label text and optional plus or minus sign are driven by observable
 * properties that update the inflated child views on each assignment; every constructor funnels
 * through the private one that inflates the layout.
 */
package com.renrerio.skills.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.meldevel.base.R
import com.renrerio.skills.entity.Interest
import com.renrerio.skills.storage.InterestsStorage
import kotlin.properties.Delegates
import kotlin.reflect.KProperty
import vc.rux.kotan.setVisible

class TagView : LinearLayout {

    private constructor(ctx: Context) : super(ctx) {
        inflate(ctx, R.layout.tag_view, this)
    }

    var label by Delegates.observable("") { _: KProperty<*>, _: String, new: String ->
        findViewById<TextView>(R.id.tagViewLabel).text = new
    }

    /**
     * Null hides the sign and stripe; true shows the minus icon and selects the view, false shows
     * the plus icon and deselects it. The observer does not run for the initial false, so views
     * built from XML keep the inflated visibility.
     */
    var isPlus:Boolean? by Delegates.observable(false as Boolean?) { _: KProperty<*>, _: Boolean?, new: Boolean? ->
        val isVisible = new != null
        findViewById<View>(R.id.tagViewSign).setVisible(isVisible)
        findViewById<View>(R.id.tagViewStripe).setVisible(isVisible)
        if (isVisible) {
            findViewById<ImageView>(R.id.tagViewSign).setImageResource(if (new!!) R.drawable.ic_tag_minus else R.drawable.ic_tag_plus)
            isSelected = new
        }
    }

    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx)

    @Deprecated("remove asap")
    constructor(ctx: Context, interestId: String, plus: Boolean? = null) : this(ctx, InterestsStorage[interestId], plus)

    constructor(ctx: Context, interest: Interest, plus: Boolean? = null) : this(ctx, interest.name, interest.id, plus)

    constructor(ctx: Context, label: String, id: String, plus: Boolean? = null) : this(ctx) {
        isPlus = plus
        this.label = label
        this.id = id
    }

    /**
     * Set only by the label constructor; views built from XML keep the empty string.
     */
    var id = ""
}
