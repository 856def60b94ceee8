/*
 * Runs getAllLibraries off the UI thread with the first Activity given to execute, which must not
 * be null, then hands the monster list to the listener.
 */
package com.ixritro.ddinitiative.util

import android.app.Activity
import android.os.AsyncTask
import com.ixritro.ddinitiative.data.Monster

class AsyncGetAllLibraries(private val listener: MonstersListListener) : AsyncTask<Activity, Unit, MutableList<Monster>>(){

    override fun doInBackground(vararg p0: Activity?): MutableList<Monster> =
            getAllLibraries(p0[0]!!)

    override fun onPostExecute(result: MutableList<Monster>) {
        super.onPostExecute(result)
        listener.onMonstersReady(result)
    }
}
