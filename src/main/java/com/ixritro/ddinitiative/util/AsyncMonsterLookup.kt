/*
 * Runs monsterListLookup in the background on the creatures and libraries given at construction,
 * using the first, non-null Activity passed to execute, then hands a new mutable copy of the
 * result to the listener.
 */
package com.ixritro.ddinitiative.util

import android.app.Activity
import android.os.AsyncTask
import com.ixritro.ddinitiative.data.Creature
import com.ixritro.ddinitiative.data.Monster

class AsyncMonsterLookup(private val creatures: MutableList<Creature>, private val monsterLibraries: MutableList<Monster>, private val listener: CreatureListListener) : AsyncTask<Activity, Unit, MutableList<Creature>>() {

    override fun doInBackground(vararg p0: Activity?): MutableList<Creature> {
        return monsterListLookup(p0[0]!!, creatures, monsterLibraries).toMutableList()
    }

    override fun onPostExecute(result: MutableList<Creature>) {
        super.onPostExecute(result)
        listener.onCreaturesReady(result)
    }
}
