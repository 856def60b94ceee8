/*
 * Shows the app's settings screen: the activity hosts one PreferenceFragmentCompat that fills the
 * content view and builds its entries from the preferences XML resource.
 */
package com.ixritro.ddinitiative.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.ixritro.ddinitiative.R;

/**
 * One switch for each preference the app reads, under its pref_key_* string.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation, since after a recreation the fragment manager restores the
        // fragment itself and a second one would stack on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
