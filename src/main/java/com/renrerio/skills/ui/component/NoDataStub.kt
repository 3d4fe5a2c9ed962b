/*
 * Provides an empty-state view that inflates a layout with a picture, a message and an optional
 * action button, and fills them through chainable setters. Child views are looked up by id lazily,
 * so they resolve only after init has inflated the layout. animationEnabled makes the picture
 * pulse. setImageAndText hides the button again, so setActionButton must come after it in a chain.
 */
package com.renrerio.skills.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.meldevel.base.R
import kotlin.LazyThreadSafetyMode
import kotlin.properties.Delegates
import vc.rux.kotan.LazyView
import vc.rux.kotan.onClick
import vc.rux.kotan.setVisibility

open class NoDataStub : FrameLayout {
    val image by LazyView<ImageView>(R.id.stubNoDataViewPicture)
    val text by LazyView<TextView>(R.id.stubNoDataViewText)
    val actionButton by LazyView<Button>(R.id.stubNoDataViewActionButton)

    val anim by lazy(LazyThreadSafetyMode.NONE) { AnimationUtils.loadAnimation(context, R.anim.alpha_boucing) }
    /**
     * Every assignment starts or clears the picture's animation, even when the new value equals
     * the old one.
     */
    var animationEnabled: Boolean by Delegates.observable(false) { _, _, new ->
        if (!new)
            image.clearAnimation()
        else
            image.startAnimation(anim)
    }

    constructor(ctx: Context): super(ctx) { init() }
    constructor(ctx: Context, attrs: AttributeSet?): super(ctx, attrs) { init() }
    constructor(ctx: Context, attrs: AttributeSet?, style: Int): this(ctx, attrs)

    /**
     * Runs from the constructors, and the lazy child views depend on this inflation having already
     * happened.
     */
    protected open fun init() {
        View.inflate(context, R.layout.stub_no_data_view, this)
    }

    fun setImageAndText(imageId: Int, textId: Int, isBouncing: Boolean = false)
            = apply {
        image.setImageResource(imageId)
        text.setText(textId)
        animationEnabled = isBouncing
        actionButton.setVisibility(false)
    }

    fun setActionButton(labelTextId: Int?, cb: (() -> Unit) = {})
            = setActionButton(labelTextId?.let { context.getString(labelTextId) }, cb)

    fun setActionButton(label: String?, cb: (() -> Unit) = {}) = apply {
        if (label == null) {
            actionButton.setVisibility(false)
        } else {
            actionButton.setVisibility(true)
            actionButton.text = label
            actionButton.onClick { cb() }
        }
    }
}
