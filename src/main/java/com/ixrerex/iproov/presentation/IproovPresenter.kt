/*
 * Connects the help screen to the face scan. onViewCreated shows the consent, and startIproov and
 * retry launch a scan with the view's token. As the scan's listener, the presenter forwards each
 * step to the view. Only onSuccess and cancel end the step through the callback, with null or an
 * error; failures, rotations and errors only update the view.
 */
package com.ixrerex.iproov.presentation

import android.content.Context
import android.util.TypedValue
import androidx.core.text.HtmlCompat
import com.ixrerex.analytics.IxrerexAnalytics
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.analytics.Screen
import com.ixrerex.analytics.UserAction
import com.ixrerex.iproov.R
import com.ixrerex.iproov.view.interactors.IproovView
import com.ixrerex.sdk.exception.IxrerexError
import com.ixrerex.sdk.view.fragment.IBaseFragmentCallback
import facescan.FaceScan

class IproovPresenter(
    private val view: IproovView,
    private val callback: IBaseFragmentCallback<IxrerexError?>
) : FaceScan.Listener {

    /**
     * The colours of the theme's iproov_customization style, else of Iproov.Customization.
     */
    fun getCustomizations(context: Context?): HashMap<Int, Int> {
        val typedValue = TypedValue()
        val style =
            if (context!!.theme.resolveAttribute(R.attr.iproov_customization, typedValue, true)) typedValue.data
            else R.style.Iproov_Customization
        val values = context.obtainStyledAttributes(style, COLOURS)
        val customizations = HashMap<Int, Int>()
        // Only attributes the style defines are put, keyed by attribute id, so a style setting
        // just iproov_helpText gives a one-entry map.
        COLOURS.forEachIndexed { i, attr -> if (values.hasValue(i)) customizations[attr] = values.getColor(i, 0) }
        // A TypedArray must be recycled once read, and values must not be used after this.
        values.recycle()
        return customizations
    }

    /**
     * A null consent becomes empty text.
     */
    fun onViewCreated() = view.showUserConsent(HtmlCompat.fromHtml(view.credentialsModel.userConsent.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY))

    fun startIproov() = FaceScan.launch(view.credentialsModel.token, this)

    fun retry() = startIproov()

    fun cancel(error: IxrerexError) = callback.onResult(error)

    fun consentClicked() =
        IxrerexAnalytics.add(MobileEvents.userAction(IxrerexAnalytics.getSessionId(), Screen.HELP, UserAction.CONSENT))

    override fun onConnecting() = view.onConnecting()

    override fun onConnected() = view.onConnected()

    override fun onProgress(progress: Int, message: String) = view.onProgress(progress, message)

    override fun onSuccess() {
        view.onSuccess()
        callback.onResult(null)
    }

    override fun onFailure(reason: String, message: String) = view.onShowRetry(reason, message)

    override fun onCancelled() = view.onUserCancelled()

    override fun onRotated() = view.displayRotated()

    override fun onError(code: Int, message: String) = view.onError(IxrerexError(message, code))

    companion object {
        // Sorted, as obtainStyledAttributes needs.
        private val COLOURS = intArrayOf(
            R.attr.iproov_helpBackground, R.attr.iproov_helpText, R.attr.iproov_helpImage, R.attr.iproov_livenessTintColor
        ).sortedArray()
    }
}
