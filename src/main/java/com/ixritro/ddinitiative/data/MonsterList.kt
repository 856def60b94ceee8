/*
 * Wraps an ArrayList of Monster values; equality compares that list.
 */
package com.ixritro.ddinitiative.data

import java.util.ArrayList

data class MonsterList(
    val elements: ArrayList<Monster>
)
