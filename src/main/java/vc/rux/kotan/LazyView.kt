package vc.rux.kotan

import android.app.Activity
import android.app.Fragment
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A view with the given id, looked up on first use in an Activity, in a Fragment's view or in a
 * View, and kept while that holder's view stays the same (a Fragment's recreated view is searched
 * again).
 */
class LazyView<T : View>(val id: Int) : ReadOnlyProperty<Any, T> {
    /**
     * The hierarchy the cached view came from; compared by identity.
     */
    private var root: Any? = null
    private var view: T? = null

    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        // An Activity's root is null until its window has a decor view.
        val currentRoot: Any? = when (thisRef) {
            is Activity -> thisRef.window?.peekDecorView()
            is Fragment -> thisRef.view
            is View -> thisRef
            else -> throw IllegalArgumentException("LazyView can't look up views in ${thisRef.javaClass}")
        }
        val cached = view
        // A Fragment whose view was recreated has a new root, so the old view is dropped and
        // looked up again.
        if (cached != null && root === currentRoot) return cached
        // A missing id throws instead of giving null, also when a Fragment has no view yet.
        @Suppress("UNCHECKED_CAST")
        val found = when (thisRef) {
            is Activity -> thisRef.findViewById<View>(id)
            is Fragment -> thisRef.view?.findViewById<View>(id)
            else -> (thisRef as View).findViewById<View>(id)
        } as T? ?: throw IllegalStateException("View ${property.name} (id $id) not found in ${thisRef.javaClass.simpleName}")
        root = currentRoot
        view = found
        return found
    }
}
