/*
 * Runs loadBaseLibraries in the background with the first, non-null Activity; a null result
 * reaches the listener as an empty JSONArray, so listeners never receive null.
 */
package com.ixritro.ddinitiative.util

import android.app.Activity
import android.os.AsyncTask
import org.json.JSONArray

class AsyncLoadJsonLibrary(private val listener: AsyncMonstersListener) : AsyncTask<Activity, Unit, JSONArray>() {

    override fun doInBackground(vararg p0: Activity?): JSONArray? = loadBaseLibraries(p0[0]!!)

    override fun onPostExecute(result: JSONArray?) {
        super.onPostExecute(result)
        listener.onMonstersReady(result ?: JSONArray())
    }

}
