/*
 * A FrameLayout whose content is inflated from the loading_progress_bar layout by
 * AndroidAnnotations, which also binds its progress bar.
 */
package ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ProgressBar
import de.draritra.gpsaugemobile.R
import org.androidannotations.annotations.EViewGroup
import org.androidannotations.annotations.ViewById

@EViewGroup(R.layout.loading_progress_bar)
open class LoadingView @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Reading this before AndroidAnnotations has bound it throws
     * UninitializedPropertyAccessException.
     */
    @ViewById(R.id.progress_bar)
    open lateinit var progressBar: ProgressBar
}
