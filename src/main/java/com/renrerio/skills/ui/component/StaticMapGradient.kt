/*
 * Shows a map image loaded by Picasso for a coordinate, and caps the view's height at half its
 * width.
 */
package com.renrerio.skills.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.meldevel.base.R
import com.renrerio.skills.misc.or
import com.squareup.picasso.Picasso

class StaticMapGradient : FrameLayout {

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(context, R.layout.static_map_gradient_view, this)
    }

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    fun setLocation(lat: Double?, lon: Double) {
        // Posting defers the load so width and height are read after layout, not at call time.
        post {
            Picasso.with(context).loadMapIntoFit(
                    lat.or(0.0), lon.or(0.0),
                    Pair(width / 2, height / 2),
                    findViewById(R.id.staticMapGradientViewMap))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A 720 px wide spec caps the height at 360 px.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) / 2, View.MeasureSpec.AT_MOST))
    }
}
