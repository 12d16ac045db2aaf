/*
 * A FrameLayout that fills itself with the SearchingDevicesNotFound layout and exposes the result
 * as binding. Whether the view comes from XML or from create, onFinishInflate is the one place
 * that inflates the children, so binding can't be read before that call has run.
 */
package app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import app.viewbinding.SearchingDevicesNotFoundBinding

class SearchingDevicesNotFoundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    companion object Factory {
        /**
         * Views built in code get no inflate callback, so onFinishInflate is called here to create
         * the binding.
         */
        fun create(context: Context): SearchingDevicesNotFoundView {
            val view = SearchingDevicesNotFoundView(context)
            view.onFinishInflate()
            return view
        }
    }

    private var inflated = false
    /**
     * Assigned only inside onFinishInflate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: SearchingDevicesNotFoundBinding

    override fun onFinishInflate() {
        // Guards against inflating twice when both create and the framework call onFinishInflate.
        if (!inflated) {
            inflated = true
            val inflater = LayoutInflater.from(context)
            // Passing true adds the inflated children under this frame instead of returning a
            // detached tree.
            binding = SearchingDevicesNotFoundBinding.inflate(inflater, this, true)
        }
        super.onFinishInflate()
    }
}
