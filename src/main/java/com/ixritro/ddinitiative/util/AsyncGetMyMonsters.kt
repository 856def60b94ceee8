/*
 * Runs getMyMonsters in the background for the first, non-null Context passed to execute, then
 * gives the JSONArray to the listener.
 */
package com.ixritro.ddinitiative.util

import android.content.Context
import android.os.AsyncTask
import org.json.JSONArray

class AsyncGetMyMonsters(private val listener: AsyncMonstersListener) : AsyncTask<Context, Unit, JSONArray>(){
    override fun doInBackground(vararg p0: Context?): JSONArray = getMyMonsters(p0[0]!!)

    override fun onPostExecute(result: JSONArray) {
        super.onPostExecute(result)
        listener.onMonstersReady(result)
    }
}
