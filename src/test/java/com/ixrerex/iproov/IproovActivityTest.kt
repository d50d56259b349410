/*
 * Runs IproovActivity under Robolectric with FaceScan, whose outcome each test sets to pick how
 * the next scan ends. The tests check the screen's colours, consent, buttons, spinner, retry text,
 * error dialog and rotation overlay, plus the analytics events and the activity's result. Scan
 * callbacks are posted to the main looper, so checks of how a scan ended come after idle or tap.
 */
package com.ixrerex.iproov

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.*
import android.graphics.drawable.*
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import com.ixrerex.analytics.IxrerexAnalytics
import facescan.FaceScan
import facescan.FaceScan.Outcome
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class IproovActivityTest {
    private lateinit var activity: IproovActivity
    private val start get() = text(R.id.btn_start)
    private val motion get() = start.parent as MotionLayout
    /**
     * The visibility of the MotionLayout's parent's second child, which these tests treat as the
     * rotation overlay.
     */
    private val overlay get() = (motion.parent as ViewGroup).getChildAt(1).visibility
    /**
     * Each event as screen, name and metaInfo, so a consent tap reads HELP CONSENT
     * {errorCode=null}.
     */
    private val events get() = IxrerexAnalytics.events.map { "${it.screen} ${it.name} ${it.metaInfo}" }
    private val spinner get() = activity.findViewById<View>(R.id.progress_circular).isShown
    /**
     * The most recent dialog Robolectric has seen, returned even after it is dismissed.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    @Before
    fun reset() {
        // IxrerexAnalytics and FaceScan are process-wide objects, so without this one test's
        // events and outcome would leak into the next.
        IxrerexAnalytics.events.clear()
        FaceScan.outcome = Outcome.Passed
    }

    private fun open(token: String = "token", consent: String? = null, style: Int = 0) = Robolectric.buildActivity(
        IproovActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), IproovActivity::class.java)
            .putExtra(IproovActivity.EXTRA_TOKEN, token).putExtra(IproovActivity.EXTRA_USER_CONSENT, consent)
    ).create().also {
        activity = it.get()
        // Applied between create and start, while the fragment added in onCreate is still pending,
        // so the screen is built with the test style.
        if (style != 0) activity.theme.applyStyle(style, true)
    }.start().resume().visible()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tap(button: View = start) {
        button.performClick()
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id)

    private fun colours() = listOf(
        (motion.background as ColorDrawable).color, text(R.id.tv_description).currentTextColor,
        (activity.findViewById<ImageView>(R.id.iv_face_oval).drawable as GradientDrawable).color!!.defaultColor
    )

    @Test
    fun opensInTheCustomizationColoursAndPlaysTheHelp() {
        open()
        assertEquals("Face scan", activity.supportActionBar!!.title)
        assertEquals(listOf(Color.BLACK, Color.WHITE, 0xFF607D8B.toInt()), colours())
        assertEquals(View.INVISIBLE, overlay)
        assertTrue(start.isEnabled)
        // Draws a few frames with short pauses so that the posted help animation gets past
        // progress 0.
        repeat(3) { Thread.sleep(20); motion.draw(Canvas(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888))) }
        assertTrue(motion.progress > 0f)

        open(style = R.style.Test_Customization)
        assertEquals(listOf(Color.WHITE, 0xFF000080.toInt(), Color.RED), colours())
    }

    @Test
    fun consentIsShownOnlyWhenGiven() {
        open(consent = "I agree to the <a href=\"https://example.org\">terms</a>")
        val consent = text(R.id.tv_consent)
        assertEquals("I agree to the terms", consent.text.toString())
        assertTrue(consent.isShown && consent.movementMethod is LinkMovementMethod)
        consent.performClick()
        assertEquals(listOf("null bipa null", "HELP CONSENT {errorCode=null}"), events)

        open()
        assertEquals(View.GONE, text(R.id.tv_consent).visibility)
        // Events are not cleared between opens, so a count of still 2 means the open without
        // consent recorded nothing.
        assertEquals(2, events.size)
    }

    @Test
    fun startScansAndAPassEndsTheStep() {
        open(consent = "I agree")
        // Clicked without idling, so the scan callbacks are still queued and the in-progress state
        // can be checked.
        start.performClick()
        assertFalse(start.isEnabled)
        assertTrue(spinner)
        assertEquals("HELP ACCEPT {errorCode=null}", events.last())
        idle()
        assertFalse(spinner)
        assertTrue(activity.isFinishing)
        assertEquals(RESULT_OK, shadowOf(activity).resultCode)

        open()
        tap()
        // Still 2: the screen opened without consent added no event, either by opening or by
        // scanning.
        assertEquals(2, events.size)
    }

    @Test
    fun aFailedOrCancelledScanOffersRetry() {
        open()
        // Each later tap launches a new scan, which ends in the outcome set just before it.
        FaceScan.outcome = Outcome.Failed("FACE_NOT_FOUND", "No face was found")
        tap()
        assertTrue(start.isEnabled)
        assertEquals("Retry", start.text)
        assertEquals("No face was found", text(R.id.tv_description).text)

        FaceScan.outcome = Outcome.Cancelled
        tap()
        assertEquals("User cancelled", text(R.id.tv_description).text)

        FaceScan.outcome = Outcome.Passed
        tap()
        assertEquals(RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun aScanErrorShowsTheDialog() {
        // An empty token makes FaceScan report onError with code 401, which the presenter passes
        // on to the view as an IxrerexError.
        open(token = "")
        tap()
        tap(dialog.getButton(BUTTON_POSITIVE))
        assertEquals("ERROR RETRY {errorCode=401}", events.last())
        assertTrue(dialog.isShowing)
        tap(dialog.getButton(BUTTON_NEGATIVE))
        assertEquals("ERROR CANCEL {errorCode=401}", events.last())
        assertEquals(RESULT_CANCELED, shadowOf(activity).resultCode)
        // 0 is the default for a missing extra, so only a returned code can give 401.
        assertEquals(401, shadowOf(activity).resultIntent.getIntExtra(IproovActivity.EXTRA_ERROR_CODE, 0))

        val controller = open(token = "")
        tap()
        // Tearing down the activity while the dialog is open must dismiss it.
        controller.pause().stop().destroy()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun landscapeShowsTheOverlayOnPhonesOnly() {
        val phone = open()
        RuntimeEnvironment.setQualifiers("+land")
        phone.configurationChange()
        assertEquals(View.VISIBLE, overlay)
        assertEquals("HELP HELP {additionalData=DeviceRotation}", events.last())
        RuntimeEnvironment.setQualifiers("+port")
        phone.configurationChange()
        assertEquals(View.INVISIBLE, overlay)
        assertTrue(start.isEnabled)

        // A scan ending in a rotation shows the overlay even though the device is in portrait.
        FaceScan.outcome = Outcome.Rotated
        tap()
        assertEquals(View.VISIBLE, overlay)

        // sw600dp makes the next activity a tablet for isTablet, and on a tablet the overlay stays
        // hidden in landscape.
        RuntimeEnvironment.setQualifiers("sw600dp")
        val tablet = open()
        RuntimeEnvironment.setQualifiers("+land")
        tablet.configurationChange()
        assertEquals(View.INVISIBLE, overlay)
    }
}
