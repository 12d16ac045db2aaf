package de.draritra.gpsaugemobile.ui.nat

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import app.util.logDebug
import kotlin.math.roundToInt

/**
 * A SurfaceView whose measured size follows the aspect ratio set by calling [setAspectRatio].
 */
class AutoFitSurfaceView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    SurfaceView(context, attrs, defStyle) {

    /**
     * Zero means no ratio has been set; onMeasure then keeps the measured spec sizes unchanged.
     */
    private var aspectRatio = 0f

    /**
     * Sets the aspect ratio for this view and the fixed size of its surface.
     *
     * @param width  Horizontal size
     * @param height Vertical size
     */
    fun setAspectRatio(width: Int, height: Int) {
        // Both sides must be positive, so the ratio below is never zero, infinite or NaN.
        require(!(width <= 0 || height <= 0)) { "Size cannot be negative" }
        aspectRatio = width.toFloat() / height
        holder.setFixedSize(width, height)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        if (aspectRatio != 0f) {
            // Invert the ratio unless the view is wider than tall
            val ratio = if (width <= height) {
                1f / aspectRatio
            } else {
                aspectRatio
            }

            // The short side is grown, never shrunk. Example: setAspectRatio(640, 480) in a
            // 1080x1920 view gives a ratio of 0.75, and 1080 < 1440, so the view measures
            // 1440x1920.
            if (width < height * ratio) {
                width = (height * ratio).roundToInt()
            } else {
                height = (width / ratio).roundToInt()
            }
            logDebug("Measured dimensions set: " + width + " x " + height)
        }
        setMeasuredDimension(width, height)
    }

    companion object {

        private val TAG = AutoFitSurfaceView::class.java.simpleName
    }
}
