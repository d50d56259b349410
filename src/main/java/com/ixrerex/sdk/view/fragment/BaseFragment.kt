/*
 * Gives screen fragments a presenter slot, the host activity as callback once attached, and a
 * RotationManager made on first use for orientation and tablet checks. It also offers an
 * action-bar title setter that does nothing without an AppCompat action bar.
 */
package com.ixrerex.sdk.view.fragment

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

abstract class BaseFragment<P, C : IBaseFragmentCallback<*>> : Fragment() {

    var presenter: P? = null
    var callback: C? = null

    protected val rotationManager by lazy { RotationManager(requireContext()) }

    @Suppress("UNCHECKED_CAST")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Requires the host activity to be the callback type C.
        callback = context as C
    }

    protected fun setActionbarTitle(@StringRes title: Int) {
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(title)
    }
}

class RotationManager(private val context: Context) {
    fun isScreenPortrait(): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * A smallest width of 600dp or more counts as a tablet in either orientation; 599dp does not.
     */
    fun isTablet(): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
