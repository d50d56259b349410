/*
 * Builds a centred vertical overlay of an oval image, a thin separator, a title and an
 * instruction, all held in layout; the setters later recolour or retitle those children. The
 * FaceLandscape view itself gets no children, so layout is what must be put on screen.
 */
package com.ixrerex.sdk.face

import android.content.Context
import android.text.Spanned
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrerex.iproov.R

/**
 * The "hold your phone upright" overlay, in `layout`.
 */
class FaceLandscape(context: Context?) : View(context) {

    private val image = ImageView(context).apply { setImageResource(R.drawable.ic_oval) }
    private val separator = View(context)
    private val title = TextView(context)
    private val instruction = TextView(context)

    val layout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(image)
        // Full width and 2 pixels high, since layout-params sizes are in pixels; it stays
        // invisible until setSeperatorColor gives it a background.
        addView(separator, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2))
        addView(title)
        addView(instruction)
    }

    /**
     * Tints the oval drawable, replacing any earlier colour filter.
     */
    fun setImageColor(color: Int) = image.setColorFilter(color)

    fun setSeperatorColor(color: Int) = separator.setBackgroundColor(color)

    fun setTitle(text: Spanned, color: Int) {
        title.text = text
        title.setTextColor(color)
    }

    fun setInstruction(text: String, color: Int) {
        instruction.text = text
        instruction.setTextColor(color)
    }
}
