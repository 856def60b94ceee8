/*
 * Shows the monster library as a fast-scroll list whose data loads asynchronously. onViewCreated
 * notes whether the host intent carries the group-detail extra, prepares the detail intent, then
 * starts the JSON load. When the array arrives, initRecyclerView builds the adapter, wires up the
 * list and hides the progress bar. Taps go through monsterClickListener: a plain click adds the
 * monster for premium users, and a detail click sends the monster as JSON to the detail screen.
 * monstersAdapter stays null until loading finishes, so callers must null-check it.
 */
package com.ixritro.ddinitiative.MonstersLibrary

import android.content.Intent
import android.os.Bundle
import android.support.transition.TransitionManager
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.google.gson.Gson
import com.l4digital.fastscroll.FastScrollRecyclerView
import com.ixritro.ddinitiative.MainActivity
import com.ixritro.ddinitiative.R
import com.ixritro.ddinitiative.data.Monster
import com.ixritro.ddinitiative.listcomponents.MonstersAdapter
import com.ixritro.ddinitiative.util.AsyncLoadJsonLibrary
import com.ixritro.ddinitiative.util.AsyncMonstersListener
import com.ixritro.ddinitiative.util.Utils
import com.ixritro.ddinitiative.util.addThisMonster
import com.ixritro.ddinitiative.util.getMonsterDetailIntent
import com.ixritro.ddinitiative.util.showGetMonstersEncountersDialog

import org.json.JSONArray

class BaseMonstersPageFragment : Fragment() {

    /**
     * Null until the asynchronous load delivers its array; the hosting activity filters through it
     * with safe calls, so a search typed before then has no effect here.
     */
    var monstersAdapter: MonstersAdapter? = null
    /**
     * Stays null when getMonsterDetailIntent returns none, and onMonsterDetailClick then shows a
     * dialog instead. The same intent is reused for every detail click.
     */
    var monsterDetailIntent: Intent? = null
    /**
     * Set once when the view is created and handed to addThisMonster on every add.
     */
    internal var isFromGroupDetail: Boolean = false
    val KEY_MONSTER_JSON = "my monsters list json data" // pass the monsters data to the monster detail activity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_library, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the presence of the extra matters; its value is ignored, and the !! throws if the
        // activity has no intent.
        if (activity?.intent!!.hasExtra("Is called by group detail")) {
            isFromGroupDetail = true
        }
        monsterDetailIntent = context!!.getMonsterDetailIntent()
        // The activity is passed to the loader, and the listener callback forwards the resulting
        // array to initRecyclerView.
        AsyncLoadJsonLibrary(object : AsyncMonstersListener {
            override fun onMonstersReady(result: JSONArray) {
                initRecyclerView(result)
            }
        }).execute(activity)
    }

    private fun initRecyclerView(result: JSONArray) {
        // The user may have left before the load finished, and the view is gone.
        if (this.view == null) return
        monstersAdapter = MonstersAdapter(monsterClickListener, result)
        val rvList: FastScrollRecyclerView = (this.view!!.findViewById(R.id.rv_monsters_library))
        rvList.setBackgroundColor(ContextCompat.getColor(rvList.context, R.color.colorPrimaryDark))
        rvList.setHasFixedSize(true)
        rvList.layoutManager = linearLayoutManager
        rvList.adapter = monstersAdapter
        val libraryLayout: RelativeLayout = this.view!!.findViewById(R.id.rl_monsters_library)
        // Must run before the progress bar is hidden so that the visibility change is animated
        // rather than applied at once.
        TransitionManager.beginDelayedTransition(libraryLayout)
        val progressBar: ProgressBar = this.view!!.findViewById(R.id.monsters_library_loader)
        progressBar.visibility = View.GONE
    }

    /**
     * Created on first use, which happens in initRecyclerView once the fragment has a context.
     */
    val linearLayoutManager: LinearLayoutManager by lazy { LinearLayoutManager(context) }

    private val monsterClickListener = object : MonstersAdapter.MonsterClickListener {
        override fun onMonsterClick(clickedItemIndex: Int, monster: Monster) {
            // Only premium users can add monsters; everyone else gets the premium prompt.
            if (MainActivity.IS_PREMIUM) {
                // Looks up the list again on each click and assumes the fragment's view still
                // exists.
                val view: FastScrollRecyclerView = this@BaseMonstersPageFragment.view!!.findViewById(R.id.rv_monsters_library)
                view.addThisMonster(monster, isFromGroupDetail)
            } else {
                Utils.showGoToPremium(activity)
            }
        }

        override fun onMonsterDetailClick(clickedItemIndex: Int, monster: Monster) {

            if (monsterDetailIntent != null) {
                // Any value from an earlier click is overwritten, because the intent object is
                // shared.
                monsterDetailIntent?.putExtra(KEY_MONSTER_JSON, Gson().toJson(monster))
                startActivity(monsterDetailIntent)
            } else {
                context?.let { showGetMonstersEncountersDialog(it) }
            }
        }
    }

}
