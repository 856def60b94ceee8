/*
 * Puts the premium product into the static set that the billing classes report as owned, then
 * launches the main activity. Once the posted billing callbacks run, it checks that premium is on
 * in the static flag, the saved preference, the drawer menu and the battle settings screen.
 */
package com.ixritro.ddinitiative.util.shop;

import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import com.ixritro.ddinitiative.AppTest;
import com.ixritro.ddinitiative.MainActivity;
import com.ixritro.ddinitiative.R;
import com.ixritro.ddinitiative.settings.BattleSettings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The one place that pays: test code puts the premium purchase into the stand-in store's
 * inventory, and the app turns its premium parts on from billing's answer.
 */
public class PaidPremiumTest extends AppTest {

    @After
    public void refund() {
        // OWNED_SKUS is static and outlives the test in the same JVM, so it must be cleared or
        // later tests would also run as paid.
        Inventory.OWNED_SKUS.clear();
    }

    @Test
    public void aPurchaseReportedByBillingTurnsPremiumOn() {
        // The product id comes from a string resource, so it matches whatever id the app checks.
        Inventory.OWNED_SKUS.add(app().getString(R.string.dd_init_premium));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Billing setup and the inventory answer are posted to the main looper, so premium is only
        // turned on after this idle.
        idle();

        assertTrue(MainActivity.IS_PREMIUM);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(app().getString(R.string.pref_key_is_premium), false));
        // Once premium is owned, the drawer's go-premium entry is hidden.
        assertFalse(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_gopremium).isVisible());
        BattleSettings options = Robolectric.buildActivity(BattleSettings.class).setup().get();
        // The difficulty-reset control in battle settings is shown only to premium users.
        assertEquals(View.VISIBLE, options.findViewById(R.id.settings_battle_reset_difficulty).getVisibility());
    }
}
