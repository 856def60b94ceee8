/*
 * Exercises saved groups across SavedLibrary, GroupDetail and the battle table. The helpers write
 * groups straight through SavedGroupsDbHelper; the tests then tap rows, menu items and dialogs and
 * read the group or battle tables back. groupsDb uses the static helper that SavedLibrary holds,
 * so the tests and the activities work on one database. When a group adds or edits a member,
 * NewFighters and MonstersLibrary are driven through their own test classes' helpers.
 */
package com.ixritro.ddinitiative;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixritro.ddinitiative.MonstersLibrary.MonstersLibrary;
import com.ixritro.ddinitiative.data.Creature;
import com.ixritro.ddinitiative.data.SavedGroupsDbHelper;
import com.ixritro.ddinitiative.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saved groups: SavedLibrary's list, saving the battle as a group, adding a group to the battle,
 * and GroupDetail.
 */
public class SavedGroupsTest extends AppTest {

    static SQLiteDatabase groupsDb() {
        // Creates SavedLibrary's static helper if nothing has yet, so rows written here are seen
        // by the screens and the reverse.
        if (SavedLibrary.savedGroupsDbHelper == null) SavedLibrary.savedGroupsDbHelper = new SavedGroupsDbHelper(app());
        return SavedLibrary.savedGroupsDbHelper.getWritableDatabase();
    }

    /**
     * Inserts the group first to get its id, then inserts each member linked to it through
     * party_id. Every member gets initiative 50.5, bonus 1, challenge rating 1/4 and image "null";
     * the id comes back narrowed to int, the type the group intent extra is read with.
     */
    static int saveGroup(String name, int faction, String... members) {
        ContentValues group = new ContentValues();
        group.put("name", name);
        group.put("faction", faction);
        int id = (int) SavedGroupsDbHelper.insertNewGroup(groupsDb(), group);
        for (String member : members) {
            ContentValues cv = new ContentValues();
            cv.put("party_id", id);
            cv.put("name", member);
            cv.put("initiative", 50.5);
            cv.put("initiative_bonus", 1);
            cv.put("faction", faction);
            cv.put("challenge_rating", "1/4");
            cv.put("image", "null");
            SavedGroupsDbHelper.insertNewGroupMember(groupsDb(), cv);
        }
        return id;
    }

    static List<Creature> members(int groupId) {
        // Reads a group's members back as Creatures in the order the cursor returns them.
        return Utils.creatureListFromCursor(SavedGroupsDbHelper.getMembersByGroupID(groupsDb(), groupId));
    }

    static SavedLibrary openLibrary(Intent intent) {
        SavedLibrary library = Robolectric.buildActivity(SavedLibrary.class, intent).setup().get();
        idle();
        return library;
    }

    static GroupDetail openGroup(int groupId) {
        GroupDetail detail = Robolectric.buildActivity(GroupDetail.class, new Intent(app(), GroupDetail.class)
                .putExtra(app().getString(R.string.intent_groupId), groupId)).setup().get();
        // The group's rows load after setup, so the helper waits until the adapter has a dataset
        // before returning the screen.
        waitFor(() -> detail.mBattleAdapter.getDataset() != null);
        return detail;
    }

    @Test
    public void savingTheEnemiesMakesAGroupListedWithCountAndXp() {
        addBattler("Ayla", 0, 17.5, "1");
        long goblins = addBattler("3x Goblin", 1, 8.5, "1/4");
        // Opening the library with a faction and an id array saves those battlers as a new group,
        // here only the goblins under faction 1.
        SavedLibrary library = openLibrary(new Intent(app(), SavedLibrary.class)
                .putExtra(app().getString(R.string.intent_faction), 1)
                .putExtra(app().getString(R.string.intent_idArray), new String[]{String.valueOf(goblins)}));

        View row = row(library, R.id.rv_saved_groups, 0);
        TextView name = row.findViewById(R.id.tv_saved_group_name);
        // The new group is named after its faction in capitals and shown in the faction's colour.
        assertEquals("ENEMIES", name.getText().toString());
        assertEquals(ContextCompat.getColor(app(), R.color.factionEnemies), name.getCurrentTextColor());
        // The count comes from the "3x" prefix, and XP 300 is three goblins at 50 each, doubled.
        assertEquals("Creatures: 3", ((TextView) row.findViewById(R.id.tv_saved_group_members_count)).getText().toString());
        assertEquals("XP 300", ((TextView) row.findViewById(R.id.tv_saved_group_cr)).getText().toString());
        // The group gets id 1 in the fresh table, and its member keeps the challenge rating.
        assertEquals("1/4", members(1).get(0).getChallengeRating());

        row.performClick();
        Intent detail = shadowOf(library).getNextStartedActivity();
        assertEquals(GroupDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra(app().getString(R.string.intent_groupId), -1));
    }

