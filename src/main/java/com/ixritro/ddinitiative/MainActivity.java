/*
 * Runs the battle screen. A loader reads the creatures in the battle table, and a RecyclerView
 * shows them ordered by initiative while the screen tracks the current round and the highlighted
 * turn position. Each load goes through onLoadFinished into setEncounterDifficulty, which merges
 * the creatures into allCreaturesInBattle and evaluates difficulty, and then into BattleAdapter.
 * Dialog handlers write edits to the database and swap a freshly queried cursor into the adapter.
 * Round and turn are saved to shared preferences in onPause and read back in onCreate, and the
 * dynamic-roll flag is reread from preferences on every onResume. SwipeCallback reads and writes
 * currentTurnHighlight, mBattleAdapter and mBattleDb directly, so those fields must stay
 * package-visible.
 */
package com.ixritro.ddinitiative;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritro.ddinitiative.MonstersLibrary.MonstersLibrary;
import com.ixritro.ddinitiative.data.BattleDbHelper;
import com.ixritro.ddinitiative.data.Creature;
import com.ixritro.ddinitiative.listcomponents.BattleAdapter;
import com.ixritro.ddinitiative.settings.BattleSettings;
import com.ixritro.ddinitiative.settings.SettingsActivity;
import com.ixritro.ddinitiative.util.Utils;
import com.ixritro.ddinitiative.util.UtilsKt;
import com.ixritro.ddinitiative.util.shop.IabHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own listener for drawer item clicks, adapter row and stat clicks, preference changes
 * and loader callbacks on the battle cursor.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        BattleAdapter.BattleItemClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The loader identifier
     */
    public final int LOADER_ID = 900;

    public static final ArrayList<ContentValues> lastAddedCreatures = new ArrayList<>();

    // flag to check if premium version is installed.
    public static boolean IS_PREMIUM = false;
    /**
     * Controls whether the next and previous turn buttons are shown. onCreate seeds it from
     * preferences with a default of true, and onSharedPreferenceChanged updates it. setEmptyState
     * applies it only when the list is non-empty.
     */
    public static boolean SHOW_TURNS;

    /**
     * Extra key under which BattleSettings returns the view id of the chosen option;
     * onBattleOptionSelected reads it.
     */
    public static final String KEY_OPTIONS_BUTTON_ID = "battle oprion result";
    /**
     * KEY_IS_DYNAMIC is the saved-instance-state key for the dynamic-roll flag.
     * KEY_RANDOM_ENCOUNTER is an intent extra holding a JSON array string of generated monsters,
     * which checkRandomEncounter consumes.
     */
    public final String KEY_IS_DYNAMIC = "is dynamic for all",
                        KEY_RANDOM_ENCOUNTER = "Generated encounter data";

    //The main data
    public static BattleDbHelper battleDbHelper;
    /**
     * Writable database opened once in onCreate and used for every query, edit and delete here and
     * in SwipeCallback.
     */
    SQLiteDatabase mBattleDb;
    /**
     * Package-private so SwipeCallback can swap items and cursors on it.
     */
    BattleAdapter mBattleAdapter;
    //The layout Views
    private RecyclerView rv_BattleView;
    private RelativeLayout rl_premium_header;
    private TextView tv_empty, tv_encounter_difficulty, tv_encounter_xp, tv_turn_title;
    private Button btn_nextRound,
                    btn_nextTurn,
                    btn_prevTurn;
    //RecyclerView layout manager
    private LinearLayoutManager layoutManager;
    //Navigation drawer
    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    //It stores the dialog that is shown now, so that it can be dismissed on pause
    private AlertDialog shownDialog;

