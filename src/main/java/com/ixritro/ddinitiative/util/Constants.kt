/*
 * Shared constants: storage file and folder names, a request code, and the package name, activity
 * class names and store link used to reach the separate encounter generator app through intents.
 */
package com.ixritro.ddinitiative.util

import android.net.Uri

const val REQUEST_WRITE_STORAGE = 122
const val MY_MONSTERS_FILENAME = "myMonsters.json"
const val COMPENDIUM_FILENAME = "monstersCompendium.json"
const val INTERNAL_FOLDER_NAME = "library"
const val FOLDER_NAME = "BlackRed"

// encounter generator intent pieces
const val RANDOM_ENCOUNTER = "Generated encounter data"
const val PKG_ENCGEN = "com.ixritro.encountergenerator"
const val PKG_ENCGEN_GENERATOR = "$PKG_ENCGEN.MainActivity"
const val PKG_ENCGEN_NEWMONSTER = "$PKG_ENCGEN.newMonster.NewMonster"
const val PKG_ENCGEN_MONSTERSHEET = "$PKG_ENCGEN.MonsterSheet"
val STORE_URI_ENC_GENERATOR: Uri = Uri.parse("market://details?id=$PKG_ENCGEN")!!