    @Test
    public void addingAGroupPutsItsMembersInTheBattleAndFreeUsersOnlyTheFirst() {
        saveGroup("ZEALOTS", 0, "Ayla", "Brom");
        saveGroup("ARMY", 1, "Goblin");
        battleDb();
        SavedLibrary library = openLibrary(new Intent(app(), SavedLibrary.class));

        // The first group's two members join the battle with newly rolled initiatives, not the
        // stored 50.5.
        row(library, R.id.rv_saved_groups, 0).findViewById(R.id.iv_group_add).performClick();
        List<Creature> battle = battlers();
        assertEquals(2, battle.size());
        assertTrue(Double.parseDouble(battle.get(0).getInitiative()) < 23);
        assertEquals("ZEALOTS joins the battle", snackbarText(library));

        // Adding the second group leaves the battle at two rows and shows a dialog instead.
        row(library, R.id.rv_saved_groups, 1).findViewById(R.id.iv_group_add).performClick();
        assertEquals(2, battlers().size());
        assertNotNull(latestDialog());
    }

    @Test
    public void renameAndFactionAreKeptOnBackAndEnemyGroupsShowXp() {
        int id = saveGroup("ARMY", 1, "3x Goblin");
        GroupDetail detail = openGroup(id);
        // An enemy group shows base XP 150 for three goblins and adjusted XP 300.
        assertEquals("Base XP 150 / Adjusted XP 300", ((TextView) detail.findViewById(R.id.tv_group_xp)).getText().toString());

        ((EditText) detail.findViewById(R.id.tiet_group_name)).setText("horde");
        ((Spinner) detail.findViewById(R.id.sp_group_factions)).setSelection(3);
        idle();
        // Switching to faction 3 hides the XP line.
        assertEquals(View.GONE, detail.findViewById(R.id.tv_group_xp).getVisibility());
        // Back saves the name in capitals together with the new faction.
        detail.onBackPressed();

        Cursor group = groupsDb().query("Saved_Parties", null, "_id=" + id, null, null, null, null);
        group.moveToFirst();
        assertEquals("HORDE", group.getString(group.getColumnIndex("name")));
        assertEquals(3, group.getInt(group.getColumnIndex("faction")));
    }

    @Test
    public void upAlsoKeepsTheNewName() {
        int id = saveGroup("ARMY", 1, "Goblin");
        GroupDetail detail = openGroup(id);
        ((EditText) detail.findViewById(R.id.tiet_group_name)).setText("Warband");
        // Up saves as well, with the same capitalisation.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
        Cursor group = groupsDb().query("Saved_Parties", new String[]{"name"}, "_id=" + id, null, null, null, null);
        group.moveToFirst();
        assertEquals("WARBAND", group.getString(0));
    }

    @Test
    public void addsACreatureInGroupMode() {
        int id = saveGroup("ARMY", 1, "Goblin");
        GroupDetail detail = openGroup(id);
        // The menu item opens NewFighters in group mode. Its add writes the new creature to the
        // group after the existing Goblin, and the snackbar says it joins the group.
        shadowOf(detail).clickMenuItem(R.id.action_add_creature_to_group);
        NewFighters add = NewFightersTest.open(shadowOf(detail).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.tiet_new_name)).setText("Orc");
        shadowOf(add).clickMenuItem(R.id.action_add_creature);

