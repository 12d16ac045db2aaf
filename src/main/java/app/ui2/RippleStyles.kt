/*
 * Builds ripple drawables over a rounded top-to-bottom gradient; createRipple normalizes the
 * colors, then combines a one-state list with a fixed ripple tint.
 */
package app.ui2

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable

class RippleStyles
{
    companion object
    {
        private fun createColorStateList() : ColorStateList
        {
            // One empty state set matches every state, so this color always applies.
            return ColorStateList(
                // states
                arrayOf(intArrayOf()),

                // color
                intArrayOf(0x42777777)
            )
        }

        private fun createGradient(colorsList: IntArray, radius: Float) : GradientDrawable
        {
            return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsList).apply {
                @Suppress("DEPRECATION")
                shape = GradientDrawable.RECTANGLE
                @Suppress("DEPRECATION")
                gradientType = GradientDrawable.LINEAR_GRADIENT
                cornerRadius = radius
            }
        }

        private fun createStateList(context: Context, colorsList: IntArray, radius: Float) : StateListDrawable
        {
            return StateListDrawable().apply {
                // With an empty state set, the gradient shows in every state.
                addState(intArrayOf(), createGradient(colorsList, radius))
            }
        }

        fun createRipple(context: Context, colorsList: IntArray, radius: Float) : RippleDrawable
        {
            // One color is doubled so the gradient has two equal stops and draws solid.
            val colors = if (colorsList.size == 1) intArrayOf(colorsList[0], colorsList[0]) else colorsList
            // With a null mask, the ripple is bounded by the content layer's shape.
            return RippleDrawable(createColorStateList(), createStateList(context, colors, radius), null)
        }
    }
}
