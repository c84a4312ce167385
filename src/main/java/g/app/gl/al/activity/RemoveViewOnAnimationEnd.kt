/*
 * Animation listener that removes a view group from its container once the animation ends; start
 * and repeat events are ignored.
 */
package g.app.gl.al.activity

import android.view.ViewGroup
import android.view.animation.Animation

class RemoveViewOnAnimationEnd internal constructor(private val container: ViewGroup, private val view: ViewGroup) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {

    }

    override fun onAnimationEnd(animation: Animation) {
        container.removeView(view)
    }

    override fun onAnimationRepeat(animation: Animation) {

    }
}
