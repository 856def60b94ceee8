/*
 * Supplies a two-page pager where position 0 shows the basic monster list and position 1 the
 * custom list, each with a matching tab title.
 */
package com.ixritro.encountergenerator.MonstersLibrary

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import com.ixritro.ddinitiative.MonstersLibrary.BaseMonstersPageFragment
import com.ixritro.ddinitiative.MonstersLibrary.MyMonstersPageFragment

class MonsterLibraryPagerAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm) {
    /**
     * Both page fragments are created once with the adapter, so getItem returns these same
     * instances instead of building new ones.
     */
    val basepage = BaseMonstersPageFragment()
    val myMonsters = MyMonstersPageFragment()

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> basepage
            1 -> myMonsters
            else -> BaseMonstersPageFragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> "Basic Monsters"
            1 -> "Custom Monsters"
            else -> "Basic Monsters"
        }
    }

    /**
     * Only positions 0 and 1 are used, so the else branches in getItem and getPageTitle fall back
     * to the basic-monster page.
     */
    override fun getCount(): Int {
        return 2
    }
}
