/*
 * Plays a device search animation whose clip depends on the device type and how many devices are
 * connected. Switching clips keeps the furthest progress seen, so the animation carries on from
 * there; the view listens to its own animation and resets that progress to 0 when a run ends.
 * Inflation happens once in onFinishInflate, which create() calls for views built in code.
 */
package app.ui

import android.animation.Animator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import app.model2.DeviceType
import app.util.logNothing
import app.viewbinding.SearchingDevicesAnimationBinding
import de.draritra.gpsaugemobile.R

class SearchAnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(
    context,
    attrs
), Animator.AnimatorListener {
    companion object Factory {
        fun create(context: Context): SearchAnimationView {
            val view = SearchAnimationView(context)
            view.onFinishInflate()
            return view
        }
    }

    private var inflated = false
    private lateinit var binding: SearchingDevicesAnimationBinding
    private var progress: Float = 0f

    private fun SearchAnimationView.restartAnimation() {
        binding.animationView.progress = progress
        binding.animationView.resumeAnimation()
    }

    fun playSearchAnimation(type: DeviceType, connectedCount: Int) {
        // GPSAUGE_OBD gets the obd clips, every other type the mi6 ones; any count other than 0 or
        // 1, negatives included, picks the _2 clip.
        val resource = if (type == DeviceType.GPSAUGE_OBD) when (connectedCount) {
            0 -> R.raw.obd_suche_0
            1 -> R.raw.obd_suche_1
            else -> R.raw.obd_suche_2
        }
        else when (connectedCount) {
            0 -> R.raw.mi6_suche_0
            1 -> R.raw.mi6_suche_1
            else -> R.raw.mi6_suche_2
        }
        // remember position
        progress =
            maxOf(progress, binding.animationView.progress)

        // update animation
        binding.animationView.setAnimation(resource)


        // start again at right position
        val handler = Handler(Looper.getMainLooper())
        // The restart runs on a later main-thread pass and reads progress then, e.g. remembered
        // 0.3 and current 0.5 resume at 0.5.
        handler.post { restartAnimation() }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        logNothing()
        // Lets the next clip start from the beginning instead of the furthest point.
        progress = 0f
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onFinishInflate() {
        if (!inflated) {
            inflated = true
            val inflater = LayoutInflater.from(context)
            binding = SearchingDevicesAnimationBinding.inflate(inflater, this, true)
            // Without this, onAnimationEnd never runs and the remembered progress is never reset.
            binding.animationView.addAnimatorListener(this)
        }
        super.onFinishInflate()

    }
}
