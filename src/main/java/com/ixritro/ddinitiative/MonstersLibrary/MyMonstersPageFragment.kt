/*
 * Loads the user's custom monsters in the background and shows them as a sorted list, toggling a
 * loader and an empty-library message around the load. Once the view is created, the fragment asks
 * for storage permission and calls populate, which shows the loader, wires the create button and
 * hands off to setupCustomLibrary. That step either starts the async load, whose callback passes
 * the result to setupInterface, or shows a not-installed warning when no detail intent is
 * available. A granted permission reruns setupCustomLibrary, and resumeListener reruns populate.
 * Tapping a monster adds it only for premium users, while tapping its detail serializes it with
 * Gson into the shared detail intent.
 */
package com.ixritro.ddinitiative.MonstersLibrary

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.transition.TransitionManager
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.google.gson.Gson
import com.ixritro.ddinitiative.MainActivity
import com.ixritro.ddinitiative.R
import com.ixritro.ddinitiative.data.Monster
import com.ixritro.ddinitiative.listcomponents.MonstersAdapter
import com.ixritro.ddinitiative.util.AsyncGetMyMonsters
import com.ixritro.ddinitiative.util.AsyncMonstersListener
import com.ixritro.ddinitiative.util.REQUEST_WRITE_STORAGE
import com.ixritro.ddinitiative.util.ResumeListener
import com.ixritro.ddinitiative.util.Utils
import com.ixritro.ddinitiative.util.addThisMonster
import com.ixritro.ddinitiative.util.getMonsterDetailIntent
import com.ixritro.ddinitiative.util.requestWritePermissionFragment
import com.ixritro.ddinitiative.util.showGetMonstersEncountersDialog
import com.ixritro.ddinitiative.util.sortMonstersJsonArray
import com.ixritro.ddinitiative.util.startNewMonsterCreation

import kotlinx.android.synthetic.main.fragment_library_withempty.*

import org.json.JSONArray

/**
 * Shows the user's custom monster library. Monsters can be added to the encounter list.
 */

class MyMonstersPageFragment : Fragment(), MonstersAdapter.MonsterClickListener {

    /**
     * Built once on first access, so the context must be attached by then or the !! throws. It may
     * be null, which onMonsterDetailClick checks.
     */
    val monsterDetailIntent by lazy {
        context!!.getMonsterDetailIntent()
    }

    /**
     * Read once from the host activity's intent and fixed for the fragment's lifetime; throws if
     * there is no activity or intent at first access.
     */
    val isFromGroupDetail by lazy {
        with(activity?.intent) {
            this!!.hasExtra("Is called by group detail")
        }
    }

    /**
     * Stays null until the first load completes, and each completed load replaces it with a new
     * adapter.
     */
    var monstersAdapter: MonstersAdapter? = null

    val linearLayoutManager by lazy { LinearLayoutManager(context) }

    /**
     * When invoked, reloads the whole list through populate, including the loader and the
     * create-button wiring.
     */
    val resumeListener: ResumeListener = object : ResumeListener {
        override fun onListenerResume() {
            populate()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_library_withempty, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the permission is granted, onRequestPermissionsResult calls setupCustomLibrary again,
        // so the list can load twice.
        requestWritePermissionFragment()
        populate()
    }

    fun populate() {
        // Guards calls made while the fragment is detached, such as through resumeListener,
        // because the steps below need a context.
        if (context == null) { return }

        monsters_library_loader.visibility = View.VISIBLE
        btn_library_create.setOnClickListener { startNewMonsterCreation(context) }

        setupCustomLibrary()
    }


    private fun setupCustomLibrary() {
        // A null detail intent is treated as the monsters data being unavailable, which leads to
        // the warning branch.
        if (context!!.getMonsterDetailIntent() != null) {
            AsyncGetMyMonsters(object : AsyncMonstersListener {
                override fun onMonstersReady(result: JSONArray) {
                    // The callback runs after loading finishes, when the user may have left and
                    // the view is gone. The transition animates the loader and empty-message
                    // visibility changes that follow.
                    if (view == null) { return }
                    TransitionManager.beginDelayedTransition(rl_monsters_library)
                    monsters_library_loader.visibility = View.GONE
                    // For example, an empty array has length 0, so the message becomes visible
                    // above an empty list.
                    empty_library_message.visibility = if (result.length() > 0) View.GONE else View.VISIBLE
                    setupInterface(result)
                }
            }).execute(context)
        } else {
            monsters_library_loader.visibility = View.GONE
            with(empty_library_message) {
                text = getString(R.string.warning_monsters_not_installed)
                setOnClickListener { showGetMonstersEncountersDialog(context) }
            }
        }
    }

    /**
     * Called when monster list JSONArray has been loaded
     */
    private fun setupInterface(result: JSONArray) {
        // The array is sorted before it reaches the adapter, so list order comes from
        // sortMonstersJsonArray and not from load order.
        monstersAdapter = MonstersAdapter(this, sortMonstersJsonArray(result))
        with(rv_monsters_library) {
            setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorPrimaryDark))
            setHasFixedSize(true)
            layoutManager = linearLayoutManager
            adapter = monstersAdapter
        }
    }


    /**
     * listener from adapter for when view in monster list is clicked
     */
    override fun onMonsterClick(clickedItemIndex: Int, monster: Monster) {
        if (MainActivity.IS_PREMIUM) {
            // The flag tells addThisMonster whether the host activity was opened from a group
            // detail.
            rv_monsters_library.addThisMonster(monster, isFromGroupDetail = isFromGroupDetail)
        } else {
            Utils.showGoToPremium(activity)
        }
    }


    override fun onMonsterDetailClick(clickedItemIndex: Int, monster: Monster?) {
        if (monsterDetailIntent != null){
            // The same lazily built intent is reused, so each click overwrites this extra before
            // starting the activity.
            monsterDetailIntent!!.putExtra("my monsters list json data", Gson().toJson(monster))
            startActivity(monsterDetailIntent)
        }
    }

    // Result of the storage permission request
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_WRITE_STORAGE -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setupCustomLibrary()
                } else {
                    Toast.makeText(context, R.string.error_noread_permission, Toast.LENGTH_LONG).show()
                }
                // Other request codes get only the super call.
                return
            }
        }
    }

}
