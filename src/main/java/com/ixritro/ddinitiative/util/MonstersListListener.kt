/*
 * Callback receiving the monster list once a background load finishes.
 */
package com.ixritro.ddinitiative.util

import com.ixritro.ddinitiative.data.Monster

interface MonstersListListener {
    fun onMonstersReady(result: MutableList<Monster>)
}
