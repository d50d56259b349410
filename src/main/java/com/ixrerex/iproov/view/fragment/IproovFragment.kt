/*
 * Builds and drives the help screen shown before a face capture. onCreateView inflates a
 * MotionLayout inside a RelativeLayout root and wires the start button and the consent text.
 * applyCustomizations then tints the views with presenter-supplied colors and stacks a hidden
 * landscape notice over the motion layout. Orientation callbacks switch between the animated
 * portrait view and that notice, stopping or restarting the IproovAnimationHelper. Presenter
 * callbacks stop the animation, hide the spinner, show an error dialog or restore the retry state,
 * and subclasses supply showRetryScreen.
 */
package com.ixrerex.iproov.view.fragment

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintSet.VISIBILITY_MODE_IGNORE

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat

import com.ixrerex.analytics.IxrerexAnalytics
import com.ixrerex.analytics.MetaInfo
import com.ixrerex.analytics.MobileEvents
import com.ixrerex.analytics.Screen
import com.ixrerex.analytics.UserAction
import com.ixrerex.commons.log.Log
import com.ixrerex.iproov.R
import com.ixrerex.iproov.presentation.IproovPresenter
import com.ixrerex.iproov.view.interactors.IproovView
import com.ixrerex.sdk.exception.IxrerexError
import com.ixrerex.sdk.exception.IxrerexErrorDialog
import com.ixrerex.sdk.face.FaceLandscape
import com.ixrerex.sdk.models.CredentialsModel
import com.ixrerex.sdk.view.fragment.BaseFragment
import com.ixrerex.sdk.view.fragment.IBaseFragmentCallback

import ixrerex.iproov.IproovAnimationHelper

/**
 * Subclasses must at least implement showRetryScreen; the callback type parameter is what
 * credentialsModel reads credentials from.
 */