//    DIALOG REQUEST CODES
//    battle settings
    public final int CODE_OPTIONS = 846;

    //___In app billing___

    // The helper object
    private IabHelper mHelper;
    // Tag for Log
    private final String TAG = "Billing";

    //__________________

    // current TURN, useful global to be saved
    int roundNumber = 1;
    /**
     * When true, each new round rerolls initiative for non-static creatures. It is toggled from
     * battle settings and persisted under pref_key_is_dynamic.
     */
    boolean isDynamicForAll = false;
    /**
     * Only takes visible effect for premium users, through showDifficultyHeader().
     */
    boolean showDifficultyHeader = true;
    /**
     * Index in the adapter's dataset of the creature whose turn it is. Valid values run from 0 to
     * item count minus one, and SwipeCallback shifts it when rows move or are removed.
     */
    int currentTurnHighlight = 0;

    //An ArrayList of all creatures in battle, used to calculate difficulty of a running battle
    private List<Creature> allCreaturesInBattle = new ArrayList<>();

    /**
     * Builds the views, database handle, drawer, loader, list and gestures. It then restores the
     * dynamic flag, turn and round, and finally adds any generated encounter passed in the
     * launching intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // At this point roundNumber still holds its field default of 1; the title is set again at
        // the end once the saved round is read.
        setBattleTitle();

//        THE DATABASE
        if (battleDbHelper == null) {
            // The helper is static, so it is created only by the first MainActivity and reused by
            // later instances.
            battleDbHelper = new BattleDbHelper(this);
        }
        mBattleDb = battleDbHelper.getWritableDatabase();


//        SET FIELDS
        tv_empty = findViewById(R.id.tv_empty);
        tv_encounter_difficulty = findViewById(R.id.tv_encounter_difficulty);
        tv_encounter_xp = findViewById(R.id.tv_encounter_experience);
        tv_turn_title = findViewById(R.id.tv_turn_title);
        // Starts hidden; nextRound updates its text, and setEmptyState hides it again for an empty
        // battle.
        tv_turn_title.setVisibility(View.GONE);
        btn_nextRound = findViewById(R.id.btn_next_round);
//        The turn changing buttons
        btn_nextTurn = findViewById(R.id.btn_next_turn);
        btn_prevTurn = findViewById(R.id.btn_prev_turn);

//        check premium status
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Seeds premium status from the stored flag. setupPremium can later set it from the
        // billing inventory.
        IS_PREMIUM = sharedPreferences.getBoolean(getString(R.string.pref_key_is_premium), false);

        rl_premium_header = findViewById(R.id.rl_premium_header);

//        SideNavigation bar, onNavigationItemSelected is implemented below
        drawer = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this,
                drawer, toolbar,R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // onPause removes this listener and onResume adds it again.
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

//        Navigation view and header initialization
        setupNavigationView();

//        ARRAY ADAPTER AND START DATA RETRIEVAL IN BACKGROUND
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);

//        Recyclerview initializing
        rv_BattleView = findViewById(R.id.rv_battlefield);
        final boolean isLandscape = Utils.isLandscape(this);
        // A landscape screen lays the list out horizontally. setupGestureHelpers swaps the drag
        // and swipe axes to match.
        layoutManager = new LinearLayoutManager(this, isLandscape ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false);
        mBattleAdapter = new BattleAdapter(this);
        rv_BattleView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        rv_BattleView.setLayoutManager(layoutManager);
        rv_BattleView.setAdapter(mBattleAdapter);
        ((SimpleItemAnimator) rv_BattleView.getItemAnimator()).setSupportsChangeAnimations(false);
        setupGestureHelpers();

//        RESTORE DYNAMIC ROLL MODE FOR INITIATIVE
        if (savedInstanceState!=null) {
            // Only runs on recreation. onResume later calls setupByPreferences, which overwrites
            // isDynamicForAll with the stored preference, so the preference value is what remains.
            isDynamicForAll = savedInstanceState.getBoolean(KEY_IS_DYNAMIC);
            setDynamicInitiative();
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SHOW_TURNS = prefs.getBoolean(getString(R.string.pref_key_show_turns), true);
        // The defaults, turn 0 and round 1, describe a fresh battle when nothing was saved yet.
        currentTurnHighlight = prefs.getInt(getString(R.string.pref_key_current_turn), 0);
        // The adapter is told the active position before any data arrives, so the first bind
        // already highlights it.
        mBattleAdapter.setActiveCreaturePosition(currentTurnHighlight);
        roundNumber = prefs.getInt(getString(R.string.pref_key_round_number), 1);
        setBattleTitle();

        // Runs last so that the list view is already attached when generated monsters are added
        // through it.
        checkRandomEncounter();
        UtilsKt.showRateMeIfNeeded(this);
    }

    /**
     * Registers this activity for drawer clicks and marks the creator and generator entries when
     * no monster creation intent is available.
     */
    private void setupNavigationView() {
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Disable creator and generator if any module is missing
        if (UtilsKt.getMonsterCreationIntent(this) == null) {
            // Depends on menu order: the submenu of the second top-level item, whose entries at
            // index 1 and 2 are the creator and generator.
            SubMenu monstersSub = navigationView.getMenu().getItem(1).getSubMenu();
            monstersSub.getItem(1).setActionView(R.layout.menu_component_needed);
            monstersSub.getItem(1).setTitle("Creator");
            monstersSub.getItem(2).setActionView(R.layout.menu_component_needed);
            monstersSub.getItem(2).setTitle("Generator");
        }
    }

    //___________________________REDBOTTOM CLICK METHODS AND PREMIUMIZATION________________________

    private void setupRedButtons() {
        // Called from every onResume, so a changed long-press preference takes effect after
        // returning from settings.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isLong = prefs.getBoolean(getString(R.string.pref_key_longpress), false);
        if (isLong) {
            // In long-press mode, only a long press advances the round. A short click just shows a
            // hint toast, which guards against accidental round changes.
            btn_nextRound.setOnLongClickListener(v -> {
                nextRound();
                // The reroll runs after the round advances, so the new round starts with a fresh
                // initiative order. rerollInitiativeForAll reloads the list.
                if (isDynamicForAll) rerollInitiativeForAll();
                return true;
            });
            btn_nextRound.setOnClickListener(v -> Toast.makeText(this, R.string.long_press_fornext, Toast.LENGTH_SHORT).show());
        } else {
            btn_nextRound.setOnClickListener(v -> {
                nextRound();
                if (isDynamicForAll) {
                    rerollInitiativeForAll();
                }
            });
        }
        btn_nextTurn.setOnClickListener(v -> {
            // Both turn buttons pass their own id; setTurnHighlight decides the direction from it
            // and then the list scrolls to the new index.
            setTurnHighlight(v.getId());
            layoutManager.smoothScrollToPosition(rv_BattleView, null, currentTurnHighlight);
        });
        btn_prevTurn.setOnClickListener(v -> {
            setTurnHighlight(v.getId());
            layoutManager.smoothScrollToPosition(rv_BattleView, null, currentTurnHighlight);
        });
        // Ripple backgrounds are only applied from Lollipop on.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            btn_nextRound.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple));
            btn_nextTurn.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple));
            btn_prevTurn.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple));
        }
    }

    /**
     * Moves or resets the active index. The next-turn id advances by one unless already on the
     * last row: with 5 rows and index 4, 4+1 equals 5, so it returns unchanged. The previous-turn
     * id steps back unless at 0. A value of 0 resets to the top. Any other value keeps the index,
     * pulls it back to the last row if it lies beyond, and reapplies it to the adapter.
     */
    final void setTurnHighlight(int resId) {
        if (resId == R.id.btn_next_turn) {
            if (currentTurnHighlight+1 == mBattleAdapter.getItemCount()) {
                return;
            }
            currentTurnHighlight++;
        } else if (resId == R.id.btn_prev_turn) {
            if (currentTurnHighlight == 0) {
                return;
            }
            currentTurnHighlight--;
        }
        // This check sits after the direction branches; the two button ids fall through to the
        // clamp in the else branch.
        if (resId == 0) {
            currentTurnHighlight = 0;
        } else if (currentTurnHighlight > mBattleAdapter.getItemCount()-1) {
            currentTurnHighlight = mBattleAdapter.getItemCount()-1;
        }
        // Every path that doesn't return early pushes the final index to the adapter so the
        // highlight redraws.
        mBattleAdapter.setActiveCreaturePosition(currentTurnHighlight);
    }

    //_________________________AFTER ACTIVITY EVENTS____________________________________________

    /**
     * Dismiss open dialogs and save turn and round on pause
     */
    @Override
    protected void onPause() {
        // Dismisses at most one open dialog, the activity's own first and otherwise the adapter's.
        // It then saves turn and round asynchronously with apply() so onCreate can restore them.
        super.onPause();
        drawer.removeDrawerListener(drawerToggle);
        if (shownDialog!=null) {
            shownDialog.dismiss();
        } else {
            if (mBattleAdapter.shownDialog != null) {
                mBattleAdapter.shownDialog.dismiss();
            }
        }
        //Save last selected values
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putInt(getString(R.string.pref_key_current_turn), currentTurnHighlight)
                .putInt(getString(R.string.pref_key_round_number), roundNumber)
                .apply();
    }

    /**
     * Set up buttons, premium state, data and preferences on resume
     */
    @Override
    protected void onResume() {
        // Reapplies button listeners and the premium state, then restarts the loader so changes
        // made in other screens while this one was paused are re-queried. Finally it reloads the
        // preference-driven settings.
        super.onResume();
        setupRedButtons();

        //Check if premium is active
        if (IS_PREMIUM) {
            // Premium already known: unlock the UI without contacting billing. Otherwise
            // setupPremium asks the billing inventory.
            activatePremiumFeatures();
        } else {
            setupPremium();
        }

        drawer.addDrawerListener(drawerToggle);
        //Restart the loader that manages data
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        setupByPreferences();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously, so the flag is on disk before the activity is gone. The
        // change listener is then unregistered.
        prefs.edit().putBoolean(getString(R.string.pref_key_is_dynamic), isDynamicForAll).commit();
//        Turn off shared preferences
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept in the bundle so onCreate can restore it on recreation.
        outState.putBoolean(KEY_IS_DYNAMIC, isDynamicForAll);
    }

    //____________________________BOTTOM BUTTONS INTERACTIONS AND MANAGEMENT___

    /**
     * Next round: it increments the round counter and resets the turn highlight
     */
    private void nextRound() {
        // Scrolls to the top, bumps the round, refreshes both round labels, and resets the active
        // turn to the first creature through setTurnHighlight(0).
        layoutManager.smoothScrollToPosition(rv_BattleView, null, 0);
        roundNumber++;
        tv_turn_title.setText(getString(R.string.round_space) +String.valueOf(roundNumber));
        setBattleTitle();
        setTurnHighlight(0);
    }

    /**
     * Set activity title to battle: round number
     */
    private void setBattleTitle() {
        // Title is the battle label, a colon, the round label and the number, for example round 3
        // ends in "3".
        setTitle(getString(R.string.battle)+": "+getString(R.string.round_space)+String.valueOf(roundNumber));
    }

    /**
     * When difficulty is recalculated, or battle is resetted, turn count should be too.
     */
    private void resetTurnNumber() {
        // Only resets the round; callers that also need the first turn reset currentTurnHighlight
        // themselves.
        roundNumber = 1;
        setBattleTitle();
    }

    @Override
    public void onBackPressed() {
        // This local lookup shadows the drawer field but finds the same layout.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Back only leaves the screen when the drawer is already closed.
            super.onBackPressed();
        }
    }

    //____________________OVERRIDE ON CREATE OPTIONS MENU_____________________________________________________

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_battle, menu);
        // Returning true makes the inflated battle menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            //ADD NEW BATTLE MEMBER CLICK
            case R.id.action_add_new_battler:
                // Opened with no extras, unlike onBattleItemClick, which passes the editing
                // extras.
                startActivity(new Intent(MainActivity.this, NewFighters.class));
                break;
            case R.id.nav_settings_test:
                //Open battle settings, result handled in onActivityResult
                startActivityForResult(new Intent(this, BattleSettings.class), CODE_OPTIONS);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results from battle settings are handled; a cancelled settings screen
        // changes nothing.
        if (requestCode==CODE_OPTIONS && resultCode==RESULT_OK) {
            onBattleOptionSelected(data);
        }
    }

    private void onBattleOptionSelected(@NonNull Intent data) {
        // Falls back to 1 when the extra is absent. The switch then runs the action for the option
        // view id that was returned.
        @IdRes int resId = data.getIntExtra(KEY_OPTIONS_BUTTON_ID, 1);
        switch (resId) {
            case R.id.settings_battle_help:
                showHelpDialog();
                break;
            case R.id.settings_battle_showhide_difficulty:
                // Flips the local preference; the header only changes for premium users.
                showDifficultyHeader = !showDifficultyHeader;
                showDifficultyHeader();
                break;
            case R.id.settings_battle_new:
                startNewBattle(false);
                break;
            case R.id.settings_battle_reroll:
                showMassRerollDialog();
                break;
            case R.id.settings_battle_save_group:
                showAddGroupDialog();
                break;
            case R.id.settings_battle_dynamic:
                // onActivityResult runs before onResume, and onResume rereads the flag from
                // preferences. It is therefore committed synchronously here, or the toggle would
                // be reverted immediately.
                isDynamicForAll = !isDynamicForAll;
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean(getString(R.string.pref_key_is_dynamic), isDynamicForAll)
                        .commit();
                Snackbar.make(findViewById(R.id.content_main), getString(isDynamicForAll ? R.string.dynamic_mode : R.string.static_mode), Snackbar.LENGTH_LONG)
                        .show();
                // Updates the shuffle icon on the next-round button to the new mode.
                setDynamicInitiative();
                break;
            case R.id.settings_battle_manual_init:
                showManualInitsDialog();
                break;
            case R.id.settings_battle_new_keep:
                startNewBattle(true);
                break;
            case R.id.settings_battle_reset_difficulty:
                resetEncounterDifficultyDialog();
                break;
        }
    }

    //______________________ALERT DIALOGS AND BATTLE SETTINGS MANAGEMENT________

    /**
     * A simple help dialog
     */
    private void showHelpDialog() {
        // Kept in shownDialog so onPause can dismiss it; the positive button clears the reference.
        shownDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.action_help)+"!")
                .setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_condition_unconscious))
                .setMessage(R.string.dialog_help_message)
                .setPositiveButton(R.string.got_it, (dialog, id) -> {
                    shownDialog = null;
                    dialog.dismiss();
                }).show();
    }

    /**
     * Add a group of monsters to the library
     */
    private void showAddGroupDialog() {
        // Asks which part of the battle to save, then hands the checked radio id to saveAsGroup.
        shownDialog = new AlertDialog.Builder(this, R.style.DialogBlackRed)
                .setView(R.layout.dialog_save_as_group)
                .setTitle(R.string.new_group)
                .setPositiveButton(R.string.ok, ((dialog, which) -> {
                    // The radio group lives in the dialog's inflated view, so it is looked up
                    // through the Dialog after the button is pressed.
                    saveAsGroup(((RadioGroup) ((Dialog) dialog).findViewById(R.id.rg_group_selection)).getCheckedRadioButtonId());
                    shownDialog = null;
                })).setNegativeButton(R.string.cancel, (dialog, which) -> shownDialog = null)
                .show();
}

    /**
     * Save actual creatures as a group
     *
     * @param checkedButtonId the checked button int id, from the group
     */
    private void saveAsGroup (int checkedButtonId) {
        // Maps the checked radio to a faction: heroes 0, enemies 1, others 2, and -1 when nothing
        // matches. Factions 0 and 1 fetch ids by faction, while faction 2 collects every non-hero.
        int faction = -1;
        String[] ids = null;
        if (checkedButtonId == R.id.rb_save_heroes) {
            faction = 0;
        } else if (checkedButtonId == R.id.rb_save_enemies) {
            faction = 1;
        } else if (checkedButtonId == R.id.rb_save_others) {
            faction = 2;
        }
        if (faction < 2) {
            ids = BattleDbHelper.getBattlersIdByFaction(mBattleDb, faction);
        } else {
            ids = BattleDbHelper.getAllNonHeroes(mBattleDb);
        }
        // With no faction chosen or no matching creatures, a snackbar is shown. Otherwise the
        // faction and id array go to SavedLibrary, which performs the save.
        if (faction == -1 || ids.length==0) {
            Snackbar.make(rv_BattleView, R.string.no_creatures, Snackbar.LENGTH_LONG).show();
        } else {
            Intent saveIntent = new Intent(this, SavedLibrary.class);
            saveIntent.putExtra(getString(R.string.intent_faction), faction);
            saveIntent.putExtra(getString(R.string.intent_idArray), ids);
            startActivity(saveIntent);
        }
    }

    /**
     * Show a dialog to change initiatives manually
     */
    private void showManualInitsDialog() {
//        First, see if the mBattleAdapter is empty or not
        List<Creature> mCreatures = mBattleAdapter.getDataset();
        // Rows are added in dataset order, and the OK handler maps row i back to the creature it
        // was built from, even if the adapter reloads while the dialog is open.
        if (mCreatures.size() > 0) {
            // Created without showing so the rows and the positive button can be attached first.
            shownDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_manualinit)
                    .setIcon(R.mipmap.ic_edit_white_shadow_48px)
                    .setNeutralButton(getString(R.string.action_cancel), (dialog, id) -> {
                        dialog.dismiss();
                        shownDialog = null;
                    }).create();
            final LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_manual_init, null);
            final LinearLayout containerLayout = dialogLayout.findViewById(R.id.dialog_manual_init_container);
            for (Creature mCreature: mCreatures) {
                String name = mCreature.getName();
                View rowLayout = inflater.inflate(R.layout.row_dialog_manual, null);
                TextView nameTextView = rowLayout.findViewById(R.id.row_manualdialog_name);
                nameTextView.setText(name);
                // The faction string is parsed to pick the accent colour of the name.
                nameTextView.setTextColor(Utils.getColorAccentByFaction(this, Integer.parseInt(mCreature.getFaction())));
                AppCompatEditText editManual = rowLayout.findViewById(R.id.row_manualdialog_init);
                rowLayout.findViewById(R.id.row_manualdialog_less1).setOnClickListener(redButtonsListener(editManual));
                rowLayout.findViewById(R.id.row_manualdialog_plus1).setOnClickListener(redButtonsListener(editManual));
                // Only faction "1" rows are prefilled with their normalized initiative; the others
                // start blank.
                if (mCreature.getFaction().equals("1")) {
                    editManual.setText(mCreature.getNormalizedInitiative());
                }
                containerLayout.addView(rowLayout);
            }
            // On OK, each row's text becomes that creature's initiative and is written to the
            // database. The list is then re-queried by initiative so it re-sorts.
            shownDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.ok), (dialog, id) -> {
                for (int i = 0; i<containerLayout.getChildCount();i++) {
                    Creature creature = mCreatures.get(i);
                    String init = ((AppCompatEditText) containerLayout.getChildAt(i).findViewById(R.id.row_manualdialog_init))
                            .getText().toString();
                    // A blank field is stored as "0".
                    init = init.isEmpty() ? "0" : init;
                    creature.setInitiative(init);
                    BattleDbHelper.editBattler(mBattleDb, Utils.creatureToContentValues(creature));
                }
                mBattleAdapter.swapCursor(BattleDbHelper.getAllBattlersByInitiative(mBattleDb));
                shownDialog = null;
            });
            shownDialog.setView(dialogLayout);
            shownDialog.show();
        } else {
            Snackbar.make(rv_BattleView, R.string.no_creatures_inbattle, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the click handler for the minus-one and plus-one buttons of one row. Text that isn't
     * a number counts as 0, so an empty field with plus gives "1", and "7" with minus gives "6".
     */
    private View.OnClickListener redButtonsListener(AppCompatEditText editInitBox) {
        return button -> {
            int currentInit = 0;
            try {
                currentInit = Integer.parseInt(editInitBox.getText().toString());
            } catch (NumberFormatException nfe) {}
            switch (button.getId()) {
                case R.id.row_manualdialog_less1:
                    currentInit--;
                    break;
                case R.id.row_manualdialog_plus1:
                    currentInit++;
                    break;
                default:
                    break;
            }
            editInitBox.setText(String.valueOf(currentInit));
        };
    }

    /**
     * Show a dialog before re-rolling initiative for every member
     */
    private void showMassRerollDialog() {
        // Confirmation before rerolling every creature; both buttons clear shownDialog.
        shownDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_massreroll)
                .setIcon(R.mipmap.ic_shuffle_white_48dp)
                .setMessage(R.string.dialog_message_massreroll)
                .setPositiveButton(R.string.action_yeah, (dialog, id) -> {
                    rerollInitiativeForAll();
                    shownDialog = null;
                })
                .setNegativeButton(getString(R.string.action_nope), (dialog, id) -> {
                    dialog.dismiss();
                    shownDialog = null;
                }).show();
    }

    /**
    *Show or hide the dynamic initiative icon on the next round button
     */
    private void setDynamicInitiative () {
        // Dynamic mode puts a shuffle icon on the right of the next-round button, sized to the
        // button's text size. For example, 42px text gives 42x42 bounds, with 50px side padding.
        // Static mode removes the icon and zeroes the padding.
        if (isDynamicForAll) {
            Drawable shuffleIcon = ContextCompat.getDrawable(this, R.mipmap.ic_shuffle_black_48dp);
            int iconSize = (int) btn_nextRound.getTextSize();
            shuffleIcon.setBounds( 0, 0, iconSize, iconSize);
            btn_nextRound.setCompoundDrawablePadding(5);
            btn_nextRound.setPadding(50, 0,50,0);
            btn_nextRound.setCompoundDrawables(null, null, shuffleIcon, null);
        } else {
            btn_nextRound.setCompoundDrawables(null, null, null, null);
            btn_nextRound.setPadding(0,0,0,0);
        }
    }

    /**
     * Routes drawer items to their screens or to battle settings. It always closes the drawer and
     * reports the item as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_saved_library) {
            startActivity(new Intent(this, SavedLibrary.class));
        } else if (id == R.id.nav_monsters_library) {
            startActivity(new Intent(this, MonstersLibrary.class));
        } else if (id == R.id.nav_monsters_create) {
            UtilsKt.startNewMonsterCreation(this);
        } else if (id == R.id.nav_generate_encounter) {
            UtilsKt.startEncounterGenerator(this);
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.nav_gopremium) {
            Utils.showGoToPremium(this);
        } else if (id == R.id.nav_settings_test) {
            // Same request code as the toolbar entry, so the result takes the same path through
            // onBattleOptionSelected.
            startActivityForResult(new Intent(this, BattleSettings.class), CODE_OPTIONS);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Start a new battle. From scratch, or keeping everyone but the enemies
     */
    private void startNewBattle(boolean onlyEnemies) {
        // After confirmation, deletes either only the enemies or everyone. It then re-queries the
        // list, updates the empty state, returns to round 1, clears the difficulty and moves the
        // highlight to the first row.
        new AlertDialog.Builder(this)
                .setTitle(R.string.cant_wait)
                .setIcon(R.mipmap.additions)
                .setMessage(R.string.question_start_battle)
                .setPositiveButton(R.string.action_sure, (dialog, which) -> {
                    if (onlyEnemies) {
                        BattleDbHelper.destroyEnemiesInBattle(mBattleDb);
                    } else {
                        BattleDbHelper.destroyEveryoneInBattle(mBattleDb);
                    }
                    mBattleAdapter.swapCursor(BattleDbHelper.getAllBattlersByInitiative(mBattleDb));
                    setEmptyState(mBattleAdapter);
                    resetTurnNumber();
                    // resetDifficulty also restarts the loader, so the difficulty is rebuilt from
                    // the creatures that remain.
                    resetDifficulty();
                    currentTurnHighlight = 0;
                    mBattleAdapter.setActiveCreaturePosition(currentTurnHighlight);
                })
                .setNegativeButton(getString(R.string.action_nope), (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * A generated encounter arrives as a JSON array string in the launching intent. It is added to
     * the battle through the list view, and the extra is then removed so a later call on the same
     * intent adds nothing again.
     */
    private void checkRandomEncounter() {
        //Check if generated encounter intent has been sent and load it
        Intent intent = getIntent();
        if (intent.hasExtra(KEY_RANDOM_ENCOUNTER)) {
            JSONArray answer;
            try {
                answer = new JSONArray(intent.getStringExtra(KEY_RANDOM_ENCOUNTER));
                UtilsKt.addMonsters(rv_BattleView, answer);
                intent.removeExtra(KEY_RANDOM_ENCOUNTER);
            } catch (JSONException jse) {
                // Malformed JSON is only logged, and the extra is left in place.
                jse.printStackTrace();
            }
        }
    }

    //_________________________DIALOG AND CREATURE EDITING____________________________________

    @Override
    public void onBattleItemClick(int positionInDataset, int databaseId) {
        // The three extras put NewFighters into edit mode for the creature at this list position
        // and database id.
        final Intent editIntent = new Intent(MainActivity.this, NewFighters.class);
        editIntent.putExtra("Is editing", true)
                .putExtra("Position in index", positionInDataset)
                .putExtra("ID in the database", databaseId);
        startActivity(editIntent);
    }

    @Override
    public void onInitiativeClick(int position) {
        showConditionListDialog(position);
    }

    @Override
    public void onPerceptionClick(int position, View v) {
        showNumberSetterDialog(position, v);
    }

    @Override
    public void onArmorClassClick(int position, View v) {
        showNumberSetterDialog(position, v);
    }

    @Override
    public void onHitPointsClick(int position, View v) {
        showNumberSetterDialog(position, v);
    }

    /**
     * Shows one checkbox per condition name. Each checkbox id is resolved at runtime as "chk_"
     * plus the name, and each description string as "desc_" plus the name. The selection starts
     * from the creature's existing conditions, and the dismiss listener writes it back to the
     * adapter however the dialog closes, whether by OK, back or onPause.
     */
    private void showConditionListDialog(int position) {
        final ArrayList<String> selectedConditionsList = new ArrayList<>();
        final String[] conditions = getResources().getStringArray(R.array.conditions);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_conditions)
                .setPositiveButton(R.string.ok, (dialogInterface, view) -> dialogInterface.dismiss())
                .setOnDismissListener(dialogInterface -> {
                    shownDialog = null;
                    mBattleAdapter.setCreatureConditions(position, selectedConditionsList);
                })
                .create();
        // Stored so onPause can dismiss it, which still triggers the write-back.
        shownDialog = dialog;

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_conditions_constr, null);
        dialog.setView(dialogView);
        final TextView tv_desc = dialogView.findViewById(R.id.tv_dialog_condition_description);
        String[] existingConditions = mBattleAdapter.getCreatureByPosition(position).getConditions();

        final Resources resources = getResources();
        final String packageName = getPackageName();

        for (final String condition: conditions) {
            final CheckBox conditionButton =  dialogView.findViewById(resources.getIdentifier("chk_"+condition,"id", packageName));
            if (existingConditions!=null) {
                // Pre-checked boxes are also added to the selection list, so an untouched dialog
                // writes back the same conditions.
                if (Arrays.asList(existingConditions).contains(condition)) {
                    conditionButton.setChecked(true);
                    selectedConditionsList.add(condition);
                }
            }
            conditionButton.setOnClickListener(view -> {
                if (conditionButton.isChecked()) {
                    // Checking a box adds the condition and shows its description, with the
                    // capitalized name as the dialog title. Unchecking removes it from the list.
                    selectedConditionsList.add(condition);
                    tv_desc.setText(getString(resources.getIdentifier("desc_"+condition,"string", packageName)));
                    dialog.setTitle(Utils.capitalizeFirstLetter(condition));
                } else {
                    selectedConditionsList.remove(condition);
                }
            });
        }
//       tablet or smartphone?
        if (Utils.isLandscape(this) || Utils.isTablet(this)) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        } else {
            dialog.show();
        }
    }

    /**
     * Show a simple dialog which sets HP or AC or Perception
     * @param position the creature position in the dataset
     * @param v         the view that was clicked
     */
    private void showNumberSetterDialog(int position, View v) {
        // Edits armor class, hit points or passive perception. The clicked view's id selects which
        // field is shown in the title and icon, and which field is written on OK.
        Creature mCreature = mBattleAdapter.getCreatureByPosition(position);
        String titleText = null;
        String valueText = null;
        Drawable drawableIcon = null;
        switch (v.getId()) {
            case R.id.tv_armorclass:
                titleText = getString(R.string.armor_class);
                valueText = mCreature.getArmorClass();
                drawableIcon = ContextCompat.getDrawable(this, R.mipmap.ic_shield);
                break;
            case R.id.tv_hitpoints:
                titleText = getString(R.string.hit_points);
                valueText = mCreature.getHitPoints();
                drawableIcon = ContextCompat.getDrawable(this, R.mipmap.ic_hearth);
                break;
            case R.id.tv_passivePerception:
                titleText = getString(R.string.passive_perception);
                valueText = mCreature.getPassivePerception();
                drawableIcon = ContextCompat.getDrawable(this, R.mipmap.ic_eye);
                break;
        }
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_value_setter, null);
        EditText et_set = dialogView.findViewById(R.id.et_numberHolder);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(titleText)
                .setIcon(drawableIcon)
                .setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> {
                    // The text is stored as typed, then the creature is saved and the list is
                    // re-queried.
                    String value = et_set.getText().toString();
                    switch (v.getId()) {
                        case R.id.tv_armorclass:
                            mCreature.setArmorClass(value);
                            break;
                        case R.id.tv_hitpoints:
                            mCreature.setHitPoints(value);
                            break;
                        case R.id.tv_passivePerception:
                            mCreature.setPassivePerception(value);
                            break;
                    }
                    BattleDbHelper.editBattler(mBattleDb, Utils.creatureToContentValues(mCreature));
                    mBattleAdapter.swapCursor(BattleDbHelper.getAllBattlersByInitiative(mBattleDb));
                }).setNeutralButton(getString(R.string.cancel), null)
                .setOnDismissListener(dialogInterface -> shownDialog = null).create();
        dialog.setView(dialogView);
        et_set.setText(valueText);

        // Each step button adds its own label as a signed number. A label of "-5" on a field of
        // "12" gives "7", and a non-numeric field counts as 0.
        View.OnClickListener buttonListener = stepButton -> {
            int prev = 0;
            try {
                prev = Integer.valueOf(String.valueOf(et_set.getText()));
            } catch (NumberFormatException nfe) {}
            String numToSumString = ((Button) stepButton).getText().toString();
            et_set.setText(String.valueOf(prev + Integer.parseInt(numToSumString)));
        };

        dialogView.findViewById(R.id.btn_dialog_lessone).setOnClickListener(buttonListener);
        dialogView.findViewById(R.id.btn_dialog_lessfive).setOnClickListener(buttonListener);
        dialogView.findViewById(R.id.btn_dialog_plusone).setOnClickListener(buttonListener);
        dialogView.findViewById(R.id.btn_dialog_plusfive).setOnClickListener(buttonListener);
        dialogView.findViewById(R.id.btn_dialog_lesstwenty).setOnClickListener(buttonListener);
        dialogView.findViewById(R.id.btn_dialog_plustwenty).setOnClickListener(buttonListener);

        shownDialog = dialog;
        shownDialog.show();
    }

    //____________________LOADER MANAGER AND CALLBACKS_______________________________

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader keeps the last delivered cursor. Restarting the activity hands back that
        // cursor without a new query, while restartLoader builds a new loader that always queries.
        return new AsyncTaskLoader<Cursor>(this) {
            Cursor mBattleDataCursor = null;

            @Override
            protected void onStartLoading() {
                if (mBattleDataCursor != null) {
                    deliverResult(mBattleDataCursor);
                } else {
                    forceLoad();
                }
            }

            @Override
            public Cursor loadInBackground() {
                try {
                    // Runs on the loader's background thread; any failure is logged and yields a
                    // null cursor.
                    return BattleDbHelper.getAllBattlersByInitiative(mBattleDb);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void deliverResult(Cursor creaturesCursor) {
                // Caches the cursor before passing it on, so onStartLoading can redeliver it.
                mBattleDataCursor = creaturesCursor;
                super.deliverResult(creaturesCursor);
            }
        };
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // Difficulty is computed from the cursor before it is swapped into the adapter. The empty
        // state is then set from the updated adapter.
        if (data.getCount() != -1) {
            setEncounterDifficulty(data);
            mBattleAdapter.swapCursor(data);
            setEmptyState(mBattleAdapter);
        }
    }

    /**
     * Nothing to release here; the adapter keeps the last cursor it was given.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    /**
     * Confirmation before clearing the accumulated difficulty data; both buttons clear
     * shownDialog.
     */
    private void resetEncounterDifficultyDialog() {
        shownDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_encdiffreset)
                .setIcon(R.mipmap.ic_refresh_white_48dp)
                .setMessage(R.string.dialog_text_encdiffreset)
                .setPositiveButton(R.string.action_recalculate, (dialog, which) -> {
                    resetDifficulty();
                    shownDialog = null;
                })
                .setNegativeButton(getString(R.string.action_nope), (dialog, which) -> shownDialog = null)
                .show();
    }

    /**
     * Reset tvs and allCreaturesInBattle
     */
    private void resetDifficulty() {
        // Shows Easy and "0 xp" immediately. It then empties allCreaturesInBattle so the next load
        // rebuilds it from only the creatures currently in the table.
        tv_encounter_difficulty.setTextColor(Utils.getColorResource(this, R.color.difficultyEasy));
        tv_encounter_difficulty.setText(R.string.easy);
        String baseXP = "0 xp";
        tv_encounter_xp.setText(baseXP);
        allCreaturesInBattle.clear();
//        when allCreaturesInBattle is cleared, set restart the loader, so everything is recalculated.
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * Set the battle difficulty under the round counter
     * @param activeCreaturesCursor   the cursor from the creature database
     */
    private void setEncounterDifficulty(final Cursor activeCreaturesCursor) {
        // The no-level warning is hidden first and shown again only if recalculateCreatureBase
        // finds a creature without a level. The evaluation uses the accumulated list, not only
        // this cursor, so creatures removed mid-battle still count until a reset.
        switchHasNoLevelError(false);
        final List<Creature> roundCreatures = Utils.creatureListFromCursor(activeCreaturesCursor);
        recalculateCreatureBase(roundCreatures);
        final Pair<String, Integer[]> difficultyEvaluated = Utils.evaluateEncounterDifficulty(this, allCreaturesInBattle);

        // Known labels get a localized string and colour; any other label is shown as returned,
        // keeping the previous colour.
        switch (difficultyEvaluated.first) {
            case "Easy":
                tv_encounter_difficulty.setTextColor(Utils.getColorResource(this, R.color.difficultyEasy));
                tv_encounter_difficulty.setText(getString(R.string.easy));
                break;
            case "Medium":
                tv_encounter_difficulty.setTextColor(Utils.getColorResource(this, R.color.difficultyMedium));
                tv_encounter_difficulty.setText(getString(R.string.medium));
                break;
            case "Hard":
                tv_encounter_difficulty.setTextColor(Utils.getColorResource(this, R.color.difficultyHard));
                tv_encounter_difficulty.setText(getString(R.string.hard));
                break;
            case "Deadly":
                tv_encounter_difficulty.setTextColor(Utils.getColorResource(this, R.color.difficultyDeadly));
                tv_encounter_difficulty.setText(getString(R.string.deadly));
                break;
            default:
                tv_encounter_difficulty.setText(difficultyEvaluated.first);
                break;
        }
        // second[0] is the base XP and second[1] the adjusted XP. For example, 450 and 900 read as
        // base label 450 / adjusted label 900.
        tv_encounter_xp.setText(getString(R.string.encounter_base_xp) + " "+ difficultyEvaluated.second[0] +" / "+ getString(R.string.encounter_adjusted_xp) + " " + difficultyEvaluated.second[1]);
    }

    /**
     * Overrides the stored creatures with the new, cleared fight. Does:
     * - Empty check
     * - Level check
     * - Bulk add
     * @param battleCreatures a List of all the creatures in this round
     */
    private void recalculateCreatureBase(List<Creature> battleCreatures) {
        // Merges this load into allCreaturesInBattle by id. Matching ids are replaced with the
        // newer creature, new ids are appended and absent ones are kept. Stored [A, B] merged with
        // the cursor [B', C] gives [A, B', C]. On an empty store everything is copied first, and
        // the loop then replaces each entry with itself.
        if (allCreaturesInBattle.size() == 0) {
            allCreaturesInBattle.addAll(battleCreatures);
        }
        boolean containsEmpty = false;
        for (Creature user: battleCreatures) {
            final String CR = user.getChallengeRating();
            //check players and friendly for empty values
            final int faction = Integer.parseInt(user.getFaction());
            // Factions 0, 1 and 2 with a challenge rating equal to the not-defined string raise
            // the no-level flag.
            if ((faction == 0 || faction == 1 || faction == 2) && CR.equals(getString(R.string.not_defined))) {
                containsEmpty = true;
            }
            final String userID = user.getId();
            boolean added = true;
            for (int i = 0; i<allCreaturesInBattle.size(); i++) {
                if (userID.equals(allCreaturesInBattle.get(i).getId())) {
                    allCreaturesInBattle.set(i, user);
                    added = false;
                    break;
                }
            }
            if (added) {
                allCreaturesInBattle.add(user);
            }
        }
        switchHasNoLevelError(containsEmpty);
    }

    /**
     * The warning icon appears only for premium users. Tapping it opens an explanation dialog,
     * which isn't tracked in shownDialog.
     */
    private void switchHasNoLevelError(boolean hasEmptyLevelField) {
        ImageView errorIcon = findViewById(R.id.iv_error_nolevel);
        if (hasEmptyLevelField && IS_PREMIUM) {
            errorIcon.setVisibility(View.VISIBLE);
            errorIcon.setOnClickListener(v -> {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_nolevel)
                        .setIcon(R.mipmap.ic_warning_yellow_48dp)
                        .setMessage(R.string.dialog_message_nolevel)
                        .setPositiveButton(R.string.dialog_ok_nolevel, (dialog, which) -> dialog.dismiss())
                        .show();
            });
        } else {
            errorIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shows an empty label if there are no battlers loaded
     *
     * @param adapter the adapter which is to be checked
     */
    final void setEmptyState(BattleAdapter adapter) {
        // An empty or null adapter hides the list, the turn buttons and the premium header. A
        // non-empty one shows turn buttons per SHOW_TURNS and the header per the premium
        // setting.
        if (adapter == null || adapter.getItemCount() == 0) {
            // Empty state: the label gets a fixed 150px height, and the list, turn title, all
            // three buttons and the premium header are hidden.
            tv_empty.setVisibility(View.VISIBLE);
            tv_empty.setHeight(150);
            tv_turn_title.setVisibility(View.GONE);
            rv_BattleView.setVisibility(View.GONE);
            btn_nextRound.setVisibility(View.GONE);
            btn_nextTurn.setVisibility(View.GONE);
            btn_prevTurn.setVisibility(View.GONE);
            //Go away difficulty for premium users
            rl_premium_header.setVisibility(View.GONE);
        } else {
            tv_empty.setVisibility(View.GONE);
            tv_empty.setHeight(0);
            rv_BattleView.setVisibility(View.VISIBLE);
            btn_nextRound.setVisibility(View.VISIBLE);
            // Turn buttons follow SHOW_TURNS, and the header follows the premium and visibility
            // settings.
            showTurns(SHOW_TURNS);
            showDifficultyHeader();
        }
    }

    /**
     * Show next and prev buttons or not
     * @param isShownNow    state
     */
    private void showTurns(boolean isShownNow) {
        // Shows or hides both turn buttons together.
        if (isShownNow) {
            btn_nextTurn.setVisibility(View.VISIBLE);
            btn_prevTurn.setVisibility(View.VISIBLE);
        } else {
            btn_nextTurn.setVisibility(View.GONE);
            btn_prevTurn.setVisibility(View.GONE);
        }
    }

    /**
     * Delete a character with a certain database id
     * @param id    the creature id
     * @return      a boolean, true if battler was deleted
     */
    public boolean deleteCharacterByDBid (int id){
        // Deletes the row with this _id from Battle_Table directly. It returns true when at least
        // one row was removed and doesn't refresh the list itself.
        return mBattleDb.delete("Battle_Table", "_id=" + id, null) > 0;
    }

    /*
 * Roll initiative for all and save to memory. Refresh adapter dataset too
 */
    private void rerollInitiativeForAll() {
        // Rerolls in the database and then restarts the loader, so the list re-sorts and the
        // difficulty is recomputed.
        BattleDbHelper.rerollInitiativeForNonStatic(this, mBattleDb);
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keep-screen-on takes effect immediately. A change to show-turns only updates SHOW_TURNS,
        // and the buttons follow the next time setEmptyState runs.
        if (key.equals(getString(R.string.pref_key_always_on))) {
            findViewById(android.R.id.content).setKeepScreenOn(sharedPreferences.getBoolean(getString(R.string.pref_key_always_on), false));
        } else if (key.equals(getString(R.string.pref_key_show_turns))) {
            SHOW_TURNS = sharedPreferences.getBoolean(getString(R.string.pref_key_show_turns), true);
        }
    }

    /**
     * A simple forwarding method that sets up all the preferences read in the settings
     */
    private void setupByPreferences() {
        // Called from each onResume. Applies keep-screen-on, reloads the dynamic flag, overriding
        // any value restored from the bundle, and refreshes the shuffle icon. It then registers
        // for later preference changes, which onDestroy unregisters.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        findViewById(android.R.id.content).setKeepScreenOn(preferences.getBoolean(getString(R.string.pref_key_always_on), false));
        this.isDynamicForAll = preferences.getBoolean(getString(R.string.pref_key_is_dynamic), false);
        setDynamicInitiative();
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    //___________________AD AND PREMIUM SETTINGS______________________________

    private void setupPremium() {
        // Create and initialize the helper object.
        mHelper = new IabHelper(this, getString(R.string.base64_public_key_p1)+getString(R.string.base64_public_key_p2));

        // Start the setup. When it finishes, the inventory is queried if premium is not active yet.
        final MainActivity activity = this;
        // The inventory is queried only when billing setup succeeds and premium isn't already
        // known. If the premium purchase is found, the flag is committed to preferences so later
        // launches skip billing, and the premium UI is unlocked.
        mHelper.startSetup(result -> {
            //set again premium based on result
            if (result.isSuccess() && !IS_PREMIUM) {
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                try {
                    mHelper.queryInventoryAsync((result1, inventory) -> {
                        // This is the callback for query inventory
                        Log.d(TAG, "Query inventory finished.");

                        // Is it a failure?
                        if (result1.isFailure()) {
                            Log.d(TAG, "Failed to query inventory: " + result1);
                            return;
                        }

                        Log.d(TAG, "Query inventory was successful.");

                        // Do we have the premium upgrade?
                        IS_PREMIUM = inventory.hasPurchase(getString(R.string.dd_init_premium));
                        Log.d(TAG, "User is " + (IS_PREMIUM ? "REGISTERED" : "NOT REGISTERED"));
                        Log.d(TAG, "Initial inventory query finished; enabling menu_battle UI.");
                        if (IS_PREMIUM) {
                            PreferenceManager.getDefaultSharedPreferences(activity)
                                    .edit()
                                    .putBoolean(getString(R.string.pref_key_is_premium), true)
                                    .commit();
                            activatePremiumFeatures();
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // A query already in progress is only logged; premium stays as it was.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * With a non-empty battle, shows the difficulty header and restarts the loader so difficulty
     * is computed and the no-level icon can appear. Always refreshes the options menu and hides
     * the go-premium drawer entry.
     */
    private void activatePremiumFeatures() {
        if (mBattleAdapter != null) {
            //Load difficulty header if battle not empty
            if (mBattleAdapter.getItemCount() != 0) {
                showDifficultyHeader();
                getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
            }
        }
        invalidateOptionsMenu();
        navigationView.getMenu().findItem(R.id.nav_gopremium).setVisible(false);
    }

    /**
     * Show or hide header according to setting and premium status
     */
    private void showDifficultyHeader() {
        // For non-premium users the header is left as it is.
        if (IS_PREMIUM) {
            rl_premium_header.setVisibility(showDifficultyHeader ? View.VISIBLE : View.GONE);
        }
    }

    //________________________GESTURE SETUP_____________________________________

    /**
     * Sets gestures for RecyclerView interaction
     */
    private void setupGestureHelpers() {
        // Chooses the gesture axes from orientation, matching the list direction set in onCreate.
        int dragDirections,
                swipeDirection1,
                swipeDirection2;
        if (Utils.isLandscape(this)) {
            //horizontal list: drag sideways, swipe up or down
            dragDirections = ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT;
            swipeDirection1 = ItemTouchHelper.UP;
            swipeDirection2 = ItemTouchHelper.DOWN;
        } else {
            //vertical list: drag up or down, swipe sideways
            dragDirections = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeDirection1 = ItemTouchHelper.RIGHT;
            swipeDirection2 = ItemTouchHelper.LEFT;
        }

        // Swipe is enabled on both swipe directions together, and each direction is also passed
        // separately so onSwiped can test it.
        final SwipeCallback swipeCallback = new SwipeCallback(this, dragDirections, swipeDirection1 | swipeDirection2, swipeDirection1, swipeDirection2);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(rv_BattleView);
    }
}
