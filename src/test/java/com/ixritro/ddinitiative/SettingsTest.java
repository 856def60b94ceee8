/*
 * Opens SettingsActivity, flips each preference switch through its row in the fragment's list, and
 * checks that the stored shared preference changes. It then checks two switches' effects on a
 * running battle screen. Rows are found on screen by title rather than set in code, so each switch
 * goes through the preference's own click handling.
 */
package com.ixritro.ddinitiative;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixritro.ddinitiative.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The settings screen: a switch for each preference the app reads, and the effects not tested
 * with their screens.
 */
public class SettingsTest extends AppTest {

    /**
     * Keys of every switch the test flips; each must resolve to a TwoStatePreference in the
     * settings fragment.
     */
    static final int[] SWITCHES = {R.string.pref_key_always_on, R.string.pref_key_show_turns, R.string.pref_key_longpress,
            R.string.pref_key_advanced_view, R.string.pref_key_monster_name, R.string.pref_key_wiki_search, R.string.pref_key_is_dynamic};

    static PreferenceFragmentCompat openSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // The preference fragment sits in the activity's content view.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the switch's row, as the user does. */
    static void tap(PreferenceFragmentCompat fragment, int keyId) {
        RecyclerView list = fragment.getListView();
        TwoStatePreference preference = (TwoStatePreference) fragment.findPreference(app().getString(keyId));
        // Scrolling binds the preference's row so it is among the list's children. Rows are
        // matched by title, and a switch with no shown row fails the test.
        fragment.scrollToPreference(preference);
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (preference.getTitle().equals(((android.widget.TextView) row.findViewById(android.R.id.title)).getText())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(preference.getTitle() + " not shown");
    }

    @Test
    public void eachSwitchChangesItsPreference() {
        PreferenceFragmentCompat fragment = openSettings();
        for (int key : SWITCHES) {
            // The state is read first so the check holds whatever the default is.
            boolean before = ((TwoStatePreference) fragment.findPreference(app().getString(key))).isChecked();
            tap(fragment, key);
            // The key is the failure message, naming the switch that did not flip.
            assertNotEquals(app().getString(key), before,
                    PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(app().getString(key), before));
        }
    }

    @Test
    public void keepScreenOnAndTurnButtonsFollowTheSwitches() {
        addBattler("Ayla", 0, 17.5, "1");
        MainActivity main = launchMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_next_turn).getVisibility());

        PreferenceFragmentCompat fragment = openSettings();
        // Keep-screen-on reaches the open battle screen at once, while the turn buttons follow
        // their switch only after a pause and resume.
        tap(fragment, R.string.pref_key_always_on);
        tap(fragment, R.string.pref_key_show_turns);
        assertTrue(main.findViewById(android.R.id.content).getKeepScreenOn());

        mainController.pause().resume();
        waitFor(() -> main.findViewById(R.id.btn_next_turn).getVisibility() == View.GONE);
    }
}
