/*
 * Reports a tapped link of a TextView through onLinkClick: a touch release is mapped to layout
 * coordinates, then to a character offset, and the URLSpans at that offset decide whether the call
 * happens.
 */
package com.renrerio.skills.ui.helper

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Hands a tapped link of a TextView to onLinkClick instead of opening it.
 */
abstract class TextViewLinkHandler : LinkMovementMethod() {

    abstract fun onLinkClick(url: String?)

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_UP) return super.onTouchEvent(widget, buffer, event)
        val layout = widget.layout ?: return false
        // Removing the padding and adding the scroll turns view coordinates into layout
        // coordinates.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
        val links = buffer.getSpans(offset, offset, URLSpan::class.java)
        // Only the first span is reported, and the release is consumed whether or not a link was
        // hit.
        if (links.isNotEmpty()) onLinkClick(links[0].url)
        return true
    }
}
