/*
 * Shared helpers for the initiative tracker. They launch activities of a companion app by explicit
 * component, falling back to a dialog that links to its store page when that app is missing. They
 * load monster JSON from a compendium or user file in a folder on external storage, or else from a
 * bundled raw resource, then turn it into Monster lists with Gson, merge, sort and match them to
 * creatures by cleaned name. Monsters and creatures are inserted as rows into either the battle
 * table or the saved group table, with initiative rolled on insert. Ability-score helpers convert
 * between scores and modifiers for those rows and for display.
 */
@file:JvmName("UtilsKt")

package com.ixritro.ddinitiative.util

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.support.annotation.RawRes
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.kobakei.ratethisapp.RateThisApp
import com.ixritro.ddinitiative.GroupDetail
import com.ixritro.ddinitiative.MainActivity
import com.ixritro.ddinitiative.R
import com.ixritro.ddinitiative.SavedLibrary
import com.ixritro.ddinitiative.data.Creature
import com.ixritro.ddinitiative.data.Monster
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONException

fun isCallable(intent: Intent, context: Context): Boolean {
    // True when at least one activity resolves for the intent under MATCH_DEFAULT_ONLY, so
    // startActivity can be called without a resolution failure.
    return context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size > 0
}

fun Context.getMonsterDetailIntent(): Intent? {
    val intent = Intent()
    // An explicit component in another package; the intent is returned only when that activity is
    // installed, so a null result means the companion app is absent.
    intent.component = ComponentName("com.ixritro.encountergenerator", "com.ixritro.encountergenerator.MonsterSheet")
    if (!isCallable(intent, this)) return null

    return intent
}

fun getEncounterGeneratorIntent(context: Context): Intent? {
    val intent = Intent()
    intent.component = ComponentName("com.ixritro.encountergenerator", "com.ixritro.encountergenerator.MainActivity")
    if (!isCallable(intent, context)) return null

    return intent
}

fun getMonsterCreationIntent(context: Context): Intent? {
    val intent = Intent()
    intent.component = ComponentName("com.ixritro.encountergenerator", "com.ixritro.encountergenerator.newMonster.NewMonster")
    if (!isCallable(intent, context)) return null

    return intent
}

fun startNewMonsterCreation(context: Context?) {
    // Starts creation with an empty Monster that carries a fresh id from generateMonsterId.
    startMonsterCreation(context,Monster(generateMonsterId()))
}

/**
 * Does nothing for a null context; otherwise it either launches the companion app or shows the
 * dialog offering its store page.
 */
fun startMonsterCreation(context: Context?,monster: Monster) {
    if (context != null) {
        val monsterCreationIntent = getMonsterCreationIntent(context)
        if (monsterCreationIntent != null) {
            // The whole monster goes as Gson JSON under this extra key, so the receiving activity
            // must read the same key.
            monsterCreationIntent.putExtra("my monsters list json data", Gson().toJson(monster))
            context.startActivity(monsterCreationIntent)
        } else {
            showGetMonstersEncountersDialog(context)
        }
    }
}

fun startEncounterGenerator(context: Context?) {
    if (context != null) {
        val encounterGeneratorIntent = getEncounterGeneratorIntent(context)
        if (encounterGeneratorIntent != null) {
            context.startActivity(encounterGeneratorIntent)
        } else {
            showGetMonstersEncountersDialog(context)
        }
    }
}

fun showGetMonstersEncountersDialog(context: Context) {
    // The positive button opens the STORE_URI_ENC_GENERATOR constant with ACTION_VIEW; the neutral
    // button only dismisses.
    AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.title_get_component))
            .setMessage(context.getString(R.string.message_get_monsters_encounters))
            .setPositiveButton(context.getString(R.string.to_store_page)) { _, _ ->
                context.startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                STORE_URI_ENC_GENERATOR
                        )
                )
            }
            .setNeutralButton(context.getString(R.string.action_nope), null)
            .show()
}

fun generateMonsterId(): String {
    val cal = Calendar.getInstance()
    // Milliseconds since the epoch followed by three digits of a roll, so two ids can only match
    // when they are made in the same millisecond with the same roll.
    return (cal.timeInMillis * 1000 + Utils.roll(999)).toString()
}


fun Fragment.requestWritePermissionFragment(): Boolean {
    // The fragment must be attached, otherwise context!! throws. As with requestWritePermission,
    // the result is the state before the request, not its answer.
    val hasWritePermissions =hasWritePermission(context!!)
    if (!hasWritePermissions) {
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_WRITE_STORAGE)
    }
    return hasWritePermissions
}

/**
 * Returns the current state, not the outcome of the request, which arrives later in the permission
 * result callback under request code REQUEST_WRITE_STORAGE.
 */
