package com.ixritro.ddinitiative.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixritro.ddinitiative.R;
import com.ixritro.ddinitiative.data.Creature;
import com.ixritro.ddinitiative.data.Monster;
import com.ixritro.ddinitiative.listcomponents.BattleViewHolder;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dice, names, database rows, 5e encounter rules and looks shared by the screens.
 */
public class Utils {

    private static final Random RANDOM = new Random();
    /**
     * "3x Goblin": the count prefix that NewFighters writes for a group of a kind.
     */
    private static final Pattern GROUP_NAME = Pattern.compile("^(\\d+)x (.*)$");
    /**
     * "Grek (Goblin)": the wrapper addThisMonster writes around a monster's Name.
     */
    private static final Pattern MONSTER_NAME = Pattern.compile("^.*\\((.+)\\)$");
    /**
     * Encounter multipliers of the 5e rules, by step; step 1 is a single monster.
     */
    private static final double[] XP_MULTIPLIERS = {0.5, 1, 1.5, 2, 2.5, 3, 4, 5};

    //_________________________DICE____________________________________________

    /** A roll from 1 to n. */
    public static int roll(int n) {
        return RANDOM.nextInt(n) + 1;
    }

    public static int rollD20(int bonus) {
        return roll(20) + bonus;
    }

    public static int rollD4(int bonus) {
        return roll(4) + bonus;
    }

    /** A faction from 0 to n-1. */
    public static int rollFaction(int n) {
        return RANDOM.nextInt(n);
    }

    /** Rolls hit dice such as "2d6": each die adds the constitution bonus. */
    public static int rollHitPoints(int sides, int times, int conBonus) {
        int total = 0;
        for (int i = 0; i < times; i++) {
            total += roll(sides) + conBonus;
        }
        return total;
    }

    public static double rollInitiative(Context context, int bonus) {
        return rollInitiative(context, bonus, 0);
    }

    /**
     * One d20, or with mode 2 (advantage) the higher and with 3 (disadvantage) the lower of two,
     * plus the bonus and the priority fraction.
     */
    public static double rollInitiative(Context context, int bonus, int mode) {
        int d20 = roll(20);
        if (mode == 2) {
            d20 = Math.max(d20, roll(20));
        } else if (mode == 3) {
            d20 = Math.min(d20, roll(20));
        }
        return d20 + bonus + rollPriority(context, bonus);
    }

    /**
     * A fraction in [0, 1) that orders equal rolls: a higher bonus goes first, and a random last
     * digit settles equal bonuses. It never changes the whole number.
     */
    public static double rollPriority(Context context, int bonus) {
        int clamped = Math.max(-49, Math.min(49, bonus));
        return (clamped + 50) / 100.0 + RANDOM.nextInt(10) / 1000.0;
    }

    //_________________________NAMES___________________________________________

    /** "3x Goblin" gives ("Goblin", 3), any other name (name, 1). */
    public static Pair<String, Integer> pairFromName(String name) {
        Matcher matcher = GROUP_NAME.matcher(name);
        if (matcher.matches()) {
            return new Pair<>(matcher.group(2), Integer.parseInt(matcher.group(1)));
        }
        return new Pair<>(name, 1);
    }

    /** Drops the count prefix and the "Name (Monster)" wrapper, leaving the monster's Name. */
    public static String cleanName(String name) {
        String clean = pairFromName(name).first;
        Matcher matcher = MONSTER_NAME.matcher(clean);
        return matcher.matches() ? matcher.group(1) : clean;
    }

    /** A random fantasy name made of a first and a last part kept in resources. */
    public static String generateName(Context context) {
        String[] starts = context.getResources().getStringArray(R.array.name_starts);
        String[] ends = context.getResources().getStringArray(R.array.name_ends);
        return starts[RANDOM.nextInt(starts.length)] + ends[RANDOM.nextInt(ends.length)];
    }

