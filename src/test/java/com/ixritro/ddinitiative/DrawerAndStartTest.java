/*
 * Robolectric tests for MainActivity's navigation drawer and start-up behaviour. They cover each
 * drawer entry's target, an encounter passed in by intent extra, the rate prompt on the tenth
 * launch, the premium path, and the monster sheet reached through the companion app. The
 * companion's presence is faked by registering its activities with the shadow package manager.
 * Tests that need it call installCompanion before opening the screen that looks for it.
 */
package com.ixritro.ddinitiative;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.SubMenu;

import com.ixritro.ddinitiative.MonstersLibrary.MonstersLibrary;
import com.ixritro.ddinitiative.settings.BattleSettings;
import com.ixritro.ddinitiative.settings.SettingsActivity;
import com.ixritro.ddinitiative.util.UtilsKt;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer, the generated-encounter extra, the rate prompt, billing and the companion's sheets.
 */
public class DrawerAndStartTest extends AppTest {

    /**
     * Package name of the companion app; the class names of its activities are built from it.
     */
    static final String COMPANION = "com.ixritro.encountergenerator";

    /**
     * Registers MonsterSheet, MainActivity and newMonster.NewMonster under the companion package,
     * which lets the screens under test see the companion as installed.
     */
    static void installCompanion() {
        for (String activity : new String[]{"MonsterSheet", "MainActivity", "newMonster.NewMonster"}) {
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName(COMPANION, COMPANION + "." + activity));
        }
    }

    @Test
    public void drawerMarksTheMissingCompanionAndStartsEachScreen() {
        // Without the companion, the Creator item in the monsters submenu carries an action view.
        // The companion test shows that view is absent once the companion is installed.
        MainActivity activity = launchMain();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        SubMenu monsters = menu.getItem(1).getSubMenu();
        assertEquals("Creator", monsters.getItem(1).getTitle().toString());
        assertNotNull(monsters.getItem(2).getActionView());

        // With the companion missing, generate encounter shows a dialog whose positive button
        // opens the companion's store page through a market URI.
        menu.performIdentifierAction(R.id.nav_generate_encounter, 0);
        AlertDialog getIt = (AlertDialog) latestDialog();
        getIt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals("market://details?id=" + COMPANION, shadow.getNextStartedActivity().getDataString());

        menu.performIdentifierAction(R.id.nav_saved_library, 0);
        assertEquals(SavedLibrary.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_monsters_library, 0);
        assertEquals(MonstersLibrary.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The battle settings screen is the one entry here that is started for a result.
        menu.performIdentifierAction(R.id.nav_settings_test, 0);
        ShadowActivity.IntentForResult options = shadow.getNextStartedActivityForResult();
        assertEquals(BattleSettings.class.getName(), options.intent.getComponent().getClassName());
        // Going premium shows a message dialog. Billing does not report a purchase in this
        // environment, so the static flag stays false.
        menu.performIdentifierAction(R.id.nav_gopremium, 0);
        assertNotNull(latestDialog().findViewById(android.R.id.message));
        assertFalse(MainActivity.IS_PREMIUM);
    }

    @Test
    public void companionPresentStartsItsCreatorAndGenerator() {
        installCompanion();
        MainActivity activity = launchMain();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertNull(menu.getItem(1).getSubMenu().getItem(1).getActionView());

        // With the companion present, Creator starts its NewMonster activity and passes the user's
        // monsters as JSON under the extra key.
        menu.performIdentifierAction(R.id.nav_monsters_create, 0);
        Intent creator = shadowOf(activity).getNextStartedActivity();
        assertEquals(COMPANION + ".newMonster.NewMonster", creator.getComponent().getClassName());
        assertTrue(creator.hasExtra("my monsters list json data"));
    }

    @Test
    public void generatedEncounterAddsEachMonsterOnce() {
        // The two monsters arrive as a JSON array, each with a name, a challenge rating and Dex
        // and Wis abilities.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("Generated encounter data",
                "[{\"Name\":\"Goblin\",\"Challenge\":\"1/4\",\"Abilities\":{\"Dex\":\"14\",\"Wis\":\"8\"}},"
                        + "{\"Name\":\"Orc\",\"Challenge\":\"1/2\",\"Abilities\":{\"Dex\":\"12\",\"Wis\":\"11\"}}]");
        MainActivity activity = launchMain(intent);
        assertEquals(2, activity.mBattleAdapter.getItemCount());

        // Recreating the activity redelivers the same intent. Having two rows afterwards rather
        // than four shows each monster is added only once. The added monsters carry faction "1".
        activity.recreate();
        idle();
        assertEquals(2, battlers().size());
        assertEquals("1", battlers().get(0).getFaction());
    }

    @Test
    public void ratePromptComesAtTheTenthLaunchAndBillingAnswersUnpaid() {
        // Launches 1 to 9 show no dialog. The launch count must survive between activity
        // instances, since only the tenth launch shows the prompt.
        for (int launch = 1; launch < 10; launch++) {
            launchMain();
            assertNull(ShadowDialog.getLatestDialog());
        }
        MainActivity activity = launchMain();
        assertNotNull(ShadowDialog.getLatestDialog());
        // Billing answers unpaid, so the go-premium item stays visible.
        assertFalse(MainActivity.IS_PREMIUM);
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_gopremium).isVisible());
    }

    @Test
    public void withTheCompanionAMatchingEnemyShowsItsSheetOnLongPress() {
        installCompanion();
        // With the companion installed, Goblin matches a library monster, so its row shows a sheet
        // icon. A long press on the portrait then starts MonsterSheet with that monster's JSON.
        addBattler("Goblin", 1, 8.5, "1/4");
        MainActivity activity = launchMain();
        waitFor(() -> row(activity, R.id.rv_battlefield, 0).findViewById(R.id.iv_item_monster_sheet).isShown());

        row(activity, R.id.rv_battlefield, 0).findViewById(R.id.iv_item_portrait).performLongClick();
        Intent sheet = shadowOf(activity).getNextStartedActivity();
        assertEquals(COMPANION + ".MonsterSheet", sheet.getComponent().getClassName());
        assertTrue(sheet.getStringExtra("my monsters list json data").contains("\"Name\":\"Goblin\""));
        assertNotNull(UtilsKt.getMonsterDetailIntent(activity));

        // The update has no where clause, so it renames every row. After onResume the name no
        // longer matches, the icon hides and the long press starts nothing.
        ContentValues renamed = new ContentValues();
        renamed.put("name", "Goblin Lord");
        battleDb().update("Battle_Table", renamed, null, null);
        activity.onResume();
        waitFor(() -> !row(activity, R.id.rv_battlefield, 0).findViewById(R.id.iv_item_monster_sheet).isShown());
        row(activity, R.id.rv_battlefield, 0).findViewById(R.id.iv_item_portrait).performLongClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
