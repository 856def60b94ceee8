/*
 * Callback receiving the creature list produced by a background lookup.
 */
package com.ixritro.ddinitiative.util

import com.ixritro.ddinitiative.data.Creature

interface CreatureListListener {
    fun onCreaturesReady(result: MutableList<Creature>)
}
