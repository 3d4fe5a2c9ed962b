/*
 * Extension functions on View that wrap the listener setters in lambdas, switch visibility between
 * VISIBLE and GONE, and post delayed actions; most return the receiver so calls can be chained.
 */
package vc.rux.kotan

import android.view.MotionEvent
import android.view.View

fun View.onClick(clickHandler: () -> Unit) : View {
    this.setOnClickListener {
        clickHandler()
    }
    return this
}

/**
 * The handler's Boolean goes back to the framework as whether the long click was consumed.
 */
fun View.onLongClick(clickHandler: () -> Boolean) : View {
    this.setOnLongClickListener{ clickHandler() }
    return this
}
fun View.onTouchListener (touchHandler: (event: MotionEvent) -> Boolean) : View {
    this.setOnTouchListener { _, event ->
        touchHandler(event)
    }
    return this
}
fun View.onGenericMotionListener (motionHandler: (event: MotionEvent) -> Boolean) : View {
    this.setOnGenericMotionListener { view, event ->
        motionHandler(event)
    }
    return this
}







/**
 * False gives GONE rather than INVISIBLE, so the view also gives up its layout space.
 */
fun View.setVisibility(isVisible: Boolean): View {
    this.visibility = if (isVisible) View.VISIBLE else View.GONE
    return this
}

/**
 * INVISIBLE and GONE both count as not visible.
 */
fun View.isVisible() = this.visibility == View.VISIBLE
fun View.setVisible(isVisible: Boolean) {
    this.visibility = if (isVisible) View.VISIBLE else View.GONE
}

/**
 * The timeout is cut down by toLong, so 1.9 becomes 1 ms.
 */
fun View.postDelayed(timeout: Number, action: View.() -> Unit) : View {
    postDelayed({ action() }, timeout.toLong())
    return this
}

/**
 * A missing id or a view of another type makes the cast throw.
 */
private inline fun <reified T : View> View.findView(id: Int) : T{
    val view = findViewById<View>(id)
    return view as T
}
