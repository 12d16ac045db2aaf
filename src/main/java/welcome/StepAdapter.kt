/*
 * Each page is a blank View that also serves as its own key: instantiateItem adds and returns it,
 * and destroyItem removes it again.
 */
package welcome

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * One empty page per onboarding step. The pager only carries the step indicator: the steps
 * themselves are fragments shown by WelcomeActivity, which moves the pager to the current step.
 */
class StepAdapter(private val stepCount: Int) : PagerAdapter()
{
    override fun getCount() = stepCount

    /**
     * An identity comparison works because the key that instantiateItem returns is the page
     * itself.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any
    {
        val page = View(container.context)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any)
    {
        container.removeView(obj as View)
    }
}
