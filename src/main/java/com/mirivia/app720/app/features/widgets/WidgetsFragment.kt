/*
 * Builds the home screen's two tabs. onViewCreated sets a pager adapter over the child fragment
 * manager, then links the tab strip to the pager, which takes its labels from getPageTitle. The
 * titles list fixes the page count at two, and its order must match getItem.
 */
package com.mirivia.app720.app.features.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.mirivia.app720.app.features.favorites.FavoritesFragment
import com.mirivia.app720.app.features.wall.WallFragment
import com.mirivia.app720.features.fix.ViewPagerFixed
import com.mirivia.tribe_bnb.R

/** The home screen: the wall and the favourites, one tab each. */
class WidgetsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_widgets, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titles = listOf(getString(R.string.widgets_tab_wall), getString(R.string.favorite))
        val viewPager = view.findViewById<ViewPagerFixed>(R.id.viewPagerWidgets)
        // The child manager is used because the pages live inside this fragment.
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the shown tab resumed.
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = titles.size
            // Called when the pager has no fragment for a position yet. Any position other than 0
            // gives the favourites.
            override fun getItem(position: Int): Fragment = if (position == 0) WallFragment() else FavoritesFragment()
            override fun getPageTitle(position: Int) = titles[position]
        }
        view.findViewById<TabLayout>(R.id.tabLayoutWidgets).setupWithViewPager(viewPager)
    }

    companion object {
        const val TAG = "WidgetsFragment"
    }
}
