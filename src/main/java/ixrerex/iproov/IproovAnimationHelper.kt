/*
 * Moves the help animation's MotionLayout through STATES. restart posts the first transition, and
 * a listener starts the next one whenever a transition completes, until success.
 * attachMotionLayout must come first, or restart and stop do nothing; stop removes the listener so
 * that no further step begins.
 */
package ixrerex.iproov

import android.content.Context
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.TransitionAdapter
import com.ixrerex.iproov.R

/**
 * Plays the help animation, from start to success, one transition after another.
 */
class IproovAnimationHelper(context: Context?) {

    private var motionLayout: MotionLayout? = null

    private val nextStep = object : TransitionAdapter() {
        override fun onTransitionCompleted(motionLayout: MotionLayout, currentId: Int) {
            // indexOf gives -1 for a state not in STATES, so next is 0 and the range check stops
            // the chain; after success, next is 5 and it stops too. Completing align gives 3, so
            // focus follows.
            val next = STATES.indexOf(currentId) + 1
            if (next in 1 until STATES.size) motionLayout.transitionToState(STATES[next])
        }
    }

    /**
     * play: start the animation now, rather than on the next restart().
     */
    fun attachMotionLayout(motionLayout: MotionLayout, play: Boolean) {
        this.motionLayout = motionLayout
        if (play) restart()
    }

    fun restart() {
        motionLayout?.apply {
            setTransitionListener(nextStep)
            // Posted: a layout not yet attached would jump to the end.
            post {
                setTransition(R.id.start, R.id.appear)
                transitionToEnd()
            }
        }
    }

    fun stop() {
        motionLayout?.apply {
            setTransitionListener(null)
            progress = progress
        }
    }

    companion object {
        private val STATES = intArrayOf(R.id.start, R.id.appear, R.id.align, R.id.focus, R.id.success)
    }
}
