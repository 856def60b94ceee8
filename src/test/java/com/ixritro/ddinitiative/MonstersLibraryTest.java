/*
 * Robolectric tests for the monster library screen's basic and custom tabs. They cover listing the
 * bundled monsters or a compendium file, search, adding a monster to the battle, the premium gate,
 * the companion's sheet and creator, and closing the screen before loading ends. Helpers open the
 * screen and wait until the basic tab's list has an adapter, write JSON files to external storage
 * for the screen to read, and press a named monster's add button. Lists fill asynchronously, so
 * checks wait through waitFor rather than reading right after launch.
 */
package com.ixritro.ddinitiative;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.ixritro.ddinitiative.MonstersLibrary.MonstersLibrary;
import com.ixritro.ddinitiative.MonstersLibrary.MyMonstersPageFragment;
import com.ixritro.ddinitiative.data.Creature;
import com.ixritro.ddinitiative.data.Monster;
import com.ixritro.ddinitiative.listcomponents.MonstersAdapter;
import com.ixritro.ddinitiative.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The monster library's two tabs.
 */
public class MonstersLibraryTest extends AppTest {

    /**
     * setup takes the activity through create, start and resume. The wait is still needed because
     * the basic page's view and adapter appear later.
     */
    static MonstersLibrary open(Intent intent) {
        MonstersLibrary library = Robolectric.buildActivity(MonstersLibrary.class, intent).setup().get();
        waitFor(() -> list(library) != null && list(library).getAdapter() != null);
        return library;
    }

    /**
     * Returns null until the basic page has a view, so callers can poll it before the fragment is
     * laid out.
     */
    static RecyclerView list(MonstersLibrary library) {
        return library.getMonsterLibraryPagerAdapter().getBasepage().getView() == null ? null
                : library.getMonsterLibraryPagerAdapter().getBasepage().getView().findViewById(R.id.rv_monsters_library);
    }

    /** Presses the add button of the monster with this name in the basic tab. */
    static void addMonster(MonstersLibrary library, String name) {
        RecyclerView list = list(library);
        // Only the adapter's filtered list is searched, so a name hidden by the current search
        // query throws as not listed.
        List<Monster> shown = ((MonstersAdapter) list.getAdapter()).getFilteredDataset();
        for (int i = 0; i < shown.size(); i++) {
            if (name.equals(shown.get(i).getName())) {
                // Scrolling then idling binds the row, so its view holder exists before its add
                // button is clicked. The second idle lets the add finish.
                list.scrollToPosition(i);
                idle();
                list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.iv_add_monster).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    static MonstersLibrary openFromDrawer() {
        return open(new Intent(app(), MonstersLibrary.class));
    }

    /**
     * Writes the JSON as UTF-8 into the BlackRed folder of external storage, creating the folder
     * first, and returns the file.
     */
    static File external(String name, String json) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "BlackRed/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return file;
    }

    /**
     * A single monster, used both as the custom monsters file and as a replacement compendium.
     */
    static final String DRAGON = "[{\"Name\":\"Ember Drake\",\"Challenge\":\"3\",\"Abilities\":{\"Dex\":\"10\",\"Wis\":\"10\"}}]";

    @Test
    public void basicTabListsTheBundledLibraryAndTheSearchFiltersBothTabs() throws Exception {
        DrawerAndStartTest.installCompanion();
        // The basic tab shows 13 bundled monsters, of which "gob" matches 2. Ember Drake, the only
        // custom monster, matches none, so the custom adapter dropping to 0 shows the one query
        // reaches both tabs.
        external("myMonsters.json", DRAGON);
        MonstersLibrary library = openFromDrawer();
        assertEquals(13, list(library).getAdapter().getItemCount());
        MyMonstersPageFragment custom = library.getMonsterLibraryPagerAdapter().getMyMonsters();
        waitFor(() -> custom.getMonstersAdapter() != null);

        SearchView search = library.getSearchView();
        search.setQuery("gob", false);
        waitFor(() -> list(library).getAdapter().getItemCount() == 2);
        assertEquals(0, custom.getMonstersAdapter().getItemCount());
    }

    @Test
    public void leavingBeforeBothListsHaveLoadedIsSafe() throws Exception {
        DrawerAndStartTest.installCompanion();
        external("myMonsters.json", DRAGON);
        // The gate blocks AsyncTask's serial executor, which runs tasks one at a time in order.
        // Any load the screen queued there therefore cannot run until after the activity is
        // destroyed.
        CountDownLatch gate = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        Robolectric.buildActivity(MonstersLibrary.class).setup().pause().stop().destroy();
        // After the gate opens, a marker task queued last runs only once every earlier task on
        // that executor has finished. Reaching it without an error shows the late loads cope with
        // the destroyed screen.
        gate.countDown();
        AtomicBoolean loaded = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> loaded.set(true));
        waitFor(loaded::get);
    }