    public static String capitalizeFirstLetter(String text) {
        if (TextUtils.isEmpty(text)) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static String stringArrayToCommaSeparated(String[] strings) {
        return TextUtils.join(",", strings);
    }

    //_________________________DATABASE ROWS___________________________________

    /**
     * Reads the current row of either table; Saved_Party_Members has no conditions column, and
     * its members come back with no conditions.
     */
    public static Creature creatureFromCursor(Cursor cursor) {
        int conditionsColumn = cursor.getColumnIndex("conditions");
        String conditions = conditionsColumn == -1 ? null : cursor.getString(conditionsColumn);
        return new Creature(
                cursor.getString(cursor.getColumnIndex(BaseColumns._ID)),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("initiative")),
                cursor.getString(cursor.getColumnIndex("initiative_bonus")),
                cursor.getString(cursor.getColumnIndex("faction")),
                cursor.getString(cursor.getColumnIndex("is_static")),
                cursor.getString(cursor.getColumnIndex("image")),
                cursor.getString(cursor.getColumnIndex("challenge_rating")),
                TextUtils.isEmpty(conditions) ? new String[0] : conditions.split(","),
                cursor.getString(cursor.getColumnIndex("passive_perception")),
                cursor.getString(cursor.getColumnIndex("armor_class")),
                cursor.getString(cursor.getColumnIndex("hit_points")),
                null);
    }

