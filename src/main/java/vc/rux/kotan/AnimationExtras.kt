package vc.rux.kotan

import android.view.animation.Animation

/**
 * An Animation.AnimationListener whose end handler is set with onEnd.
 */
class AnimationListenerAdapter : Animation.AnimationListener {
    /**
     * Does nothing until onEnd is called; a later call replaces the earlier handler.
     */
    private var onEnd: () -> Unit = {}

    fun onEnd(handler: () -> Unit) {
        onEnd = handler
    }

    override fun onAnimationStart(animation: Animation?) {}
    override fun onAnimationEnd(animation: Animation?) = onEnd()
    override fun onAnimationRepeat(animation: Animation?) {}
}

/**
 * Sets an AnimationListenerAdapter configured by init as this animation's listener.
 */
fun Animation.animationListener(init: AnimationListenerAdapter.() -> Unit) {
    setAnimationListener(AnimationListenerAdapter().apply(init))
}