    @Test
    public void aCompendiumOnExternalStorageIsReadWhenPermitted() throws Exception {
        // With the storage permission granted, the compendium file replaces the bundled list, so
        // the count is 1 instead of 13.
        external("monstersCompendium.json", DRAGON);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MonstersLibrary library = openFromDrawer();
        assertEquals(1, list(library).getAdapter().getItemCount());
    }

    @Test
    public void premiumAddsAMonsterToTheBattleWithItsStats() {
        // battleDb is called only for its side effect, before the library screen opens.
        MainActivity.IS_PREMIUM = true;
        battleDb();
        MonstersLibrary library = openFromDrawer();
        addMonster(library, "Orc");

        Creature orc = battlers().get(0);
        // The fields in order are name, faction 1, initiative bonus, challenge rating, hit points,
        // armor class and passive perception. The snackbar then reports the rolled initiative.
        assertEquals("Orc 1 1 1/2 15 13 10", orc.getName() + " " + orc.getFaction() + " " + orc.getInitiativeBonus() + " "
                + orc.getChallengeRating() + " " + orc.getHitPoints() + " " + orc.getArmorClass() + " " + orc.getPassivePerception());
        assertTrue(snackbarText(library).startsWith("Orc joins the Enemies with initiative "));
    }

    @Test
    public void theRandomNameSettingNamesAddedMonsters() {
        // With the random-name setting, the stored name is a capitalized word followed by the
        // monster name in brackets. cleanName strips that back to the plain name.
        setPref(R.string.pref_key_monster_name, true);
        MainActivity.IS_PREMIUM = true;
        battleDb();
        addMonster(openFromDrawer(), "Wolf");
        String name = battlers().get(0).getName();
        assertTrue(name, name.matches("[A-Z][a-z]+ \\(Wolf\\)"));
        assertEquals("Wolf", Utils.cleanName(name));
    }

    @Test
    public void freeUsersGetThePremiumPromptInsteadOfAdding() {
        // Without premium, the add press stores nothing and shows the go-premium message instead.
        battleDb();
        addMonster(openFromDrawer(), "Orc");
        assertEquals(0, battlers().size());
        assertEquals(app().getString(R.string.message_go_premium),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void detailTapOpensTheCompanionSheetOrTheGetItDialog() {
        // Without the companion, a tap on the first monster shows the get-it dialog. A fresh
        // screen opened after installing it starts the sheet instead, and the sheet's JSON
        // includes Bandit.
        MonstersLibrary library = openFromDrawer();
        list(library).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(app().getString(R.string.message_get_monsters_encounters),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());

        DrawerAndStartTest.installCompanion();
        library = openFromDrawer();
        list(library).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent sheet = shadowOf(library).getNextStartedActivity();
        assertTrue(sheet.getStringExtra("my monsters list json data").contains("Bandit"));
    }

    @Test
    public void customTabListsMyMonstersAndItsCreateButtonReachesTheCreator() throws Exception {
        DrawerAndStartTest.installCompanion();
        external("myMonsters.json", DRAGON);
        MonstersLibrary library = openFromDrawer();
        MyMonstersPageFragment custom = library.getMonsterLibraryPagerAdapter().getMyMonsters();
        // The custom adapter exists only after its load finishes, so the test waits for it before
        // counting the one monster from the file.
        waitFor(() -> custom.getMonstersAdapter() != null);
        assertEquals(1, custom.getMonstersAdapter().getItemCount());
        assertEquals(View.GONE, custom.getView().findViewById(R.id.empty_library_message).getVisibility());

        // The custom tab's create button starts the companion's NewMonster activity.
        custom.getView().findViewById(R.id.btn_library_create).performClick();
        assertEquals(DrawerAndStartTest.COMPANION + ".newMonster.NewMonster",
                shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void customTabSaysWhenItIsEmptyOrTheCompanionIsMissing() {
        // Without the companion, the empty message shows the not-installed warning, and tapping it
        // opens a dialog. With the companion but no file, the message still becomes visible once
        // loading ends.
        MonstersLibrary library = openFromDrawer();
        TextView message = library.getMonsterLibraryPagerAdapter().getMyMonsters().getView().findViewById(R.id.empty_library_message);
        assertEquals(app().getString(R.string.warning_monsters_not_installed), message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        message.performClick();
        assertNotNull(latestDialog());

        DrawerAndStartTest.installCompanion();
        library = openFromDrawer();
        View empty = library.getMonsterLibraryPagerAdapter().getMyMonsters().getView().findViewById(R.id.empty_library_message);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
    }
}
