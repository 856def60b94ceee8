/*
 * Drives the NewFighters screen under Robolectric through its fields, pickers, check boxes,
 * toolbar items, image header and back handling. After each action it reads what reached the
 * battle table and checks the stored name, faction, mode, initiative, challenge rating and image.
 * The static helpers open the screen fresh or from a tapped battle row, type into fields and work
 * the number-picker dialogs. SavedGroupsTest reuses open and editFromBattle's pattern to drive the
 * same screen in group mode.
 */
package com.ixritro.ddinitiative;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixritro.ddinitiative.data.BattleDbHelper;
import com.ixritro.ddinitiative.data.Creature;
import com.ixritro.ddinitiative.views.CheckableTextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding and editing a battler in NewFighters.
 */
public class NewFightersTest extends AppTest {

    /**
     * Builds the activity from the given intent and takes it through setup to a shown state. It
     * then idles so the screen's queued work has run before the caller touches it.
     */
    static NewFighters open(Intent intent) {
        NewFighters activity = Robolectric.buildActivity(NewFighters.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Touches battleDb first so the battle database the screen writes to is in place. The plain
     * intent carries no extras, which makes this the add path, unlike editFromBattle's edit path.
     */
    static NewFighters openNew() {
        battleDb();
        return open(new Intent(app(), NewFighters.class));
    }

    /**
     * Sets the text directly, without key events; the screen reads the field when adding or
     * saving.
     */
    static void type(NewFighters activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    /**
     * Works a number-picker dialog as a user does. The tap on the label opens it, the first
     * NumberPicker found in the dialog's view tree takes the value, and the positive button
     * confirms it.
     */
    static void pick(NewFighters activity, int labelId, int value) {
        activity.findViewById(labelId).performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((NumberPicker) find(dialog.getWindow().getDecorView(), view -> view instanceof NumberPicker)).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed value reach the label before the caller reads it.
        idle();
    }

    @Test
    public void toolbarAddRollsTheInitiativeAndSaysWhoJoins() {
        NewFighters activity = openNew();
        type(activity, R.id.tiet_new_name, "Grek");
        ((Spinner) activity.findViewById(R.id.sp_factions)).setSelection(1);
        type(activity, R.id.tiet_initiative_bonus, "2");
        // With bonus 2, a d20 of 1 to 20 gives 3 to 22, and the tie-break fraction below 1 keeps
        // the stored initiative under 23.
        shadowOf(activity).clickMenuItem(R.id.action_add_creature);

        Creature grek = battlers().get(0);
        double initiative = Double.parseDouble(grek.getInitiative());
        assertTrue(initiative >= 3 && initiative < 23);
        // Spinner position 1 is stored as faction "1", which the snackbar names the Enemies; a
        // normal roll stores mode "0".
        assertEquals("1", grek.getFaction());
        assertEquals("0", grek.getIsStatic());
        // The snackbar shows only the whole part of the stored initiative, so 14.63 would appear
        // as 14.
        assertEquals("Grek joins the Enemies with initiative " + (int) initiative + "!", snackbarText(activity));
    }

    @Test
    public void modeBoxesExcludeEachOtherAndAStaticValueIsKept() {
        NewFighters activity = openNew();
        CheckableTextView isStatic = activity.findViewById(R.id.chk_isStaticInit);
        CheckableTextView advantage = activity.findViewById(R.id.chk_isAdv);
        CheckableTextView disadvantage = activity.findViewById(R.id.chk_isDis);

        // Checking disadvantage after advantage unchecks advantage, so at most one of the two is
        // on.
        advantage.performClick();
        disadvantage.performClick();
        assertFalse(advantage.isChecked());
        assertTrue(disadvantage.isChecked());
        // Checking static in turn clears disadvantage and shows the static initiative field.
        isStatic.performClick();
        assertFalse(disadvantage.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.til_static_initiative_title).getVisibility());

        type(activity, R.id.tiet_new_name, "Statue");
        type(activity, R.id.tiet_static_initiative, "15");
        shadowOf(activity).clickMenuItem(R.id.action_add_creature);
        double initiative = Double.parseDouble(battlers().get(0).getInitiative());
        assertEquals("1", battlers().get(0).getIsStatic());
        // A static 15 is stored with a fraction added, so it lies in [15, 16) and only the whole
        // number is fixed; the mode becomes "1".
        assertTrue(initiative >= 15 && initiative < 16);
    }

    @Test
    public void disadvantageIsStoredAsItsMode() {
        NewFighters activity = openNew();
        activity.findViewById(R.id.chk_isDis).performClick();
        type(activity, R.id.tiet_new_name, "Slowpoke");
        shadowOf(activity).clickMenuItem(R.id.action_add_creature);
        // With disadvantage checked the stored mode is "3", against "0" for a normal roll and "1"
        // for static.
        assertEquals("3", battlers().get(0).getIsStatic());
    }

    @Test
    public void pickersSetTheGroupCountAndTheChallengeRating() {
        NewFighters activity = openNew();
        type(activity, R.id.tiet_new_name, "Goblin");
        ((Spinner) activity.findViewById(R.id.sp_factions)).setSelection(1);
        // Idling lets the spinner selection take effect before the dialogs open.
        idle();
        // The group count is kept apart from the name while editing and is written as a "3x "
        // prefix on add, as asserted below.
        pick(activity, R.id.tv_is_a_group, 3);
        // Picker value 4 shows as challenge rating 1/4, and the text 1/4 is what gets stored.
        pick(activity, R.id.tv_creature_cr, 4);
        assertEquals("Challenge rating: 1/4", ((TextView) activity.findViewById(R.id.tv_creature_cr)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_add_creature);

        assertEquals("3x Goblin", battlers().get(0).getName());
        assertEquals("1/4", battlers().get(0).getChallengeRating());
    }

    @Test
    public void randomNameFillsTheNameField() {
        NewFighters activity = openNew();
        activity.findViewById(R.id.btn_generate_name).performClick();
        // The generated name is one capitalised word of letters only.
        assertTrue(((EditText) activity.findViewById(R.id.tiet_new_name)).getText().toString().matches("[A-Z][a-z]+"));
    }

    @Test
    public void pickedHeaderImageIsStoredAndALongPressClearsIt() {
        // A made-up picker activity is registered for ACTION_OPEN_DOCUMENT on image types, so the
        // header tap has an activity to resolve to in Robolectric's package manager.
        ComponentName picker = new ComponentName("org.example.files", "org.example.files.Picker");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The checked exception is rethrown as an AssertionError so the test needs no throws
            // clause.
            throw new AssertionError(e);
        }
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(picker, filter);
        NewFighters activity = openNew();

        activity.findViewById(R.id.iv_scroll_header).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // The result carries the read and persistable grant flags, and the screen takes a
        // persisted permission on the returned uri, as the next line checks.
        shadowOf(activity).receiveResult(request.intent, NewFighters.RESULT_OK, new Intent().setData(Uri.parse("content://images/7"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertEquals(Uri.parse("content://images/7"), app().getContentResolver().getPersistedUriPermissions().get(0).getUri());
        type(activity, R.id.tiet_new_name, "Ayla");
        // Duplicating while the image is set stores one copy with the picked image. The long press
        // then clears the image, so the toolbar add stores a second battler with the image "null".
        activity.findViewById(R.id.tv_duplicate_creature).performClick();
        activity.findViewById(R.id.iv_scroll_header).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_add_creature);

        // A set is used because the order of the two rows is not checked.
        Set<String> images = new HashSet<>();
        for (Creature added : battlers()) images.add(added.getImage());
        assertEquals(new HashSet<>(Arrays.asList("content://images/7", "null")), images);
    }

    @Test
    public void aStoredHeaderImageIsShownAndATapViewsIt() throws Exception {
        // A real PNG copied into the cache gives the header a file it can decode, and its file uri
        // is written straight into the image column of the added row.
        File image = new File(app().getCacheDir(), "ayla.png");
        Files.copy(new File("stubs/wiki/images/Owlbear.png").toPath(), image.toPath());
        long id = addBattler("Ayla", 0, 17.5, "3");
        ContentValues cv = new ContentValues();
        cv.put("image", Uri.fromFile(image).toString());
        battleDb().update("Battle_Table", cv, "_id=" + id, null);
        NewFighters activity = editFromBattle(0);
        ImageView header = activity.findViewById(R.id.iv_scroll_header);
        // The header image loads after the screen opens, so the test waits for a drawable before
        // tapping.
        waitFor(() -> header.getDrawable() != null);

        // Tapping a header that holds an image opens a view intent on that uri instead of the
        // document picker.
        header.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(image), view.getData());
    }

    @Test
    public void backWithNothingAddedAsksToAddExitOrCancel() {
        NewFighters activity = openNew();
        type(activity, R.id.tiet_new_name, "Ayla");
        // Back with a typed but unadded battler opens a dialog whose neutral button is shown; the
        // positive button adds the battler and finishes the screen.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ayla", battlers().get(0).getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void advancedViewStoresPerceptionArmorAndHitPoints() {
        // Advanced view must be on before the screen opens, since it is what shows the armour
        // class, passive perception and hit point fields.
        setPref(R.string.pref_key_advanced_view, true);
        NewFighters activity = openNew();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.til_title_armorclass).getVisibility());
        type(activity, R.id.tiet_new_name, "Ayla");
        type(activity, R.id.tiet_passiveperc, "14");
        type(activity, R.id.tiet_armorclass, "16");
        type(activity, R.id.tiet_hitpoints, "31");
        shadowOf(activity).clickMenuItem(R.id.action_add_creature);
        Creature ayla = battlers().get(0);
        assertEquals("14 16 31", ayla.getPassivePerception() + " " + ayla.getArmorClass() + " " + ayla.getHitPoints());
    }

    /**
     * Opens the editor as a user does: it launches the battle screen, taps the row at the position
     * and opens the intent that tap started. This way the editor gets whatever extras the battle
     * screen puts in.
     */
    static NewFighters editFromBattle(int position) {
        MainActivity main = launchMain();
        row(main, R.id.rv_battlefield, position).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void tappingARowEditsTheBattlerAndBackSaves() {
        addBattler("3x Goblin", 1, 8.5, "1/4");
        NewFighters activity = editFromBattle(0);
        // The stored name "3x Goblin" is split on load into the name Goblin and a group of 3.
        assertEquals("Goblin", ((EditText) activity.findViewById(R.id.tiet_new_name)).getText().toString());
        assertEquals("A group of 3 creatures", ((TextView) activity.findViewById(R.id.tv_is_a_group)).getText().toString());
        assertEquals("Challenge rating: 1/4", ((TextView) activity.findViewById(R.id.tv_creature_cr)).getText().toString());

        type(activity, R.id.tiet_new_name, "Hobgoblin");
        type(activity, R.id.tiet_static_initiative, "12");
        // Back on an edited battler saves and finishes with no dialog. The name gets its "3x "
        // prefix back, and the static 12 keeps its whole number.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Creature edited = battlers().get(0);
        assertEquals("3x Hobgoblin", edited.getName());
        assertEquals(12, (int) Double.parseDouble(edited.getInitiative()));
    }

    @Test
    public void duplicateAddsACopyAndUpSavesTheDiceRoll() {
        addBattler("Ayla", 0, 17.5, "3");
        NewFighters activity = editFromBattle(0);
        // Duplicate adds a second row at once while the editor stays open on the first.
        activity.findViewById(R.id.tv_duplicate_creature).performClick();
        assertEquals(2, battlers().size());

        // Rolling fills the static initiative field with a whole number, here expected between 3
        // and 22.
        activity.findViewById(R.id.tv_roll_random).performClick();
        int rolled = Integer.parseInt(((EditText) activity.findViewById(R.id.tiet_static_initiative)).getText().toString());
        assertTrue(rolled >= 3 && rolled <= 22);
        // Up saves like back, so the row with id 1, the first one added, holds the rolled whole
        // number.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        int stored = BattleDbHelper.getBattlerByIdAsCV(battleDb(), 1).getAsDouble("initiative").intValue();
        assertEquals(rolled, stored);
    }

    @Test
    public void advancedViewRollsTheHitPointsOfAMatchingLibraryMonster() {
        setPref(R.string.pref_key_advanced_view, true);
        addBattler("Kobold", 1, 8.5, "1/8");
        NewFighters activity = editFromBattle(0);
        View rollHp = activity.findViewById(R.id.tv_roll_monster_hp);
        // The roll-HP button appears only once the name has matched a library monster, so the test
        // waits for it.
        waitFor(() -> rollHp.getVisibility() == View.VISIBLE);

        rollHp.performClick();
        int hitPoints = Integer.parseInt(((EditText) activity.findViewById(R.id.tiet_hitpoints)).getText().toString());
        // The rolled hit points are expected between 0 and 10 for this monster.
        assertTrue(hitPoints >= 0 && hitPoints <= 10);
    }
}