    /** Reads every row and leaves the cursor before its first row again. */
    public static List<Creature> creatureListFromCursor(Cursor cursor) {
        List<Creature> creatures = new ArrayList<>();
        if (cursor == null) return creatures;
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            creatures.add(creatureFromCursor(cursor));
        }
        cursor.moveToPosition(-1);
        return creatures;
    }

    /** The battle table's columns, _id included, since editBattler selects the row by it. */
    public static ContentValues creatureToContentValues(Creature creature) {
        ContentValues cv = new ContentValues();
        cv.put(BaseColumns._ID, creature.getId());
        cv.put("name", creature.getName());
        cv.put("initiative", creature.getInitiative());
        cv.put("initiative_bonus", creature.getInitiativeBonus());
        cv.put("faction", creature.getFaction());
        cv.put("is_static", creature.getIsStatic());
        cv.put("image", creature.getImage());
        cv.put("challenge_rating", creature.getChallengeRating());
        if (creature.getConditions() != null) {
            cv.put("conditions", stringArrayToCommaSeparated(creature.getConditions()));
        }
        cv.put("passive_perception", creature.getPassivePerception());
        cv.put("armor_class", creature.getArmorClass());
        cv.put("hit_points", creature.getHitPoints());
        return cv;
    }

    //_________________________5E ENCOUNTER RULES______________________________

    /** The XP of each challenge rating, in the order of challengeToIterator. */
    public static int[] getExpByChallengeList(Context context) {
        return context.getResources().getIntArray(R.array.xp_by_challenge);
    }

    /** "0", "1/8", "1/4", "1/2" give 0 to 3, "1" to "30" give 4 to 33; anything else -1. */
    public static int challengeToIterator(String challenge) {
        switch (challenge) {
            case "0":
                return 0;
            case "1/8":
                return 1;
            case "1/4":
                return 2;
            case "1/2":
                return 3;
            default:
                try {
                    int value = Integer.parseInt(challenge);
                    return value >= 1 && value <= 30 ? value + 3 : -1;
                } catch (NumberFormatException e) {
                    return -1;
                }
        }
    }

    /**
     * The multiplier for the number of monsters. A party of fewer than three takes the next
     * higher step, one of six or more the next lower; partySize 0 means no adjustment.
     */
    public static double getXpMultiplier(int monsterCount, int partySize, Context context) {
        int step;
        if (monsterCount <= 1) step = 1;
        else if (monsterCount == 2) step = 2;
        else if (monsterCount <= 6) step = 3;
        else if (monsterCount <= 10) step = 4;
        else if (monsterCount <= 14) step = 5;
        else step = 6;
        if (partySize > 0 && partySize < 3) step++;
        else if (partySize >= 6) step--;
        return XP_MULTIPLIERS[step];
    }

    /** {base, adjusted} XP of the enemies (faction 1) whose challenge rating is known. */
    public static int[] getEnemiesXP(Context context, List<Creature> creatures, int partySize) {
        int[] xpByChallenge = getExpByChallengeList(context);
        int base = 0;
        int count = 0;
        for (Creature creature : creatures) {
            int index = challengeToIterator(creature.getChallengeRating());
            if ("1".equals(creature.getFaction()) && index != -1) {
                int number = pairFromName(creature.getName()).second;
                base += number * xpByChallenge[index];
                count += number;
            }
        }
        return new int[]{base, (int) (base * getXpMultiplier(count, partySize, context))};
    }

    /**
     * Compares the enemies' adjusted XP with the thresholds summed over the levels of the party
     * (factions 0 and 2, whose challenge_rating holds the level).
     */
    public static Pair<String, Integer[]> evaluateEncounterDifficulty(Context context, List<Creature> creatures) {
        int[][] thresholds = {
                context.getResources().getIntArray(R.array.xp_threshold_easy),
                context.getResources().getIntArray(R.array.xp_threshold_medium),
                context.getResources().getIntArray(R.array.xp_threshold_hard),
                context.getResources().getIntArray(R.array.xp_threshold_deadly)};
        int[] partyThresholds = new int[4];
        int partySize = 0;
        for (Creature creature : creatures) {
            int level = challengeToIterator(creature.getChallengeRating()) - 3;
            boolean isParty = "0".equals(creature.getFaction()) || "2".equals(creature.getFaction());
            if (isParty && level >= 1 && level <= 20) {
                int number = pairFromName(creature.getName()).second;
                partySize += number;
                for (int i = 0; i < 4; i++) {
                    partyThresholds[i] += number * thresholds[i][level - 1];
                }
            }
        }
        int[] xp = getEnemiesXP(context, creatures, partySize);
        String[] names = {"Easy", "Medium", "Hard", "Deadly"};
        String difficulty = names[0];
        for (int i = 1; i < 4; i++) {
            if (partyThresholds[i] > 0 && xp[1] >= partyThresholds[i]) difficulty = names[i];
        }
        return new Pair<>(difficulty, new Integer[]{xp[0], xp[1]});
    }

    //_________________________LOOKS___________________________________________

    public static int getColorResource(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static int getColorAccentByFaction(Context context, int faction) {
        int[] colors = {R.color.factionHeroes, R.color.factionEnemies, R.color.factionAllies, R.color.factionOthers};
        return getColorResource(context, colors[faction]);
    }

    /** The faction colour at a quarter opacity. */
    public static int getTraspColorByFaction(Context context, int faction) {
        return (getColorAccentByFaction(context, faction) & 0x00FFFFFF) | 0x40000000;
    }

    public static Drawable getIconByFaction(Context context, int faction) {
        int[] icons = {R.mipmap.ic_faction_heroes, R.mipmap.ic_faction_enemies, R.mipmap.ic_faction_allies, R.mipmap.ic_faction_others};
        return ContextCompat.getDrawable(context, icons[faction]);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void hideKeyboardFrom(Context context, View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The premium prompt for free users: it points at the store page and grants nothing. */
    public static void showGoToPremium(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_go_premium)
                .setMessage(R.string.message_go_premium)
                .setPositiveButton(R.string.to_store_page, (dialog, which) -> activity.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()))))
                .setNeutralButton(R.string.action_nope, null)
                .show();
    }

    //_________________________LOOKUPS_________________________________________

    /**
     * Looks up a monster by cleaned name in all libraries, off the main thread; the listener gets
     * the Monster, or null when none matches.
     */
    public static class FindMonster extends AsyncTask<Void, Void, Monster> {
        private final Activity activity;
        private final String name;
        private final ObjectListener<Monster> listener;

        public FindMonster(Activity activity, String name, ObjectListener<Monster> listener) {
            this.activity = activity;
            this.name = cleanName(name);
            this.listener = listener;
        }

        @Override
        protected Monster doInBackground(Void... voids) {
            for (Monster monster : UtilsKt.getAllLibraries(activity)) {
                if (TextUtils.equals(name, monster.getName())) return monster;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Monster monster) {
            listener.onObjectResponse(monster);
        }
    }

    public interface VolleyCallback {
        void onVolleySuccess(String result, int creatureId, BattleViewHolder holder);
    }

    /**
     * Asks the wiki set in the preferences for the page image of that name, in the background.
     * The image URL reaches the callback on the main thread; nothing does when the wiki knows no
     * image or cannot be reached.
     */
    public static void searchWikiForImage(Context context, String name, VolleyCallback callback,
                                          BattleViewHolder holder, int creatureId) {
        String api = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_wiki_url), context.getString(R.string.wiki_api_url));
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                URL url = new URL(api + "?action=query&format=json&prop=pageimages&piprop=original&titles="
                        + URLEncoder.encode(name, "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) body.append(line);
                }
                JSONObject pages = new JSONObject(body.toString()).getJSONObject("query").getJSONObject("pages");
                Iterator<String> keys = pages.keys();
                while (keys.hasNext()) {
                    JSONObject original = pages.getJSONObject(keys.next()).optJSONObject("original");
                    if (original != null) {
                        String source = original.getString("source");
                        mainHandler.post(() -> callback.onVolleySuccess(source, creatureId, holder));
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
