/*
 * Base class of the Robolectric tests. Before each test it clears the static state the app keeps
 * across activities, so one test cannot leak into the next: the database helpers, the premium
 * flag, the last added creatures and the adapter cursor. Helpers insert battlers straight into the
 * battle table and launch MainActivity, then wait for its list to catch up. Others drive the main
 * looper and search the view tree for dialogs, snackbars and rows.
 */
package com.ixritro.ddinitiative;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixritro.ddinitiative.data.BattleDbHelper;
import com.ixritro.ddinitiative.data.Creature;
import com.ixritro.ddinitiative.listcomponents.SaverAdapter;
import com.ixritro.ddinitiative.util.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for the app's tests: a fresh battle and premium state, and helpers that run the
 * main looper, read the battle table and find what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshApp() {
        // With the helpers nulled, the next use creates them again against this test's
        // application.
        MainActivity.battleDbHelper = null;
        MainActivity.IS_PREMIUM = false;
        MainActivity.lastAddedCreatures.clear();
        SavedLibrary.savedGroupsDbHelper = null;
        SaverAdapter.mCursor = null;
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper a little way forward: frames, posts and short animations. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Lets background work finish, running the main looper meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of 50 ms of looper time plus 10 ms of real sleep, so background threads
        // get about five seconds before the assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
        // One more idle, so that work posted by the finished task has run before the test goes on.
        idle();
    }

    static SQLiteDatabase battleDb() {
        // The helper is shared with MainActivity, so rows the test adds here are the rows the
        // screen reads.
        if (MainActivity.battleDbHelper == null) MainActivity.battleDbHelper = new BattleDbHelper(app());
        return MainActivity.battleDbHelper.getWritableDatabase();
    }

    static long addBattler(String name, int faction, double initiative, String challenge) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("faction", faction);
        cv.put("initiative", initiative);
        cv.put("initiative_bonus", 2);
        cv.put("image", "null");
        cv.put("challenge_rating", challenge);
        return BattleDbHelper.insertNewBattler(battleDb(), cv);
    }

    /** The battle table, highest initiative first. */
    static List<Creature> battlers() {
        return Utils.creatureListFromCursor(BattleDbHelper.getAllBattlersByInitiative(battleDb()));
    }

    static void setPref(int keyId, boolean value) {
        // commit writes synchronously, unlike apply, so the value is in place before the next
        // activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(keyId), value).commit();
    }

    static void setPremium() {
        setPref(R.string.pref_key_is_premium, true);
    }

    static MainActivity launchMain() {
        return launchMain(new Intent(app(), MainActivity.class));
    }

    /** The controller of the MainActivity that launchMain started last. */
    static ActivityController<MainActivity> mainController;

    static MainActivity launchMain(Intent intent) {
        // setup runs the activity through create, start, resume and visible. The controller is
        // kept so tests can later pause, stop and resume this same instance.
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = mainController.get();
        // The list is filled in the background. It is ready once the adapter has a dataset and
        // counts exactly its items.
        waitFor(() -> activity.mBattleAdapter.getDataset() != null
                && activity.mBattleAdapter.getItemCount() == activity.mBattleAdapter.getDataset().size());
        return activity;
    }

    static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the snackbar shown in this activity, or null. */
    static String snackbarText(Activity activity) {
        idle();
        // find matches only shown views, so a dismissed snackbar gives null.
        TextView text = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static void clickSnackbarAction(Activity activity) {
        View action = find(activity.getWindow().getDecorView(), android.support.design.R.id.snackbar_action);
        action.performClick();
        idle();
    }

    static <T extends View> T find(View root, int id) {
        return find(root, view -> view.getId() == id && view.isShown());
    }

    /** The first view under root, root included, that matches. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Predicate<View> matches) {
        // Depth-first in pre-order: a parent is tested before its children, and the first match
        // ends the search.
        if (matches.test(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), matches);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row view of the battle list at this position, laid out. */
    static View row(Activity activity, int listId, int position) {
        // Idle first, so the RecyclerView has laid out its rows; findViewHolderForAdapterPosition
        // knows only laid-out positions.
        idle();
        RecyclerView list = activity.findViewById(listId);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
