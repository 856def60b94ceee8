/*
 * Callback that receives a monster JSONArray once a background load finishes.
 */
package com.ixritro.ddinitiative.util

import org.json.JSONArray

interface AsyncMonstersListener {
    fun onMonstersReady(result: JSONArray)
}