        assertEquals("Orc", members(id).get(1).getName());
        assertEquals("Orc joins the group", snackbarText(add));
    }

    @Test
    public void premiumAddsALibraryMonsterToTheGroup() {
        MainActivity.IS_PREMIUM = true;
        int id = saveGroup("ARMY", 1, "Goblin");
        GroupDetail detail = openGroup(id);
        shadowOf(detail).clickMenuItem(R.id.action_add_monster_to_group);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(MonstersLibrary.class.getName(), intent.getComponent().getClassName());

        MonstersLibrary library = MonstersLibraryTest.open(intent);
        MonstersLibraryTest.addMonster(library, "Orc");
        Creature orc = members(id).get(1);
        // Adding Orc from the library copies its challenge rating, hit points and armour class
        // into the member.
        assertEquals("Orc 1/2 15 13", orc.getName() + " " + orc.getChallengeRating() + " " + orc.getHitPoints() + " " + orc.getArmorClass());
    }

    @Test
    public void editsAMemberAlsoAfterADrag() throws Exception {
        int id = saveGroup("ARMY", 1, "Orc", "Goblin");
        GroupDetail detail = openGroup(id);
        RecyclerView list = detail.findViewById(R.id.rv_group_detail);
        // Fetching row 1 lays out the list so both view holders exist for onMove.
        row(detail, R.id.rv_group_detail, 1);
        // The drag swaps the two rows on screen, so tapping the first row's initiative opens
        // Goblin. The edit goes to Goblin's own row, which the table still returns second.
        BattleScreenTest.touchCallback(list).onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        row(detail, R.id.rv_group_detail, 0).findViewById(R.id.tv_item_initiative).performClick();
        NewFighters edit = NewFightersTest.open(shadowOf(detail).getNextStartedActivity());
        assertEquals("Goblin", ((EditText) edit.findViewById(R.id.tiet_new_name)).getText().toString());
        ((EditText) edit.findViewById(R.id.tiet_new_name)).setText("Goblin Boss");
        edit.onBackPressed();
        assertEquals("Goblin Boss", members(id).get(1).getName());
    }

    @Test
    public void swipingTheLastMemberAwaySaysTheGroupIsEmptyAndCanBeUndone() throws Exception {
        int id = saveGroup("ARMY", 1, "Goblin");
        GroupDetail detail = openGroup(id);
        RecyclerView list = detail.findViewById(R.id.rv_group_detail);
        row(detail, R.id.rv_group_detail, 0);
        assertEquals(View.GONE, detail.findViewById(R.id.tv_group_empty).getVisibility());

        // Swiping the only member deletes it from the table at once and shows a snackbar with
        // undo; the empty-group text appears once the list is empty.
        BattleScreenTest.touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), 8);
        assertEquals(0, members(id).size());
        assertEquals(app().getString(R.string.creature_removed), snackbarText(detail));
        waitFor(() -> detail.findViewById(R.id.tv_group_empty).isShown());
        clickSnackbarAction(detail);
        // Undo restores the member with its stored initiative and shows the list again.
        assertEquals("50.5", members(id).get(0).getInitiative());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void putsAMemberIntoTheBattleThatShowsItOnReturn() {
        int id = saveGroup("ARMY", 1, "Goblin", "Orc", "Kobold");
        addBattler("Ayla", 0, 30.5, "3");
        MainActivity main = launchMain();
        // With the battle screen paused and stopped, its adapter still holds one row after
        // GroupDetail adds to the table.
        mainController.pause().stop();
        GroupDetail detail = openGroup(id);
        assertEquals(1, main.mBattleAdapter.getItemCount());
        // The member is copied into the battle with a new roll: bonus 1 and a d20 of 1 to 20 give
        // 2 to 21, plus the fraction, so under 22. The group keeps all three members.
        row(detail, R.id.rv_group_detail, 0).findViewById(R.id.iv_addfromgroup).performClick();

        Creature goblin = battlers().get(1);
        assertEquals("Goblin", goblin.getName());
        assertTrue(Double.parseDouble(goblin.getInitiative()) < 22);
        assertEquals(3, members(id).size());

        // Back on the battle screen, its rows open its own editor and the list reloads.
        detail.finish();
        mainController.restart();
        row(main, R.id.rv_battlefield, 0).findViewById(R.id.ll_item_main).performClick();
        assertFalse(shadowOf(main).getNextStartedActivity().hasExtra("Is a saved creature"));
        mainController.resume();
        waitFor(() -> main.mBattleAdapter.getItemCount() == 2);
    }

    @Test
    public void deletesTheGroupWithItsMembers() {
        int id = saveGroup("ARMY", 1, "Goblin");
        GroupDetail detail = openGroup(id);
        shadowOf(detail).clickMenuItem(R.id.action_delete_group);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(detail.isFinishing());
        assertEquals(0, members(id).size());
        assertEquals(0, SavedGroupsDbHelper.getAllGroups(groupsDb()).getCount());
    }
}
