/*
 * Configures an animation listener so the wrapped view is hidden only when the animation ends, not
 * when it starts.
 */
package com.renrerio.skills.ui.activity

import android.view.View
import vc.rux.kotan.AnimationListenerAdapter
import vc.rux.kotan.setVisible

class AnimateAndHidePanelAction(private val view: View) : (AnimationListenerAdapter) -> Unit {
    override fun invoke(listener: AnimationListenerAdapter) {
        listener.onEnd {
            view.setVisible(false)
        }
    }
}
