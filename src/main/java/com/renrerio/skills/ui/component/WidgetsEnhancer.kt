package com.renrerio.skills.ui.component

import android.os.Build
import android.support.v4.widget.SwipeRefreshLayout
import android.util.TypedValue
import com.meldevel.base.R

fun SwipeRefreshLayout.showOnlyAnimation(b: Boolean) {
    // Disabling the layout while hiding the spinner also blocks pull-to-refresh by the user.
    isEnabled = b; isRefreshing = b
}

fun SwipeRefreshLayout.configure():SwipeRefreshLayout {
    // Change colors of a top arc.
    setColorSchemeResources(R.color.swipeLayoutColor1, R.color.swipeLayoutColor2, R.color.swipeLayoutColor3, R.color.swipeLayoutColor4)

    // Change position of a arc.
    setProgressViewOffset(false, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25f, resources.displayMetrics).toInt())

    // On API level 19 and above use a fixed pixel offset instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // From API 19 this overrides the 25dp offset above with 100 raw pixels, not
        // density-scaled.
        setProgressViewOffset(false, 0, 100)
    }

    return this
}
