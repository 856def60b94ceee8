/*
 * Hosts the monster library as tabbed pages and runs search across them. onCreate attaches the
 * lazily built pager adapter and links the tabs to the pager. The options menu adds a search view
 * that sends every query change or submit to both the base page's and the my-monsters page's
 * adapter filters. onResume notifies the my-monsters page through its resume listener, and the
 * home button closes the activity.
 */
package com.ixritro.ddinitiative.MonstersLibrary

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem

import com.ixritro.ddinitiative.R
import com.ixritro.encountergenerator.MonstersLibrary.MonsterLibraryPagerAdapter

import kotlinx.android.synthetic.main.activity_library_tabs.*


class MonstersLibrary : AppCompatActivity() {

    // Assigned only in onCreateOptionsMenu, so reading it before the menu exists throws.
    lateinit var searchView: SearchView

    // A single adapter instance per activity, first created in onCreate; search and resume reach
    // its pages through it.
    val monsterLibraryPagerAdapter by lazy { MonsterLibraryPagerAdapter(supportFragmentManager) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library_tabs)
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        library_pager.adapter = monsterLibraryPagerAdapter
        // Runs after the adapter is set so the tabs can be built from the pager's pages.
        library_tablayout.setupWithViewPager(library_pager)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_monsterlibrary, menu)
        val searchManager: SearchManager? = getSystemService(Context.SEARCH_SERVICE) as SearchManager?
        val searchMenuItem = menu.findItem(R.id.action_search)
        searchView = searchMenuItem.actionView as SearchView

        searchView.setSearchableInfo(searchManager!!.getSearchableInfo(componentName))
        // Lets the expanded search field use the full toolbar width instead of the default cap.
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The safe calls skip a page whose list has not loaded yet, so the query is not
                // applied to that page.
                monsterLibraryPagerAdapter.basepage.monstersAdapter?.filter?.filter(query)
                monsterLibraryPagerAdapter.myMonsters.monstersAdapter?.filter?.filter(query)
                // Returning false leaves the SearchView free to perform its default action.
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                monsterLibraryPagerAdapter.basepage.monstersAdapter?.filter?.filter(query)
                monsterLibraryPagerAdapter.myMonsters.monstersAdapter?.filter?.filter(query)
                return false
            }
        })
        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, and relies on the adapter's myMonsters page
        // existing once the adapter is created.
        monsterLibraryPagerAdapter.myMonsters.resumeListener.onListenerResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up button simply finishes this activity rather than navigating to a declared
            // parent.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
