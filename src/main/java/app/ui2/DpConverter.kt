/*
 * Converts a dp value to pixels once and then serves the cached result.
 */
package app.ui2

import android.content.Context
import android.util.TypedValue

class DpConverter(private val dp: Float)
{
    private var cachedPx : Float = 0f
    fun toPx(context: Context?) : Float
    {
        // Before any call with a non-null context, this returns 0.
        if (context == null) return cachedPx

        if (cachedPx == 0f) cachedPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp,
            context.resources.displayMetrics
        )
        return cachedPx
    }
}