internal abstract class IproovFragment<P: IproovPresenter, C: IBaseFragmentCallback<*>>: BaseFragment<P, C>(),
    IproovView {

    /**
     * Returned from onCreateView; it holds motionLayout first and landscapeLayoutFace second, so
     * the landscape notice is drawn on top of the animation when visible.
     */
    private lateinit var rootLayout: RelativeLayout
    /**
     * Assigned in applyCustomizations during onCreateView, which runs before onViewCreated calls
     * updateOrientation, so it is initialised before first use.
     */
    private lateinit var landscapeLayoutFace: LinearLayout
    private lateinit var motionLayout: MotionLayout
    private lateinit var startButton: Button
    private lateinit var tvUserConsent: AppCompatTextView
    private lateinit var tvDescription: AppCompatTextView
    private lateinit var progressCircular: ProgressBar

    private lateinit var ivFace: ImageView
    private lateinit var ivFaceOval: ImageView
    private lateinit var ivCrosshairBl: ImageView
    private lateinit var ivCrosshairBr: ImageView
    private lateinit var ivCrosshairTl: ImageView
    private lateinit var ivCrosshairTr: ImageView
    private lateinit var ivCheckmark: ImageView
    private lateinit var ivCheckmarkCircle: ImageView

    /**
     * Created in onCreateView; every use goes through ?. so a call made before creation does
     * nothing.
     */
    private var animationHelper: IproovAnimationHelper? = null

    /**
     * Holds the last dialog opened by onError so that onDestroy can dismiss it; each new error
     * replaces the reference.
     */
    var alertDialog: AlertDialog? = null

    companion object {
        private val TAG = IproovPresenter::class.java.simpleName
    }

    /**
     * Read from the callback on every access; callback!! throws NullPointerException when no
     * callback is set.
     */
    override val credentialsModel: CredentialsModel
        get() = callback!!.getCredentials()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        rootLayout = RelativeLayout(context).also {
            it.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // attachToRoot is false because the view is added to rootLayout below rather than to
        // container.
        motionLayout = inflater.inflate(R.layout.fragment_iproov, container, false) as MotionLayout
        startButton = motionLayout.findViewById(R.id.btn_start)
        progressCircular = motionLayout.findViewById(R.id.progress_circular)
        tvUserConsent = motionLayout.findViewById<AppCompatTextView>(R.id.tv_consent).apply {
            setOnClickListener {
                // Clicks are forwarded to the presenter; with a null presenter they are ignored.
                presenter?.consentClicked()
            }
        }
        tvDescription = motionLayout.findViewById(R.id.tv_description)

        ivFace = motionLayout.findViewById(R.id.iv_face)
        ivFaceOval = motionLayout.findViewById(R.id.iv_face_oval)
        ivCrosshairBl = motionLayout.findViewById(R.id.iv_crosshair_bl)
        ivCrosshairBr = motionLayout.findViewById(R.id.iv_crosshair_br)
        ivCrosshairTl = motionLayout.findViewById(R.id.iv_crosshair_tl)
        ivCrosshairTr = motionLayout.findViewById(R.id.iv_crosshair_tr)
        ivCheckmark = motionLayout.findViewById(R.id.iv_checkmark)
        ivCheckmarkCircle = motionLayout.findViewById(R.id.iv_checkmark_circle)

        startButton.setOnClickListener{
            // The button is disabled first so repeated taps cannot start the flow twice;
            // updateOrientation (portrait) and onShowRetry enable it again.
            it.isEnabled = false;
            // Runs before startIproov so the spinner is already visible and exempt from
            // constraint-set visibility when the presenter starts.
            setupMotionTransitions()
            startIproov();
        }

        // No motion layout is attached to the helper until resetAnimations runs.
        animationHelper = IproovAnimationHelper(context)

        rootLayout.addView(motionLayout)

        // Must come after addView(motionLayout) so that the landscape layout added inside it sits
        // above the motion layout.
        applyCustomizations()

        setActionbarTitle(R.string.face_helpview_upfront_title)

        return rootLayout
    }

    open fun startIproov(){
        // Logs an ACCEPT event only when showUserConsent received non-empty text and made the
        // consent view visible.
        if(tvUserConsent.visibility == View.VISIBLE) {
            IxrerexAnalytics.add(
                MobileEvents.userAction(
                    IxrerexAnalytics.getSessionId(),
                    Screen.HELP, UserAction.ACCEPT
                )
            )
        }
        presenter?.startIproov()
    }

    private fun applyCustomizations() {
        // The map is keyed by attribute ids. A missing map or key falls back to black or white:
        // with only iproov_helpText set to red, the background is black, the text red and the
        // icons white.
        val customizations: HashMap<Int, Int>? = presenter?.getCustomizations(context)
        val backgroundColor: Int = customizations?.get(R.attr.iproov_helpBackground) ?: Color.BLACK
        val textColor: Int = customizations?.get(R.attr.iproov_helpText) ?: Color.WHITE
        val iconColor: Int = customizations?.get(R.attr.iproov_helpImage) ?: Color.WHITE

        tvUserConsent.setLinkTextColor(textColor)
        tvUserConsent.setTextColor(textColor)
        tvDescription.setTextColor(textColor)

        motionLayout.setBackgroundColor(backgroundColor)

        // Below Lollipop the spinner gets a fixed holo green tint through wrap, setTint and
        // unwrap, whatever the customizations say; context!! throws if the fragment is detached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            var drawable: Drawable = DrawableCompat.wrap(progressCircular.indeterminateDrawable)
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context!!, android.R.color.holo_green_light))
            drawable = DrawableCompat.unwrap(drawable)
            progressCircular.indeterminateDrawable = drawable
        } else {
            // From Lollipop the spinner uses a SRC_IN filter, so only its shape is kept and it is
            // painted in iproov_livenessTintColor, or white if that is unset.
            val progressColor: Int = customizations?.get(R.attr.iproov_livenessTintColor) ?: Color.WHITE
            progressCircular.indeterminateDrawable.setColorFilter(
                PorterDuffColorFilter(progressColor, PorterDuff.Mode.SRC_IN)
            )
        }

        // On Lollipop and above the oval mask is inflated with a themed style and is not tinted;
        // below Lollipop the plain ic_oval drawable is tinted with iconColor.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            // use the customization style from the theme, falling back to the default one
            val theme: Resources.Theme? = context?.theme
            val typedValue = TypedValue()
            // When the theme resolves iproov_customization, its resolved data is used as the style
            // resource; otherwise Iproov_Customization is used.
            val styleResource: Int =
                if (theme != null && theme.resolveAttribute(R.attr.iproov_customization, typedValue, true)) typedValue.data
                else R.style.Iproov_Customization
            val contextThemeWrapper: ContextThemeWrapper =
                ContextThemeWrapper(context, styleResource)
            val ovalDrawable: Drawable? =
                ResourcesCompat.getDrawable(resources, R.drawable.ic_face_oval_mask, contextThemeWrapper.theme)
            ivFaceOval.setImageDrawable(ovalDrawable)
        } else {
            val ovalDrawable: Drawable? =
                ResourcesCompat.getDrawable(resources, R.drawable.ic_oval, context?.theme)
            ivFaceOval.setImageDrawable(ovalDrawable)
            DrawableCompat.setTint(ivFaceOval.drawable, iconColor)
        }
        DrawableCompat.setTint(ivCrosshairTl.drawable, iconColor)
        // All four crosshair views share the one tinted drawable instance, so the tint applied
        // above, and any later change to it, shows in all of them.
        ivCrosshairBl.setImageDrawable(ivCrosshairTl.drawable)
        ivCrosshairBr.setImageDrawable(ivCrosshairTl.drawable)
        ivCrosshairTr.setImageDrawable(ivCrosshairTl.drawable)
        DrawableCompat.setTint(ivFace.drawable, iconColor)
        DrawableCompat.setTint(ivCheckmark.drawable, iconColor)
        DrawableCompat.setTint(ivCheckmarkCircle.drawable, iconColor)


        // Only the layout of this FaceLandscape is kept. The text color is used for its image,
        // separator, title and instruction, and the title is parsed from an HTML string resource
        // in legacy mode.
        val landscapeView = FaceLandscape(context).also {
            it.contentDescription = getString(R.string.face_helpview_landscape_description);
            it.setImageColor(textColor)
            it.setSeperatorColor(textColor)
            it.setTitle(HtmlCompat.fromHtml(getString(R.string.face_helpview_landscape_header),HtmlCompat.FROM_HTML_MODE_LEGACY), textColor)
            it.setInstruction(getString(R.string.face_helpview_landscape_description), textColor)
        }
        landscapeLayoutFace = landscapeView.layout
        landscapeLayoutFace.apply {
            // It starts INVISIBLE and fills the root over motionLayout; updateOrientation and
            // displayRotated make it visible.
            visibility = View.INVISIBLE
            setBackgroundColor(backgroundColor)
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
        }
        rootLayout.addView(landscapeLayoutFace)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tablets always count as portrait, so this path never shows the landscape notice on a
        // tablet.
        updateOrientation(rotationManager.isScreenPortrait() || rotationManager.isTablet())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any orientation other than ORIENTATION_PORTRAIT, including undefined, counts as
        // landscape unless the device is a tablet.
        updateOrientation(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || rotationManager.isTablet())
    }

    private fun updateOrientation(isPortrait: Boolean) {
        // Portrait restores the start state: it restarts the animations, hides the notice and
        // spinner, and enables the start button.
        if (isPortrait) {
            resetAnimations()
            landscapeLayoutFace.visibility = View.INVISIBLE
            hideProgress()
            startButton.isEnabled = true
        } else {
            // Landscape stops the animation, logs a HELP page view tagged DeviceRotation, and
            // shows the notice.
            animationHelper?.stop()

            val metaInfo = MetaInfo()
            metaInfo.put("additionalData", "DeviceRotation")
            IxrerexAnalytics.add(
                MobileEvents.pageView(
                    IxrerexAnalytics.getSessionId(),
                    Screen.HELP,
                    metaInfo
                )
            )
            landscapeLayoutFace.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Dismisses any dialog opened by onError and stops the animation before delegating to the
        // base class.
        alertDialog?.dismiss()
        animationHelper?.stop()
        super.onDestroy()
    }

    override fun onConnecting() {
    }

    override fun onConnected() {
        // Stops the animation and hides the spinner once the presenter reports a connection.
        animationHelper?.stop()
        hideProgress()
    }

    override fun onSuccess() {
    }

    override fun onError(throwable: Throwable) {
        // throwable must be a IxrerexError, or the cast throws ClassCastException. activity!! throws
        // if the fragment is no longer attached.
        activity!!.runOnUiThread {
            // The dialog is built on the UI thread; its Retry and Cancel actions wrap the same
            // error, and the shown dialog is kept in alertDialog.
            alertDialog = IxrerexErrorDialog.getAlertDialogBuilder(
                context,
                throwable as IxrerexError,
                RetryErrorAction(throwable),
                CancelErrorAction(
                    throwable
                )
            ).show()
        }
    }

    override fun onProgress(progress: Int, message: String) {
        // The progress value and message are ignored; the only effect is stopping the animation.
        animationHelper?.stop()
    }

    override fun onShowRetry(reason: String?, message: String?) {
        // Enables the button, relabels it as retry, hands over to the subclass and restarts the
        // animations. A null reason becomes the string "null" through toString, while a null
        // message becomes "".
        startButton.isEnabled = true
        Log.i(TAG, "onShowRetry: reason: $reason , message: $message")
        startButton.text = context?.resources?.getString(R.string.ixrerex_button_retry)
        showRetryScreen(reason.toString(), message.orEmpty())
        resetAnimations()
    }

    override fun onUserCancelled() {
        // Reuses the retry path with the fixed values "CANCELLED" and "User cancelled".
        onShowRetry("CANCELLED", "User cancelled")
    }

    override fun displayRotated() {
        // Shows the notice like a landscape switch in updateOrientation, but without logging the
        // page-view event.
        animationHelper?.stop()
        landscapeLayoutFace.visibility = View.VISIBLE
    }

    protected fun hideProgress() {
        // GONE here; setupMotionTransitions makes the spinner VISIBLE again.
        progressCircular.visibility = View.GONE
    }

    fun resetAnimations() {
        // Reattaches motionLayout with the false flag before restarting; used by the portrait
        // switch and by onShowRetry.
        animationHelper?.attachMotionLayout(motionLayout, false)
        animationHelper?.restart()
    }

    fun setupMotionTransitions() {
        // In each of the five constraint sets, VISIBILITY_MODE_IGNORE makes MotionLayout leave the
        // spinner's visibility to code, so the VISIBLE set below holds through every transition.
        motionLayout.getConstraintSet(R.id.start).getConstraint(progressCircular.id).propertySet.mVisibilityMode = VISIBILITY_MODE_IGNORE
        motionLayout.getConstraintSet(R.id.appear).getConstraint(progressCircular.id).propertySet.mVisibilityMode = VISIBILITY_MODE_IGNORE
        motionLayout.getConstraintSet(R.id.align).getConstraint(progressCircular.id).propertySet.mVisibilityMode = VISIBILITY_MODE_IGNORE
        motionLayout.getConstraintSet(R.id.focus).getConstraint(progressCircular.id).propertySet.mVisibilityMode = VISIBILITY_MODE_IGNORE
        motionLayout.getConstraintSet(R.id.success).getConstraint(progressCircular.id).propertySet.mVisibilityMode = VISIBILITY_MODE_IGNORE

        progressCircular.visibility = View.VISIBLE
    }

    override fun showUserConsent(userConsent: Spanned) {
        // Empty text hides the view (GONE), so startIproov logs no accept event. Non-empty text
        // logs a custom alert, makes links clickable through LinkMovementMethod, and exempts the
        // view from constraint-set visibility the same way as the spinner.
        if (userConsent.isNotEmpty()) {
            IxrerexAnalytics.add(MobileEvents.customAlert(IxrerexAnalytics.getSessionId(), "bipa", null))
            tvUserConsent.text = userConsent
            tvUserConsent.movementMethod = LinkMovementMethod.getInstance()
            motionLayout.getConstraintSet(R.id.start).getConstraint(tvUserConsent.id).propertySet.mVisibilityMode = VISIBILITY_MODE_IGNORE
            motionLayout.getConstraintSet(R.id.appear).getConstraint(tvUserConsent.id).propertySet.mVisibilityMode = VISIBILITY_MODE_IGNORE
            motionLayout.getConstraintSet(R.id.align).getConstraint(tvUserConsent.id).propertySet.mVisibilityMode = VISIBILITY_MODE_IGNORE
            motionLayout.getConstraintSet(R.id.focus).getConstraint(tvUserConsent.id).propertySet.mVisibilityMode = VISIBILITY_MODE_IGNORE
            motionLayout.getConstraintSet(R.id.success).getConstraint(tvUserConsent.id).propertySet.mVisibilityMode = VISIBILITY_MODE_IGNORE
            tvUserConsent.visibility = View.VISIBLE
        } else {
            tvUserConsent.visibility = View.GONE
        }
    }

    /**
     * Dialog button that asks the presenter to retry, shows the spinner again through
     * setupMotionTransitions, and logs RETRY with the error code as a string, or null.
     */
    inner class RetryErrorAction internal constructor(private val error: IxrerexError) :
        IxrerexErrorDialog.ErrorInterface {
        override fun getAction() {
            presenter?.retry()
            setupMotionTransitions()
            IxrerexAnalytics.add(
                MobileEvents.userAction(
                    IxrerexAnalytics.getSessionId(),
                    Screen.ERROR, UserAction.RETRY, error.errorCode?.toString()
                )
            )
        }

        /**
         * Returns a string resource id that the dialog uses as the button label.
         */
        override fun getCaption(): Int {
            return R.string.ixrerex_button_retry
        }
    }

    /**
     * Dialog button that passes the error to presenter.cancel and logs CANCEL with the error code.
     */
    inner class CancelErrorAction internal constructor(private val error: IxrerexError) :
        IxrerexErrorDialog.ErrorInterface {
        override fun getAction() {
            presenter?.cancel(error)
            IxrerexAnalytics.add(
                MobileEvents.userAction(
                    IxrerexAnalytics.getSessionId(),
                    Screen.ERROR, UserAction.CANCEL, error.errorCode?.toString()
                )
            )
        }

        override fun getCaption(): Int {
            return R.string.ixrerex_button_cancel
        }
    }

    /**
     * Called from onShowRetry with non-null strings, after the start button has been relabelled
     * and enabled.
     */
    abstract fun showRetryScreen(reason: String, message: String)
}
