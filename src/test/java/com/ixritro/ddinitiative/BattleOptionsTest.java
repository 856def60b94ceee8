/*
 * Exercises each BattleSettings option end to end. Every test seeds the battle table and launches
 * MainActivity, then goes through choose. choose opens BattleSettings from the drawer or the
 * toolbar menu, presses one option and feeds the result back with the lifecycle steps of a real
 * round trip. confirm answers the confirmation dialogs. The assertions read the battle table again
 * or look at what MainActivity shows.
 */
package com.ixritro.ddinitiative;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixritro.ddinitiative.settings.BattleSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each battle option, pressed in BattleSettings opened from the toolbar or the drawer, and its
 * effect back on the battle screen.
 */
public class BattleOptionsTest extends AppTest {

    /**
     * Opens BattleSettings as the user does, presses the option and hands its result back, with
     * the pause, stop, start and resume that leaving the battle screen and coming back run.
     */
    static BattleSettings choose(MainActivity main, int optionId, boolean fromDrawer) {
        // Both routes fire the same menu id, so across the tests each entry point is used.
        if (fromDrawer) {
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings_test, 0);
        } else {
            shadowOf(main).clickMenuItem(R.id.nav_settings_test);
        }
        // The captured request supplies the intent that starts the real BattleSettings and to
        // which its result is delivered back.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Pausing and stopping first matches leaving the screen. The result then arrives between
        // restart and resume, as Android delivers results before onResume.
        mainController.pause().stop();
        BattleSettings settings = Robolectric.buildActivity(BattleSettings.class, request.intent).setup().get();
        settings.findViewById(optionId).performClick();
        // The pressed option must close the settings screen.
        assertTrue(settings.isFinishing());
        mainController.restart();
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        mainController.resume();
        // Waits until the list again shows every row of the battle table.
        waitFor(() -> main.mBattleAdapter.getItemCount() == battlers().size());
        return settings;
    }

    static void confirm(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        idle();
    }

    MainActivity battleWithHeroAndGoblin() {
        // Ayla is a faction 0 hero of level 1 at 17.5 and leads. Goblin is a faction 1 enemy of
        // challenge 1/4 at 8.5, inserted second, which the save-group test expects as id 2.
        addBattler("Ayla", 0, 17.5, "1");
        addBattler("Goblin", 1, 8.5, "1/4");
        return launchMain();
    }

    @Test
    public void newBattleRemovesEveryone() {
        MainActivity main = battleWithHeroAndGoblin();
        choose(main, R.id.settings_battle_new, true);
        confirm(DialogInterface.BUTTON_POSITIVE);
        // No rows plus the empty-state view show that the table and the screen were both cleared.
        assertEquals(0, battlers().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void newEncounterKeepsTheHeroes() {
        MainActivity main = battleWithHeroAndGoblin();
        choose(main, R.id.settings_battle_new_keep, false);
        confirm(DialogInterface.BUTTON_POSITIVE);
        // Only the faction 0 hero survives; the enemy is dropped.
        assertEquals(1, battlers().size());
        assertEquals("Ayla", battlers().get(0).getName());
    }

    @Test
    public void massRerollRollsAgain() {
        // 99.5 is above any d20 roll with bonus 2, which is at most 22 plus a fraction below one.
        // A value under 23 therefore shows the initiative was rolled again.
        addBattler("Ayla", 0, 99.5, "1");
        MainActivity main = launchMain();
        choose(main, R.id.settings_battle_reroll, true);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Double.parseDouble(battlers().get(0).getInitiative()) < 23);
    }

    @Test
    public void manualInitiativesAreStored() {
        MainActivity main = battleWithHeroAndGoblin();
        choose(main, R.id.settings_battle_manual_init, false);
        AlertDialog dialog = (AlertDialog) latestDialog();
        LinearLayout rows = dialog.findViewById(R.id.dialog_manual_init_container);
        // Rows follow initiative order, so row 1 is Goblin, whose 8.5 is shown as its whole number
        // 8.
        assertEquals("8", ((EditText) rows.getChildAt(1).findViewById(R.id.row_manualdialog_init)).getText().toString());
        // +1 raises Goblin to 9 while Ayla is typed down to 3, so Goblin must lead after saving.
        rows.getChildAt(1).findViewById(R.id.row_manualdialog_plus1).performClick();
        ((EditText) rows.getChildAt(0).findViewById(R.id.row_manualdialog_init)).setText("3");
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Goblin", battlers().get(0).getName());
        // Stored as exactly 9, with no tie-breaking fraction added.
        assertEquals(9, Double.parseDouble(battlers().get(0).getInitiative()), 0);

        // Opened again, the list reloads in the new order while the dialog is open.
        choose(main, R.id.settings_battle_manual_init, false);
        rows = latestDialog().findViewById(R.id.dialog_manual_init_container);
        // Rows are matched by name, because their order has changed since the first dialog.
        for (int i = 0; i < rows.getChildCount(); i++) {
            String name = ((TextView) rows.getChildAt(i).findViewById(R.id.row_manualdialog_name)).getText().toString();
            ((EditText) rows.getChildAt(i).findViewById(R.id.row_manualdialog_init)).setText(name.equals("Ayla") ? "30" : "1");
        }
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ayla", battlers().get(0).getName());
        assertEquals(30, Double.parseDouble(battlers().get(0).getInitiative()), 0);
    }

    @Test
    public void dynamicInitiativeSwitches() {
        MainActivity main = battleWithHeroAndGoblin();
        choose(main, R.id.settings_battle_dynamic, true);
        // The option sets MainActivity's dynamic flag and announces the mode in a snackbar.
        assertTrue(main.isDynamicForAll);
        assertEquals(app().getString(R.string.dynamic_mode), snackbarText(main));
    }

    @Test
    public void saveAsGroupStartsTheSavedLibraryWithTheChosenBattlers() {
        MainActivity main = battleWithHeroAndGoblin();
        choose(main, R.id.settings_battle_save_group, false);
        AlertDialog dialog = (AlertDialog) latestDialog();
        // The enemies choice limits the group to faction 1, which here is Goblin alone.
        dialog.findViewById(R.id.rb_save_enemies).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // SavedLibrary is started with the faction and the ids as strings, the extras its onCreate
        // reads to save the group.
        Intent save = shadowOf(main).getNextStartedActivity();
        assertEquals(SavedLibrary.class.getName(), save.getComponent().getClassName());
        assertEquals(1, save.getIntExtra(app().getString(R.string.intent_faction), -1));
        assertArrayEquals(new String[]{"2"}, save.getStringArrayExtra(app().getString(R.string.intent_idArray)));
    }

    @Test
    public void premiumOptionsAreHiddenFromFreeUsers() {
        MainActivity main = battleWithHeroAndGoblin();
        // The back option only opens and closes the screen, so its views can be inspected while
        // the battle keeps both battlers.
        BattleSettings settings = choose(main, R.id.settings_battle_back, false);
        assertEquals(View.GONE, settings.findViewById(R.id.settings_battle_reset_difficulty).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settings_battle_showhide_difficulty).getVisibility());
        assertEquals(2, battlers().size());
    }

    @Test
    public void resetDifficultyRecalculatesFromTheBattleNow() {
        setPremium();
        MainActivity main = battleWithHeroAndGoblin();
        // Goblin is deleted without MainActivity knowing. The reset must read the table again, and
        // with no enemies left both XP values become 0.
        battleDb().delete("Battle_Table", "faction=1", null);
        choose(main, R.id.settings_battle_reset_difficulty, true);
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> main.mBattleAdapter.getItemCount() == 1);
        assertEquals("Base XP 0 / Adjusted XP 0",
                ((TextView) main.findViewById(R.id.tv_encounter_experience)).getText().toString());
    }

    @Test
    public void showHideDifficultyTogglesTheHeader() {
        setPremium();
        MainActivity main = battleWithHeroAndGoblin();
        // For premium users the difficulty header starts visible, and the option hides it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_premium_header).getVisibility());
        choose(main, R.id.settings_battle_showhide_difficulty, false);
        assertEquals(View.GONE, main.findViewById(R.id.rl_premium_header).getVisibility());
    }

    @Test
    public void helpShowsTheHelpDialog() {
        MainActivity main = battleWithHeroAndGoblin();
        choose(main, R.id.settings_battle_help, true);
        // The help option opens a dialog whose message is the help text.
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(app().getString(R.string.dialog_help_message), message.getText().toString());
    }
}
