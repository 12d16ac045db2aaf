/*
 * A rounded button that applies its theme style and replaces its background with a ripple in the
 * button color, with a corner radius of half its own height.
 */
package de.draritra.gpsaugemobile.ui.views.buttons

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import app.ui2.RippleStyles
import de.draritra.gpsaugemobile.R

class GPSaugeButton : AppCompatButton
{
    // Wrapping the context in the style overlay means the style's attributes are in effect when
    // the superclass constructor reads them.
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        ContextThemeWrapper(
            context,
            R.style.GPSaugeButton
        ), attrs, defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init
    {
        // Measure once so the ripple's corner radius can be derived from the height
        if (measuredHeight <= 0)
        {
            // An unspecified spec lets the button report its natural size; for a measured height
            // of 96 px the radius becomes 48f, which gives fully round ends.
            val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            this.measure(unspecified, unspecified)
        }
        background = (RippleStyles.createRipple(
            context,
            intArrayOf(context.getColor(R.color.gpsAugeButtonColor)),
            measuredHeight / 2f
        ))
    }
}