fun requestWritePermission(activity: Activity): Boolean {
    val hasWritePermissions = hasWritePermission(activity)
    if (!hasWritePermissions) {
            ActivityCompat.requestPermissions(activity,arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_WRITE_STORAGE)
    }
    return hasWritePermissions
}

/**
 * Only checks the permission and never asks for it.
 */
fun hasWritePermission(context: Context): Boolean {
    val hasWritePermissions = ContextCompat.checkSelfPermission(context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    return hasWritePermissions
}

fun loadBaseLibraries(activity: Activity): JSONArray? {

    // Because of short-circuiting, permission is only requested when the compendium file exists.
    // When it is not yet granted, the request is shown and this call falls back to the bundled
    // library.
    if (fileCompendiumExist() && requestWritePermission(activity)) {
            val loadedMonsters = loadCompendium(activity)
            // A blank compendium yields an empty array instead of a JSONException.
            return if (loadedMonsters.isNotBlank()) {
                JSONArray(loadedMonsters)
            } else {
                JSONArray()
            }
    } else
        return loadJSONLibrary(activity)
}

fun fileCompendiumExist(): Boolean {
    val file =  File(getExternalDirectory(), "monstersCompendium.json")
    return file.exists()
}

fun loadCompendium(context: Context): String {
        return loadMonstersFile(context, "monstersCompendium.json")
}

/**
 * Reads a file by name from the external folder; any null from readTextFromFile becomes an empty
 * string.
 */
fun loadMonstersFile(context: Context, filename: String): String {

    val filePath = Uri.fromFile(File(getExternalDirectory(), filename))
    return readTextFromFile(filePath, context) ?: ""
}

@JvmOverloads
fun loadJSONLibrary(context: Context?, @RawRes resource: Int = R.raw.ogl_creatures): JSONArray? {
    // Returns null for a null context, an unreadable resource or text that is not a JSON array.
    // The default resource is the bundled creature list.
    return if (context == null) null else try {
        val inputStream = context.resources.openRawResource(resource)
        // The buffer is sized from available() and filled by a single read before decoding as
        // UTF-8.
        val size = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()

        val json = String(buffer, Charset.forName("UTF-8"))
        JSONArray(json)
    } catch (ex: IOException) {
        ex.printStackTrace()
        null
    } catch (ex: JSONException) {
        ex.printStackTrace()
        null
    }
}

/**
 * Folder under the external storage root that holds both the compendium and myMonsters.json.
 */
private fun getExternalDirectory() = File(Environment.getExternalStorageDirectory(), "BlackRed")

fun getMyMonsters(context: Context): JSONArray {
    val filePath = Uri.fromFile(File(getExternalDirectory(), "myMonsters.json"))
    val finalMonsters = readTextFromFile(filePath, context)
    val monsters =
    if (finalMonsters.isNullOrBlank()) {
        JSONArray()
    } else JSONArray(finalMonsters)
    return monsters
}

/**
 * Base library first, then the user's own monsters, merged and sorted by Name. Duplicated names
 * both stay in the list.
 */
fun getAllLibraries(context:Activity): MutableList<Monster> {
    val allLibraries = mutableListOf<Monster>()
    allLibraries.addAll(monstersJsonToList(loadBaseLibraries(context)))
    allLibraries.addAll(monstersJsonToList(getMyMonsters(context)))
    if (allLibraries.size > 1) allLibraries.sortBy { it.Name }
    return allLibraries
}

fun monsterLookup(context:Activity,creature: Creature, monsterList: MutableList<Monster>): Monster? {
    // An empty list is treated as not loaded yet and is filled in place, so the caller's list
    // works as a cache across calls.
    if (monsterList.isEmpty()) monsterList.addAll(getAllLibraries(context))
    for (m in monsterList) {
        // The creature name is cleaned before comparing with the exact Name, and the first match
        // wins.
        if (TextUtils.equals(Utils.cleanName(creature.name),m.Name)) return m
    }
    return null
}

fun monsterListLookup(context:Activity,creatures:List<Creature>,monsterList: MutableList<Monster>): List<Creature> {
    for (c in creatures) {
        // Only faction "1" creatures without a monster are looked up. The list is changed in place
        // and the same list is returned.
        if (c.faction == "1" && c.monster == null) c.monster = monsterLookup(context,c,monsterList)
    }
    return creatures
}

fun readTextFromFile(path: Uri?, context: Context?): String? {
    // Returns null only for a null path or context. A missing file makes openInputStream throw
    // FileNotFoundException, an IOException, so the result is then an empty string.
    if (path == null || context == null) return null
    var bufferedReader: BufferedReader? = null
    val stringBuilder = StringBuilder()
    try {
        bufferedReader = BufferedReader(InputStreamReader(
                context.contentResolver.openInputStream(path)!!))
        var line: String?
        do {
            line = bufferedReader.readLine()
            // Lines are appended without line breaks, which is harmless for JSON but joins the
            // lines of plain text.
            if (line != null) stringBuilder.append(line)
        } while (line != null)
    } catch (e: IOException) {
        e.printStackTrace()
    } finally {
        try {
            bufferedReader?.close()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }
    return stringBuilder.toString()
}


fun monstersJsonToList(monsters: JSONArray?): ArrayList<Monster> {
    return if (monsters == null) {
        ArrayList()
    } else {
        // The TypeToken keeps the generic element type so Gson builds Monster objects rather than
        // maps.
        val listType = object : TypeToken<List<Monster>>() {}.type
        Gson().fromJson<ArrayList<Monster>>(monsters.toString(), listType)
    }
}

fun addMonsters(view: View, monsters: JSONArray) {
    val monsterList = monstersJsonToList(monsters)
    for (c in monsterList) {
        // Bulk adds go to the battle table with no snackbar, so name generation is also skipped
        // for each monster.
        view.addThisMonster(c, false, false)
    }
}

fun View.addThisMonster(monster: Monster, isFromGroupDetail: Boolean, showSnack: Boolean = true) {
    val monsterContext = context
    // A random name is only used when the snackbar is shown and the preference is on. An example
    // result is a generated name followed by " (Goblin)".
    val generateName = if (showSnack) PreferenceManager.getDefaultSharedPreferences(monsterContext).getBoolean(monsterContext.getString(R.string.pref_key_monster_name), false) else false
    val sqlDB: SQLiteDatabase
    val dbTable: String
    if (isFromGroupDetail) {
        //  Add to the current group
        val savedDB = SavedLibrary.savedGroupsDbHelper
        sqlDB = savedDB.writableDatabase
        dbTable = "Saved_Party_Members"
    } else {
        val battleDB = MainActivity.battleDbHelper
        sqlDB = battleDB.writableDatabase
        dbTable = "Battle_Table"
    }

    val cv = ContentValues()
    var monsterName = monster.Name
    if (generateName) {
        monsterName = Utils.generateName(monsterContext) + " (" + monsterName + ")"
    }
    cv.put("name", monsterName)
    cv.put("faction", 1)
    cv.put("image", "null")
    // An explicit modifier other than "0" wins; otherwise it comes from Dexterity, e.g. Dex 14
    // gives 14/2-5 = 2.
    val initiativeBonus = if (monster.InitiativeModifier.isNotBlank() && monster.InitiativeModifier != "0")
        monster.InitiativeModifier.toInt()
    else {
            bonusFromStat(monster.Abilities.Dex.toInt())
    }
    cv.put("initiative_bonus", initiativeBonus)
    val initiative = Utils.rollInitiative(monsterContext,initiativeBonus)


    cv.put("initiative", initiative)
    cv.put("is_static", 0)
    cv.put("challenge_rating", monster.Challenge)
    cv.put("hit_points", monster.HP.Value)
    cv.put("armor_class", monster.AC.Value)
    var passivePerception = ""
    // A Perception skill gives 10 plus its value, e.g. "5" gives 15. If the skill is listed more
    // than once, the last entry wins.
    for ((skill, value) in monster.Skills) {
        if (TextUtils.equals(skill, "Perception")) {
            passivePerception = (10 + value.toInt()).toString()
        }
    }
    if (passivePerception.isEmpty()) {
        // Without Perception, Wisdom is used, e.g. Wis 12 gives 1 + 10 = 11.
        passivePerception = (bonusFromStat(monster.Abilities.Wis.toInt()) + 10).toString()
    }
    cv.put("passive_perception", passivePerception)

    if (isFromGroupDetail) {
        // Only group rows are tied to a party, using the group currently open in GroupDetail.
        cv.put("party_id", GroupDetail.currentGroupID)
    }

    try {
        // endTransaction in the finally block commits only when setTransactionSuccessful was
        // reached; after an SQLException the insert is rolled back and no snackbar appears.
        sqlDB.beginTransaction()
        val id = sqlDB.insert(dbTable, null, cv)
        Log.d("InsertedID", id.toString())
        sqlDB.setTransactionSuccessful()
        if (showSnack) {
            val msg: String = if (isFromGroupDetail) {
                "$monsterName ${monsterContext.getString(R.string.joins_the_group)}"
            } else {
                "$monsterName ${monsterContext.getString(R.string.joins_the)} " +
                        "${monsterContext.getString(R.string.array_enemies)} ${monsterContext.getString(R.string.with_initiative)} ${initiative.toInt()}!"
            }
            Snackbar.make(this, msg, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show()
        }
    } catch (ex: SQLException) {
        ex.printStackTrace()
    } finally {
        sqlDB.endTransaction()
    }
}

fun showRateMeIfNeeded(context:Context) {
    // onCreate runs before the config is set and the dialog is requested; showRateDialogIfNeeded
    // leaves to the library whether anything is shown.
    RateThisApp.onCreate(context)
    // Custom config
    val config = RateThisApp.Config()
    config.setTitle(R.string.rate_title)
    config.setMessage(R.string.rate_message)
    config.setYesButtonText(R.string.rate_yes)
    config.setNoButtonText(R.string.rate_no)
    config.setCancelButtonText(R.string.rate_later)
    RateThisApp.init(config)
    RateThisApp.showRateDialogIfNeeded(context)
}

fun sortMonstersJsonArray(monstersArray: JSONArray): JSONArray {
    // Goes through Monster objects and back to JSON, so the result holds only the fields Gson
    // maps.
    val monsters = monstersJsonToList(monstersArray)
    return JSONArray(Gson().toJson(sortMonstersList(monsters)))
}

fun sortMonstersList(monstersList: List<Monster>): List<Monster> {
    // Returns a new list sorted by Name; the input list is left unchanged.
    val monsters = mutableListOf<Monster>()
    monsters.addAll(monstersList.sortedBy { it.Name })
    return monsters
}

fun  normalizeNumber(number:Int): String {
    // Zero and negatives keep their own form: 3 gives "+3", 0 gives "0" and -2 gives "-2".
    return if (number>0) "+$number" else "$number"
}

fun  statToBonus(statValue:String): String {
    // A blank score counts as 0, which gives bonus -5 and the text "-5". Score "15" gives 7-5 = 2,
    // shown as "+2".
    val statValueText = if (statValue.isBlank()) "0" else statValue
    val number = bonusFromStat(statValueText.toInt())
    return normalizeNumber(number)

}

fun bonusFromStat(statValue: Int): Int {
    // Integer division rounds odd scores down, so 10 and 11 both give 0. Any negative score gives
    // 0.
    return if (statValue>=0)
        (statValue/2)-5
    else 0
}
/**
 * Maps a bonus back to an even score: 2 gives 14 and -3 gives 4. A bonus of -6 would give -2,
 * which is raised to the minimum of 1.
 */
fun statFromBonus(bonusValue: Int): Int {
    val result = if (bonusValue >= 0) {
        (bonusValue * 2) + 10
    } else {
        val calculated = 10 - (Math.abs(bonusValue) * 2)
        if (calculated < 1) 1 else calculated
    }
    return result
}

fun addCreature(view: View, cvCreature: ContentValues, addToGroup: Boolean = false) {
    val creatureContext = view.context
    // Dropping _id lets the insert get a new row id, so copying an existing row does not collide
    // with it.
    cvCreature.remove("_id")
    val sqlDB: SQLiteDatabase
    val dbTable: String
    if (addToGroup) {
        //  Add to the current group
        val savedDB = SavedLibrary.savedGroupsDbHelper
        sqlDB = savedDB.writableDatabase
        dbTable = "Saved_Party_Members"
    } else {
        val battleDB = MainActivity.battleDbHelper
        sqlDB = battleDB.writableDatabase
        dbTable = "Battle_Table"
        // Initiative is rerolled from the stored bonus only for the battle table; group rows keep
        // whatever initiative the values already hold.
        val initiativeBonus = cvCreature.getAsInteger("initiative_bonus")
        val initiative = Utils.rollInitiative(creatureContext,initiativeBonus)
        cvCreature.put("initiative", initiative)
    }

    try {
        sqlDB.beginTransaction()
        sqlDB.insert(dbTable, null, cvCreature)
        sqlDB.setTransactionSuccessful()
        // The values are recorded as just added only after the insert is marked successful.
        MainActivity.lastAddedCreatures.add(cvCreature)
        val msg: String = if (addToGroup) {
            "${cvCreature.getAsString("name")} ${creatureContext.getString(R.string.joins_the_group)}"
        } else {
            "${cvCreature.getAsString("name")} ${creatureContext.getString(R.string.joins_the)} " +
                    creatureContext.resources.getStringArray(R.array.factions_array)[cvCreature.getAsInteger("faction")] +
                    " ${creatureContext.getString(R.string.with_initiative)} ${cvCreature.getAsDouble("initiative").toInt()}!"
        }
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
    } catch (ex: SQLException) {
        ex.printStackTrace()
    } finally {
        sqlDB.endTransaction()
    }
}
