/*
 * Presents the battle options screen: onCreate wires every option button through
 * setAsOptionButton, so tapping any of them hands that button's view id back to the starting
 * activity as a RESULT_OK result and closes the screen. The two premium-only options are hidden
 * unless MainActivity.IS_PREMIUM is set, and most buttons also get a left icon.
 */
package com.ixritro.ddinitiative.settings

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import com.ixritro.ddinitiative.MainActivity
import com.ixritro.ddinitiative.R

class BattleSettings : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battle_settings)

        // set up and add intent to the all the settings options
        findViewById<Button>(R.id.settings_battle_new)
                .setAsOptionButton(this, R.mipmap.ic_clear_white_48dp)

        findViewById<Button>(R.id.settings_battle_new_keep)
                .setAsOptionButton(this, R.mipmap.ic_star_white_48dp)

        findViewById<Button>(R.id.settings_battle_reroll)
                .setAsOptionButton(this, R.mipmap.ic_autorenew_white_48dp)

        findViewById<Button>(R.id.settings_battle_manual_init)
                .setAsOptionButton(this, R.mipmap.ic_mode_edit_white_48dp)

        findViewById<Button>(R.id.settings_battle_dynamic)
                .setAsOptionButton(this, R.mipmap.ic_shuffle_white_48dp)

        findViewById<Button>(R.id.settings_battle_save_group)
                .setAsOptionButton(this, R.mipmap.ic_group_add_white_48dp)

        // only shown on premium versions
        val difficultyButton = findViewById<Button>(R.id.settings_battle_reset_difficulty)
        // GONE rather than INVISIBLE means the hidden option takes no space in the layout; its
        // listener is still attached, but it cannot be tapped.
        difficultyButton.visibility = if (MainActivity.IS_PREMIUM) View.VISIBLE else View.GONE
        difficultyButton.setAsOptionButton(this, R.mipmap.ic_multiline_chart_white_48dp)

        // only shown on premium versions
        val conditionsButton = findViewById<Button>(R.id.settings_battle_showhide_difficulty)
        conditionsButton.visibility = if (MainActivity.IS_PREMIUM) View.VISIBLE else View.GONE
        conditionsButton.setAsOptionButton(this, R.mipmap.ic_condition_blinded)

        // Help and back pass no icon, yet still return their own id like every other option, so
        // the caller tells them apart only by id.
        findViewById<Button>(R.id.settings_battle_help)
                .setAsOptionButton(this, null)

        findViewById<Button>(R.id.settings_battle_back)
                .setAsOptionButton(this, null)
    }

}

// sets up the settings buttons with intents and icons
private fun Button.setAsOptionButton(activity: Activity, @DrawableRes icon: Int?) {

    this.setOnClickListener {
        val data = Intent()
        // The caller learns which option was chosen only from this view id, and must read it back
        // under this exact key.
        data.putExtra("battle oprion result", this.id)
        activity.setResult(Activity.RESULT_OK, data)
        activity.finish()
    }

    if(icon != null) {
        val drawable: Drawable? = ContextCompat.getDrawable(this.context, icon)
        // setCompoundDrawables draws with the drawable's current bounds, so without this the icon
        // would have no size; here it is 80 by 80 pixels.
        drawable?.setBounds(0, 0, 80, 80)
        this.setCompoundDrawables(drawable, null, null, null)
    }

}
