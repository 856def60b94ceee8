/*
 * Robolectric tests for the battle screen. Each test seeds battlers and settings through the
 * shared AppTest helpers, opens MainActivity, and then drives its buttons, list rows, dialogs and
 * the swipe and drag callbacks. The checks cover the title, the turn highlight, which views are
 * visible and what the battle table holds afterwards. Stored preferences and battle rows are
 * written before launch because the screen reads them when it opens. Swipes and drags go straight
 * to the ItemTouchHelper callback pulled out by touchCallback instead of through simulated
 * gestures.
 */
package com.ixritro.ddinitiative;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixritro.ddinitiative.data.Creature;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BattleScreenTest extends AppTest {

    @Test
    public void opensWithBattlersByInitiativeAndRestoresRoundAndTurn() {
        // Goblin at 8.5 is seeded before Ayla at 17.5, so finding Ayla in the first row shows the
        // list is sorted by descending initiative, not by insertion order.
        addBattler("Goblin", 1, 8.5, "1/4");
        addBattler("Ayla", 0, 17.5, "3");
        // Round 3 and turn index 1 are written with commit, which is synchronous, so they are
        // stored before the activity reads them at launch.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putInt(app().getString(R.string.pref_key_round_number), 3)
                .putInt(app().getString(R.string.pref_key_current_turn), 1).commit();

        MainActivity activity = launchMain();

        assertEquals("Battle: Round 3", activity.getTitle().toString());
        // Turn index 1 is the second row, which here is Goblin.
        assertEquals(1, activity.currentTurnHighlight);
        TextView first = row(activity, R.id.rv_battlefield, 0).findViewById(R.id.tv_item_name);
        assertEquals("Ayla", first.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void emptyBattleShowsTheEmptyLabel() {
        // With no battlers seeded, the empty label shows and the next-round button is hidden.
        MainActivity activity = launchMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next_round).getVisibility());
    }

    @Test
    public void turnsMoveWithinTheListAndNextRoundReturnsToTheFirst() {
        addBattler("Ayla", 0, 17.5, "3");
        addBattler("Goblin", 1, 8.5, "1/4");
        MainActivity activity = launchMain();

        // Two presses of next on a two-battler list leave the highlight at 1, so the turn stops at
        // the last row instead of wrapping. Two presses of previous likewise stop at 0.
        activity.findViewById(R.id.btn_next_turn).performClick();
        activity.findViewById(R.id.btn_next_turn).performClick();
        assertEquals(1, activity.currentTurnHighlight);
        activity.findViewById(R.id.btn_prev_turn).performClick();
        activity.findViewById(R.id.btn_prev_turn).performClick();
        assertEquals(0, activity.currentTurnHighlight);

        // Starting from turn 1, next round moves from round 1 to round 2 and resets the highlight
        // to the first row.
        activity.findViewById(R.id.btn_next_turn).performClick();
        activity.findViewById(R.id.btn_next_round).performClick();
        assertEquals("Battle: Round 2", activity.getTitle().toString());
        assertEquals(0, activity.currentTurnHighlight);
    }

    @Test
    public void dynamicModeRerollsEveryNonStaticInitiativeEachRound() {
        // Ayla's stored 99.5 lies outside the range a reroll can give, so a value in [3, 23) after
        // one round proves it was rerolled.
        setPref(R.string.pref_key_is_dynamic, true);
        addBattler("Ayla", 0, 99.5, "3");
        ContentValues still = new ContentValues();
        still.put("is_static", 1);
        // addBattler returns the new row id. It is used here to flag Statue as static directly in
        // Battle_Table before launch.
        battleDb().update("Battle_Table", still, "_id=" + addBattler("Statue", 3, 50.5, "0"), null);
        MainActivity activity = launchMain();

        activity.findViewById(R.id.btn_next_round).performClick();

        List<Creature> after = battlers();
        // Statue keeps 50.5 and, now being higher than Ayla's fresh roll, comes first in
        // battlers().
        assertEquals("Statue", after.get(0).getName());
        assertEquals("50.5", after.get(0).getInitiative());
        double rolled = Double.parseDouble(after.get(1).getInitiative());
        assertTrue(rolled >= 3 && rolled < 23);
    }

    @Test
    public void withTheLongPressSettingATapOnlyShowsAHint() {
        setPref(R.string.pref_key_longpress, true);
        addBattler("Ayla", 0, 17.5, "3");
        MainActivity activity = launchMain();

        // With the long-press setting on, a plain tap leaves the round at 1 and only shows the
        // hint toast. The long press is what advances the round.
        activity.findViewById(R.id.btn_next_round).performClick();
        assertEquals("Battle: Round 1", activity.getTitle().toString());
        assertEquals(app().getString(R.string.long_press_fornext), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_next_round).performLongClick();
        assertEquals("Battle: Round 2", activity.getTitle().toString());
    }

    @Test
    public void swipingABattlerAwayCanBeUndone() throws Exception {
        addBattler("Ayla", 0, 17.5, "3");
        ContentValues blank = new ContentValues();
        blank.put("hit_points", "");
        // Goblin gets a three-decimal initiative and an empty hit_points column, so the undo can
        // be checked to bring back exact values rather than defaults.
        battleDb().update("Battle_Table", blank, "_id=" + addBattler("Goblin", 1, 8.523, "1/4"), null);
        MainActivity activity = launchMain();
        RecyclerView list = activity.findViewById(R.id.rv_battlefield);
        // The returned row is unused. Fetching row 1 first means its view holder exists when it is
        // looked up below.
        row(activity, R.id.rv_battlefield, 1);

        // Swiping position 1 to the left removes Goblin from the table and offers an undo in a
        // snackbar.
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        assertEquals(1, battlers().size());
        assertEquals(app().getString(R.string.creature_removed_from_fight), snackbarText(activity));

        // The snackbar action puts Goblin back at index 1 with the same challenge rating, the
        // 8.523 initiative and blank hit points.
        clickSnackbarAction(activity);
        assertEquals("Goblin", battlers().get(1).getName());
        assertEquals("1/4", battlers().get(1).getChallengeRating());
        assertEquals("8.523", battlers().get(1).getInitiative());
        assertEquals("", battlers().get(1).getHitPoints());
    }

    @Test
    public void draggingKeepsTheTurnTheTapAndTheConditionsOnTheSameBattler() throws Exception {
        long ayla = addBattler("Ayla", 0, 17.5, "3");
        long goblin = addBattler("Goblin", 1, 8.5, "1/4");
        // Each battler gets one distinct condition keyed by its row id. A removal that hit the
        // wrong battler would therefore show in the final checks.
        MainActivity.battleDbHelper.editBattlerConditions(battleDb(), new String[]{"poisoned"}, (int) ayla);
        MainActivity.battleDbHelper.editBattlerConditions(battleDb(), new String[]{"blinded"}, (int) goblin);
        MainActivity activity = launchMain();
        RecyclerView list = activity.findViewById(R.id.rv_battlefield);
        row(activity, R.id.rv_battlefield, 1);

        // Ayla holds the turn at position 0 and is moved to position 1. The highlight must follow
        // her to 1.
        touchCallback(list).onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));

        assertEquals(1, activity.currentTurnHighlight);
        assertEquals("Ayla", activity.mBattleAdapter.getCreatureByPosition(1).getName());

        // Row 0 is now Goblin, so tapping it must start the detail screen with Goblin's row id
        // under the "ID in the database" extra.
        row(activity, R.id.rv_battlefield, 0).findViewById(R.id.ll_item_main).performClick();
        assertEquals(goblin, shadowOf(activity).getNextStartedActivity().getIntExtra("ID in the database", -1));

        ((LinearLayout) row(activity, R.id.rv_battlefield, 0).findViewById(R.id.ll_item_conditions)).getChildAt(0).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button in row 0's condition-icon dialog removed blinded. Ayla, still first
        // in battlers(), keeps poisoned, so the removal went to the battler dragged into row 0.
        idle();
        assertArrayEquals(new String[]{"poisoned"}, battlers().get(0).getConditions());
        assertEquals(0, battlers().get(1).getConditions().length);
    }

    @Test
    public void chosenConditionsAreStoredShownAndRemovable() {
        addBattler("Ayla", 0, 17.5, "3");
        MainActivity activity = launchMain();

        // On this screen the condition dialog opens from a tap on the initiative view.
        row(activity, R.id.rv_battlefield, 0).findViewById(R.id.tv_item_initiative).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        // Checking a box shows that condition's description in the dialog before anything is
        // saved.
        dialog.findViewById(R.id.chk_blinded).performClick();
        assertEquals(app().getString(R.string.desc_blinded),
                ((TextView) dialog.findViewById(R.id.tv_dialog_condition_description)).getText().toString());
        // The positive button stores the checked conditions. idle lets the save and the row
        // refresh finish before the table is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{"blinded"}, battlers().get(0).getConditions());

        // Each stored condition appears as one icon child of the row. That icon's dialog, through
        // its neutral button, removes the condition again.
        LinearLayout icons = row(activity, R.id.rv_battlefield, 0).findViewById(R.id.ll_item_conditions);
        assertEquals(1, icons.getChildCount());
        icons.getChildAt(0).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(0, battlers().get(0).getConditions().length);
    }

    @Test
    public void armorClassDialogStepsTheValueAndStoresIt() {
        addBattler("Ayla", 0, 17.5, "3");
        MainActivity activity = launchMain();

        row(activity, R.id.rv_battlefield, 0).findViewById(R.id.tv_armorclass).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        // The expected 16 is the sum of the steps, 20 − 5 + 1. The positive button writes it to
        // both the table and the row's text.
        dialog.findViewById(R.id.btn_dialog_plustwenty).performClick();
        dialog.findViewById(R.id.btn_dialog_lessfive).performClick();
        dialog.findViewById(R.id.btn_dialog_plusone).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("16", battlers().get(0).getArmorClass());
        assertEquals("16", ((TextView) row(activity, R.id.rv_battlefield, 0).findViewById(R.id.tv_armorclass)).getText().toString());
    }

    @Test
    public void premiumShowsTheEncounterDifficultyAndWarnsOfAMissingLevel() {
        // With premium on, one battler at challenge rating 1/4 against Ayla with "1" in that field
        // gives the Hard label, base XP 50 and adjusted XP 75, which is one and a half times the
        // base.
        setPremium();
        addBattler("Ayla", 0, 17.5, "1");
        addBattler("Goblin", 1, 8.5, "1/4");
        MainActivity activity = launchMain();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_premium_header).getVisibility());
        assertEquals("Hard", ((TextView) activity.findViewById(R.id.tv_encounter_difficulty)).getText().toString());
        assertEquals("Base XP 50 / Adjusted XP 75",
                ((TextView) activity.findViewById(R.id.tv_encounter_experience)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_error_nolevel).getVisibility());

        // Brom's rating is the app's not-defined string. The round button and onResume are used to
        // get the screen to pick up the new row; once the adapter holds three battlers, the
        // missing-level icon must be visible.
        addBattler("Brom", 2, 12.5, app().getString(R.string.not_defined));
        activity.findViewById(R.id.btn_next_round).performClick();
        activity.onResume();
        waitFor(() -> activity.mBattleAdapter.getItemCount() == 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_error_nolevel).getVisibility());
    }

    @Test
    public void freeUsersSeeNoDifficultyHeader() {
        // Without setPremium the header stays gone, even with a rated battler.
        addBattler("Ayla", 0, 17.5, "1");
        MainActivity activity = launchMain();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_premium_header).getVisibility());
    }

    /** The callback of the ItemTouchHelper the screen attached to its list. */
    static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        // mCallback is a private field of the support ItemTouchHelper, read by reflection. The
        // helper attaches itself to the list as an item decoration, and this method assumes it is
        // the decoration at index 0.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));
    }
}
