/*
 * Supplies the three intro pages to a ViewPager, each inflated from item_intro and filled with the
 * title and text strings at its position.
 */
package com.lorvidor.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.lorvidor.R

/** The intro pages: a title and a line of text each, from strings. */
class IntroPagerAdapter : PagerAdapter() {
    private val titles = intArrayOf(R.string.intro_title_1, R.string.intro_title_2, R.string.intro_title_3)
    private val texts = intArrayOf(R.string.intro_text_1, R.string.intro_text_2, R.string.intro_text_3)

    /**
     * The page count comes from titles alone, so texts must hold at least as many entries.
     */
    override fun getCount() = titles.size

    /**
     * instantiateItem returns the page view itself as the key, so a view matches its key by
     * identity.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = LayoutInflater.from(container.context).inflate(R.layout.item_intro, container, false)
        page.findViewById<TextView>(R.id.title).setText(titles[position])
        page.findViewById<TextView>(R.id.text).setText(texts[position])
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
}
