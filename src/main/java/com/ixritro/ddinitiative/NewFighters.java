/*
 * Builds a screen for adding or editing one combatant and writes it either to the battle table or
 * to the saved-party-members table. onCreate reads the advanced-view preference and the intent
 * extras, wires every view, then calls pickTheRightLayout, which fills the form from a database
 * cursor when an IS_EDITING_KEY extra is present. When editing, back and up both save through
 * editCreature and close the screen; when adding, they go through a save prompt, while the add
 * action and the duplicate button insert rows through addCreature. Fields such as
 * creaturesInGroup, challengeRating, currentImageUri and the three initiative toggles carry state
 * between the pickers and those writes.
 */
package com.ixritro.ddinitiative;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import biz.kasual.materialnumberpicker.MaterialNumberPicker;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.ixritro.ddinitiative.data.BattleDbHelper;
import com.ixritro.ddinitiative.data.Monster;
import com.ixritro.ddinitiative.data.SavedGroupsDbHelper;
import com.ixritro.ddinitiative.util.Utils;
import com.ixritro.ddinitiative.util.UtilsKt;
import com.ixritro.ddinitiative.views.CheckableTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener, so one onClick switch dispatches every tappable view by
 * its id.
 */
@SuppressWarnings("FieldCanBeLocal")
public class NewFighters extends AppCompatActivity implements View.OnClickListener {

    LinearLayoutManager ll_newFighters;
    TextInputEditText et_name, et_initiative_value, et_initiativeBonus;
    TextInputLayout til_initiative, til_initiative_value;
    AppCompatSpinner sp_factionSpinner;
    CheckableTextView chk_isStaticInit, chk_isAdv, chk_isDis;
    ImageButton ibtn_clear;
    ImageView tv_roll_random, tv_roll_monster_hp, iv_scroll_header;
    Button btn_generate;
    TextView tv_duplicate, tv_group, tv_creature_cr;
    /**
     * Read from preferences in onCreate; it shows or hides the stat block fields and gates the
     * monster lookup in setMonster.
     */
    private boolean isAdvanced = false;
    /**
     * Set from whether the intent has the IS_EDITING_KEY extra at all, whatever its value; it
     * hides the add menu item, keeps the initiative value field visible and makes leaving the
     * screen save instead of prompt.
     */
    private boolean isEditing = false;
    private boolean isFromSavedGroups = false;
    /**
     * Starts true so leaving a new form asks before discarding it; cleared when editing or after
     * the add action, after which back and up finish directly.
     */
    private boolean needsToSave = true;
    /**
     * Values above one are written as an "Nx " prefix on the stored name; set from the 1 to 30
     * picker or parsed back out of a stored name.
     */
    private int creaturesInGroup = 1; //if is single
    /**
     * Written verbatim to the challenge_rating column and shown after currentTitle on the rating
     * line.
     */
    private String challengeRating = "Not Defined";
    /**
     * Label prefix chosen by setChallengeRating from the faction, also used as the rating picker's
     * dialog title.
     */
    private String currentTitle = "Hero level";
    /**
     * Null means no header image; saves write it with String.valueOf, so null is stored as the
     * text "null", which the loading code checks for.
     */
    private Uri currentImageUri;
    CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Whole-number text of the stored initiative when editing, compared by editCreature to decide
     * whether to recompute the value.
     */
    private String previousInit;
    /**
     * Request code matched in onActivityResult to recognise the image picker's result.
     */
    public static final int CODE_IMAGE_PICKER = 121;
    private BattleDbHelper dbHelper;
    /**
     * Row being edited; it stays open because changeHeaderTitle reads its faction again on every
     * title update.
     */
    private Cursor mCursor;
    private AppBarLayout appBarLayout;
    /**
     * IS_EDITING_KEY and IS_SAVED_CREATURE_KEY are tested only for presence; ITEM_DB_ID is read as
     * an int row id.
     */
    public static final String IS_EDITING_KEY = "Is editing";
    public static final String ITEM_CLICKED_POSITION = "Position in index";
    public static final String ITEM_DB_ID = "ID in the database";
    public static final String IS_SAVED_CREATURE_KEY = "Is a saved creature";
    //Statblock
    Monster monster;
    TextInputEditText tiet_passive_perception, tiet_armor_class, tiet_hit_points;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the flags and views must be set before pickTheRightLayout fills them,
        // and setScrollToolbar runs last because it reads the currentImageUri that loading may
        // set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editfighter);
        // set the widgets of the layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // recover the actionbar from the layout
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.mipmap.ic_backarrow_white_shadow_72px);


        //Get a DbHelper if none
        dbHelper = MainActivity.battleDbHelper;
        // Falls back to a new helper when MainActivity has not created its shared one.
        if (dbHelper == null) {
            dbHelper = new BattleDbHelper(this);
        }

        //Recover SharedPreferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        isAdvanced = sharedPref.getBoolean(getString(R.string.pref_key_advanced_view), false);

        //Determine whether which source dbHelper to use: group or actual battles
        isEditing = getIntent().hasExtra(IS_EDITING_KEY);
        isFromSavedGroups = getIntent().hasExtra(IS_SAVED_CREATURE_KEY);

        //Get the ids of the different sections of the view
        collapsingToolbarLayout = findViewById(R.id.ctl_edit_fighters);
        appBarLayout = findViewById(R.id.app_bar_layout);

        et_name = findViewById(R.id.tiet_new_name);
        // Losing focus on the name collapses the header and repeats the monster lookup with the
        // finished name.
        et_name.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                //collapse the header when there is no focus on name
                appBarLayout.setExpanded(false, true);

                setMonster(et_name.getText().toString());
            }
        });
        et_initiative_value = findViewById(R.id.tiet_static_initiative);
        et_initiativeBonus = findViewById(R.id.tiet_initiative_bonus);
        til_initiative = findViewById(R.id.til_initiative_title);
        til_initiative_value = findViewById(R.id.til_static_initiative_title);
        sp_factionSpinner = findViewById(R.id.sp_factions);
        // Every faction change relabels the rating line and repeats the monster lookup with the
        // name currently typed.
        sp_factionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                setChallengeRating();
                //update monster
                setMonster(et_name.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        chk_isStaticInit = findViewById(R.id.chk_isStaticInit);
        chk_isAdv = findViewById(R.id.chk_isAdv);
        chk_isDis = findViewById(R.id.chk_isDis);

        ibtn_clear = findViewById(R.id.ibtn_clear);
        tv_roll_random = findViewById(R.id.tv_roll_random);
        tv_roll_monster_hp = findViewById(R.id.tv_roll_monster_hp);
        tv_duplicate = findViewById(R.id.tv_duplicate_creature);
        tv_group = findViewById(R.id.tv_is_a_group);
        tv_creature_cr = findViewById(R.id.tv_creature_cr);
        iv_scroll_header = findViewById(R.id.iv_scroll_header);
        // Add the click listeners to differents views
        chk_isStaticInit.addOnClickListener(this);
        chk_isAdv.addOnClickListener(this);
        chk_isDis.addOnClickListener(this);

        iv_scroll_header.setOnClickListener(this);

        ibtn_clear.setOnClickListener(this);
        tv_roll_random.setOnClickListener(this);
        tv_duplicate.setOnClickListener(this);
        tv_group.setOnClickListener(this);
        tv_creature_cr.setOnClickListener(this);

        iv_scroll_header.setOnClickListener(this);
        // Long press removes the header image; with the uri null, the next save stores "null" and
        // the image is gone from the row.
        iv_scroll_header.setOnLongClickListener(v -> {
            Glide.with(getApplication()).clear(iv_scroll_header);
            currentImageUri = null;
            changeHeaderTitle(false);
            return true;
        });

        btn_generate = findViewById(R.id.btn_generate_name);
        btn_generate.setOnClickListener(this);

        //Pick the layout according to the sharedpreferences, then each if editing.
        pickTheRightLayout();

        setScrollToolbar();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add item is hidden while editing because leaving the screen already saves the edited
        // row.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_creature, menu);
        // check the add creature button
        if (isEditing) {
            MenuItem item = menu.findItem(R.id.action_add_creature);
            item.setVisible(false);
        }
        return true;
    }


    // Manage the differents views depending of the if the flag is enabled or not in the preferences
    private void pickTheRightLayout() {

        // The stat fields are looked up before any branch because addCreature and editCreature
        // read them even when basic mode hides them.
        tiet_passive_perception = findViewById(R.id.tiet_passiveperc);
        tiet_armor_class = findViewById(R.id.tiet_armorclass);
        tiet_hit_points = findViewById(R.id.tiet_hitpoints);

        int mode;
        // VISIBLE in advanced mode, GONE otherwise, so hidden stat fields take no space.
        if (isAdvanced) {
            mode = View.VISIBLE;
        } else {
            mode = View.GONE;
        }
        findViewById(R.id.til_title_passiveperc).setVisibility(mode);
        findViewById(R.id.til_title_armorclass).setVisibility(mode);
        findViewById(R.id.til_title_hitpoints).setVisibility(mode);
        findViewById(R.id.divider_advancedstats).setVisibility(mode);

        if (isEditing) {

            //Since no cancel we dont need the system to signal we need to save
            needsToSave = false;

            //Show challengerating for monster in advanced mode
            setChallengeRating();
            //hide first keyboard
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // SHOW THE ROLL RANDOM
            tv_roll_random.setVisibility(View.VISIBLE);
            // SHOW THE DUPLICATE BUTTON
            tv_duplicate.setVisibility(View.VISIBLE);
            // SHOW THE STATIC INITIATIVE VALUE
            et_initiative_value.setVisibility(View.VISIBLE);
            //SHOW THE FIRST DIVIDER
            findViewById(R.id.divider5).setVisibility(View.VISIBLE);


            // This divider is only touched on non-tablet configurations and only when the inflated
            // layout contains it, hence the null check.
            if (!Utils.isTablet(this)) {
                if (findViewById(R.id.v_grey_init) != null) {
                    //SHOW THE SECOND DIVIDER
                    findViewById(R.id.v_grey_init).setVisibility(View.VISIBLE);
                }
            }
            //HIDE THE THIRD DIVIDER
            findViewById(R.id.ll_divider).setVisibility(View.GONE);


            //Hide the clear button when editing
            ibtn_clear.setVisibility(View.GONE);

            //The bonus and value are already set on the layout. Here we fill up the forms
            try {

                // The row comes from SavedLibrary's saved-groups helper or from the battle helper,
                // keyed by the ITEM_DB_ID extra.
                if (isFromSavedGroups) {
                    mCursor = SavedGroupsDbHelper.getCursorById(SavedLibrary.savedGroupsDbHelper.getReadableDatabase(), getIntent().getExtras().getInt(ITEM_DB_ID));
                } else {
                    mCursor = BattleDbHelper.getCursorById(dbHelper.getReadableDatabase(), getIntent().getExtras().getInt(ITEM_DB_ID));
                }
                // The result of moveToFirst is not checked; with no row the following getInt
                // throws and lands in the catch below.
                mCursor.moveToFirst();

                // Load our values into the EditTexts from our cursor
                previousInit = String.valueOf(mCursor.getInt(mCursor.getColumnIndex("initiative")));
                et_initiative_value.setText(previousInit);
                et_initiativeBonus.setText(mCursor.getString(mCursor.getColumnIndex("initiative_bonus")));
                String nameFromCursor = mCursor.getString(mCursor.getColumnIndex("name"));
                // The count prefix is split off here so the name field holds only the bare name.
                setNameAndCreaturesNumber(nameFromCursor);
                int factionPositionCursor = (mCursor.getInt(mCursor.getColumnIndex("faction")));
                // Faction is stored as the spinner position, so restoring it is a plain position
                // selection.
                sp_factionSpinner.setSelection(factionPositionCursor);

                //Setting up the monster when editing
                setMonster(nameFromCursor);


                String imageFromCursor = mCursor.getString(mCursor.getColumnIndex("image"));
                // Compares with the text "null" because saving a null uri writes that string.
                if (!imageFromCursor.equals("null")) {
                    currentImageUri = Uri.parse(imageFromCursor);
                    Glide.with(getApplication())
                            .load(currentImageUri)
                            .apply(new RequestOptions().fitCenter())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(iv_scroll_header);

                } else {
                    Glide.with(getApplication()).clear(iv_scroll_header);
                }
                // Called after the name is filled so the collapsed title shows it and takes the
                // stored faction's colour.
                changeHeaderTitle(false);

                // Get and set correctly the corresponding checkbox
                // 0 = normal, 1 = static, 2 = advantage, 3 = disadvantage
                int flag = mCursor.getInt(mCursor.getColumnIndex("is_static"));
                switch (flag) {
                    case 0:
                        break;
                    case 1:
                        chk_isStaticInit.setChecked(true);
                        break;
                    case 2:
                        chk_isAdv.setChecked(true);
                        break;
                    case 3:
                        chk_isDis.setChecked(true);
                        break;
                }
                // While editing setValueVisibility forces the value field visible whatever is
                // passed here.
                setValueVisibility(chk_isStaticInit.isChecked());

                //Getting advanced layout input from Cursor
                tiet_passive_perception.setText(mCursor.getString(mCursor.getColumnIndex("passive_perception")));
                tiet_armor_class.setText(mCursor.getString(mCursor.getColumnIndex("armor_class")));
                tiet_hit_points.setText(mCursor.getString(mCursor.getColumnIndex("hit_points")));

                // The group label is only rewritten for groups; a single creature keeps the
                // layout's default text.
                if (creaturesInGroup > 1) {
                    tv_group.setText(getString(R.string.is_agroup) + " " + creaturesInGroup + " " + getString(R.string.creatures));

                }

                //Getting monster challenge rating
                challengeRating = mCursor.getString(mCursor.getColumnIndex("challenge_rating"));
                setChallengeRating();


            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            isEditing = false;
        }
    }

    private void setNameAndCreaturesNumber(String name) {
        // The pair's second value replaces creaturesInGroup and its first fills the name field, so
        // the count is kept out of the editable text and added back as the "Nx " prefix on save.
        Pair<String, Integer> creatureNameAndNum = Utils.pairFromName(name);
        creaturesInGroup = creatureNameAndNum.second;
        et_name.setText(creatureNameAndNum.first);
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click before the action runs.
        Utils.hideKeyboardFrom(NewFighters.this, v);
        switch (v.getId()) {
            // Duplicate inserts a new row from the current form while the edited row itself is
            // only updated on leaving.
            case R.id.tv_duplicate_creature:
                addCreature();
                break;
            case R.id.tv_is_a_group:
                startNumberPicker();
                break;
            case R.id.tv_creature_cr:
                startChallengeRatingPicker();
                break;
            // A non-null drawable means an image is loaded, so tapping opens a viewer instead of
            // the picker.
            case R.id.iv_scroll_header:
                // show the image if there is one, otherwise launch the image picker
                if (iv_scroll_header.getDrawable() != null) {
                    startImageVisualizer();
                } else {
                    startImagePicker();
                }

                break;

            case R.id.tv_roll_random:
                setRandomRollValue();
                break;
            case R.id.btn_generate_name:
                et_name.setText(Utils.generateName(this));
                break;
            case R.id.ibtn_clear:
                resetModule();
                break;
            case R.id.chk_isStaticInit:
            case R.id.chk_isAdv:
            case R.id.chk_isDis:
                setStaticButtonStatus(v);
                break;
        }
    }

    private void startNumberPicker() {
        // The picker always starts at 1 and offers 1 to 30, whatever the current group size is.
        MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(this)
                .minValue(1)
                .maxValue(30)
                .defaultValue(1)
                .backgroundColor(ContextCompat.getColor(this, R.color.colorTransparentWhiteLight))
                .separatorColor(ContextCompat.getColor(this, R.color.colorAccent))
                .textColor(ContextCompat.getColor(this, R.color.white))
                .textSize(20)
                .enableFocusability(false)
                .wrapSelectorWheel(true)
                .build();

        // Falls back to the plural creatures string for the dialog title when no name is typed.
        final String creatureName = (et_name.getText().toString().isEmpty()) ? getString(R.string.creatures) : et_name.getText().toString();

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.how_many) + " " + creatureName + "?")
                .setView(numberPicker)
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {
                    creaturesInGroup = numberPicker.getValue();
                    // For example choosing 4 gives the group label, a space, 4, a space, then the
                    // creatures string.
                    if (creaturesInGroup == 1) {
                        tv_group.setText(getString(R.string.is_a_single));
                    } else {
                        tv_group.setText(getString(R.string.is_agroup) + " " + creaturesInGroup + " " + getString(R.string.creatures));
                    }
                }).show();


    }

    private void startChallengeRatingPicker() {
        // Spinner position 1 is treated as the monster faction, which gets the fractional ratings.
        final boolean monsterFaction = (sp_factionSpinner.getSelectedItemPosition() == 1);

        final MaterialNumberPicker numberPicker = new MaterialNumberPicker.Builder(this)
                .minValue(1)
                .maxValue(31)
                .defaultValue(1)
                .backgroundColor(ContextCompat.getColor(this, R.color.colorTransparentWhiteLight))
                .separatorColor(ContextCompat.getColor(this, R.color.colorAccent))
                .textColor(ContextCompat.getColor(this, R.color.white))
                .textSize(20)
                .enableFocusability(false)
                .wrapSelectorWheel(true)
                .build();
        // The list starts with the not-defined entry, so non-monsters get 31 entries, matching
        // maxValue 31.
        final List<String> ratingList = new ArrayList<>();
        ratingList.add(getString(R.string.not_defined));
        if (monsterFaction) {
            ratingList.add("0");
            ratingList.add("1/8");
            ratingList.add("1/4");
            ratingList.add("1/2");
            // Monsters get 1 + 4 + 30 = 35 entries, so the maximum is raised to 35 to reach every
            // one.
            numberPicker.setMaxValue(35);
        }
        for (int i = 1; i <= 30; i++) {
            ratingList.add(String.valueOf(i));
        }
        final String[] ratings = ratingList.toArray(new String[0]);
        // Set after the maximum so the displayed array covers every picker value from 1 to the
        // maximum.
        numberPicker.setDisplayedValues(ratings);
        new AlertDialog.Builder(this)
                .setTitle(currentTitle)
                .setView(numberPicker)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker starts at 1 and the list's first entry is "not defined", so
                        // value minus one indexes the list; for a monster, value 3 gives ratings[2] =
                        // "1/8".
                        challengeRating = ratings[numberPicker.getValue() - 1];
                        setChallengeRating();
                    }
                }).show();


    }

    private void setChallengeRating() {
        // Positions 0 and 2 get the level label and 1 the challenge label; any other position
        // hides the line and keeps the previous title.
        int currentFaction = sp_factionSpinner.getSelectedItemPosition();

        if (currentFaction == 0 || currentFaction == 2) {
            tv_creature_cr.setVisibility(View.VISIBLE);
            currentTitle = getString(R.string.level);
        } else if (currentFaction == 1) {
            tv_creature_cr.setVisibility(View.VISIBLE);
            currentTitle = getString(R.string.crature_challenge);
        } else {
            tv_creature_cr.setVisibility(View.GONE);
        }
        //e.g. "Player Level: 5""ChallengeRating: 1/4"
        tv_creature_cr.setText(currentTitle + ": " + challengeRating);

    }

    private void setRandomRollValue() {
        // An empty bonus counts as 0; Integer.parseInt throws on text that is not a whole number,
        // such as a lone minus sign.
        final int bonus = Integer.parseInt((et_initiativeBonus.getText().toString().isEmpty()) ? "0" : et_initiativeBonus.getText().toString());
        et_initiative_value.setText(String.valueOf(
                Utils.rollD20(bonus)));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Up follows the same rules as onBackPressed: save when editing, otherwise prompt or
            // finish.
            case android.R.id.home:

                if (isEditing) {
                    editCreature();
                } else {
                    if (needsToSave) {
                        showSaveDialog();
                    } else {
                        finish();
                    }
                }
                break;
            case R.id.action_add_creature:
                Utils.hideKeyboardFrom(NewFighters.this, getCurrentFocus());
                // Clearing the flag stops the exit prompt; each further tap still inserts another
                // row.
                needsToSave = false;
                addCreature();

                break;
            case R.id.action_edit_image:
                startImagePicker();
                break;
        }
        // Returns true for every item, handled or not.
        return true;
    }

    private void showSaveDialog() {

        //hide first keyboard
        Utils.hideKeyboardFrom(NewFighters.this, getCurrentFocus());
        // Add inserts and then closes, Exit closes without saving, and the neutral Cancel has no
        // listener, so it only dismisses the dialog and stays.
        new AlertDialog.Builder(this)
                .setTitle(R.string.wait_a_sec)
                .setMessage(R.string.dialog_warning_addbeforeexit)
                .setIcon(R.mipmap.neutral)
                .setPositiveButton(R.string.add, (dialog, which) -> {
                    dialog.dismiss();
                    addCreature();
                    finish();
                })
                .setNegativeButton(R.string.exit, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setNeutralButton(R.string.cancel, null).show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The edited row's cursor stays open for the title colour until the screen goes.
        if (mCursor != null) mCursor.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful picker result changes the image; every result still refreshes the
        // title below.
        if (requestCode == CODE_IMAGE_PICKER && resultCode == RESULT_OK) {
            AppBarLayout appBarLayout = findViewById(R.id.app_bar_layout);
            // The header is expanded so the newly chosen image is visible.
            appBarLayout.setExpanded(true);
            currentImageUri = resultData.getData();
            // The stored link must still be readable after a restart, so the document picker's
            // grant is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getContentResolver().takePersistableUriPermission(currentImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            Glide.with(getApplication())
                    .load(currentImageUri)
                    .apply(new RequestOptions().fitCenter())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(iv_scroll_header);
        }
        changeHeaderTitle(false);
    }

    private void startImagePicker() {
        Intent intent = new Intent();

        // ACTION_OPEN_DOCUMENT allows the persistable read grant taken in onActivityResult; the
        // older GET_CONTENT path takes no such grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("image/*");
        // The picker is launched only when some app can handle the intent; otherwise the tap does
        // nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, CODE_IMAGE_PICKER);
        }
    }

    private void startImageVisualizer() {
        try {
            // Below KitKat the viewer is not opened and the tap does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(currentImageUri, "image/*");
                startActivity(intent);
            }
        } catch (SecurityException e) {
            // A SecurityException, for example when the read grant on the stored uri is gone,
            // falls back to choosing a new image.
            startImagePicker();
        }
    }


    private void addCreature() {
        View rootView = collapsingToolbarLayout;
        SQLiteDatabase db;
        String tableName;
        // Saved-group creatures go to Saved_Party_Members through SavedLibrary's helper; others go
        // to Battle_Table.
        if (isFromSavedGroups) {
            db = SavedLibrary.savedGroupsDbHelper.getWritableDatabase();
            tableName = "Saved_Party_Members";
        } else {
            db = dbHelper.getWritableDatabase();
            tableName = "Battle_Table";
        }
        ContentValues contentValues = new ContentValues();

        //NAME must add a numbered name if creatures in group is higher than one.
        String name = et_name.getText().toString();
        if (creaturesInGroup > 1) {
            // For example 3 creatures named Goblin are stored as "3x Goblin".
            name = creaturesInGroup + "x " + name;
        }
        contentValues.put("name", name);

        //FACTION
        contentValues.put("faction", sp_factionSpinner.getSelectedItemPosition());

        //IMAGE
        contentValues.put("image", String.valueOf(currentImageUri));

        //INITIATIVE
        int bonus = Integer.parseInt((et_initiativeBonus.getText().toString().isEmpty()) ? "0" : et_initiativeBonus.getText().toString());
        contentValues.put("initiative_bonus", bonus);
        //CHECK IF STATIC
        double initiative;//this initiative var is for the snackbar
        // Static mode stores the typed value plus whatever Utils.rollPriority returns for the
        // bonus, while the snackbar shows only the typed value; advantage and disadvantage pass
        // modes 2 and 3 to rollInitiative.
        if (chk_isStaticInit.isChecked()) {
            contentValues.put("is_static", 1);
            initiative = Integer.parseInt((et_initiative_value.getText().toString().isEmpty()) ? "0" : et_initiative_value.getText().toString());
            contentValues.put("initiative", Utils.rollPriority(this, bonus) + initiative);
        } else if (chk_isAdv.isChecked()) {
            contentValues.put("is_static", 2);
            initiative = Utils.rollInitiative(this, bonus, 2);
            contentValues.put("initiative", initiative);
        } else if (chk_isDis.isChecked()) {
            contentValues.put("is_static", 3);
            initiative = Utils.rollInitiative(this, bonus, 3);
            contentValues.put("initiative", initiative);
        } else {
            // No is_static value is put for normal mode, so the row gets that column's table
            // default.
            initiative = Utils.rollInitiative(this, bonus);
            contentValues.put("initiative", initiative);
        }
        contentValues.put("challenge_rating", challengeRating);

        //ADVANCED
        String passive_perception_input = tiet_passive_perception.getText().toString();
        String armor_class_input = tiet_armor_class.getText().toString();
        String hit_points_input = tiet_hit_points.getText().toString();

        contentValues.put("passive_perception", passive_perception_input);
        contentValues.put("armor_class", armor_class_input);
        contentValues.put("hit_points", hit_points_input);

        if (isFromSavedGroups) {
            // Saved-group rows are tied to the group whose id GroupDetail keeps in its static
            // field.
            contentValues.put("party_id", GroupDetail.currentGroupID);
        }



        /* make sure our operation is atomic by using a transaction
         * it means either the whole operation suceed, either if it's not the case, the database will never
         * keep the result of an unsuccessful transaction*/
        try {
            db.beginTransaction();

            // insert a creature in the database
            db.insert(tableName, null, contentValues);

            db.setTransactionSuccessful();

            //fill last added creatures
            MainActivity.lastAddedCreatures.add(contentValues);

            Snackbar snackbar;

            if (isFromSavedGroups) {
                snackbar = Snackbar.make(rootView, name + " " + getString(R.string.joins_the_group), Snackbar.LENGTH_LONG).setAction("Action", null);

            } else {
                // The initiative is cast to int for display, so any fractional part is dropped
                // from the message.
                snackbar = Snackbar.make(rootView, name + " " + getString(R.string.joins_the) + " " + sp_factionSpinner.getSelectedItem().toString() + " " + getString(R.string.with_initiative) + " " + (int) initiative + "!", Snackbar.LENGTH_LONG).setAction("Action", null);

            }

            snackbar.show();

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // endTransaction runs in every case and commits only when setTransactionSuccessful was
            // reached.
            db.endTransaction();
        }

    }

    /**
     * Builds the same columns as addCreature but updates the row with id ITEM_DB_ID, always writes
     * is_static including 0, and recomputes initiative only when its text changed.
     */
    private void editCreature() {
        SQLiteDatabase db;
        String tableName;
        if (isFromSavedGroups) {
            db = SavedLibrary.savedGroupsDbHelper.getWritableDatabase();
            tableName = "Saved_Party_Members";
        } else {
            db = dbHelper.getWritableDatabase();
            tableName = "Battle_Table";
        }
        ContentValues contentValues = new ContentValues();

        //NAME must add a numbered name if creatures in group is higher than one.
        String name = et_name.getText().toString();
        if (creaturesInGroup > 1) {
            name = creaturesInGroup + "x " + name;
        }
        contentValues.put("name", name);

        //IMAGE
        contentValues.put("image", String.valueOf(currentImageUri));

        //FACTION
        contentValues.put("faction", sp_factionSpinner.getSelectedItemPosition());

        //INITIATIVE
        int bonus = Integer.parseInt((et_initiativeBonus.getText().toString().isEmpty()) ? "0" : et_initiativeBonus.getText().toString());
        contentValues.put("initiative_bonus", bonus);

        //only recalculate the initiative when its value was changed
        String currentInit = et_initiative_value.getText().toString();
        // previousInit is the whole number the field was filled with; when the field text equals
        // it, "initiative" is left out of the values and the update keeps the stored value instead
        // of re-rolling priority.
        if (!currentInit.equals(previousInit)) {
            // For example changing the field to "18" stores 18 plus the result of
            // Utils.rollPriority for the current bonus.
            int input = Integer.parseInt((currentInit.isEmpty()) ? "0" : currentInit);
            double initiative = input + Utils.rollPriority(this, bonus);
            contentValues.put("initiative", initiative);
        }
        //ADVANCED
        String passive_perception_input = tiet_passive_perception.getText().toString();
        String armor_class_input = tiet_armor_class.getText().toString();
        String hit_points_input = tiet_hit_points.getText().toString();

        contentValues.put("passive_perception", passive_perception_input);
        contentValues.put("armor_class", armor_class_input);
        contentValues.put("hit_points", hit_points_input);
        contentValues.put("challenge_rating", challengeRating);

        //CHECK IF STATIC
        int static_value;
        if (chk_isStaticInit.isChecked()) {
            static_value = 1;
        } else if (chk_isAdv.isChecked()) {
            static_value = 2;
        } else if (chk_isDis.isChecked()) {
            static_value = 3;
        } else {
            static_value = 0;
        }
        // Unlike addCreature, normal mode explicitly stores 0 so a previous mode is cleared.
        contentValues.put("is_static", static_value);

        /* make sure our operation is atomic by using a transaction*/
        try {
            //get id from intent
            final int id = getIntent().getExtras().getInt(ITEM_DB_ID);

            db.beginTransaction();

            // update the creature in the database
            db.update(tableName, contentValues, "_id=" + id, null);

            db.setTransactionSuccessful();

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            // finish runs in the finally block, so the screen closes even when the update threw,
            // and the edits are then not stored.
            finish();
        }
    }


    private void resetModule() {
        //clear everything
        et_name.setText("");
        et_initiativeBonus.setText("");
        et_initiative_value.setText("");
        if (chk_isStaticInit.isChecked()) {
            // The value field is only hidden when static mode was on, since otherwise it is
            // already hidden outside editing.
            til_initiative_value.setVisibility(View.INVISIBLE);
            chk_isStaticInit.setChecked(false);
        }
        Glide.with(getApplication()).clear(iv_scroll_header);
        currentImageUri = null;
        sp_factionSpinner.setSelection(0);
    }


    private void setStaticButtonStatus(View v) {
        // The three states are read on entry; the tapped toggle's state picks the snackbar text
        // and the other two are unchecked, keeping the modes exclusive after each tap.
        boolean static_status = chk_isStaticInit.isChecked();
        boolean adv_status = chk_isAdv.isChecked();
        boolean dis_status = chk_isDis.isChecked();
        String text;
        //string to display in the snackbar
        switch (v.getId()) {
            case R.id.chk_isStaticInit:
                // Only the static toggle changes the value field's visibility; advantage and
                // disadvantage leave it as it is.
                setValueVisibility(static_status);

                if (static_status) {
                    text = getString(R.string.initiative_bonus_desc);
                } else {
                    text = getString(R.string.initiative_value_desc);
                }

                //Only one initiative mode can be active at a time
                chk_isAdv.setChecked(false);
                chk_isDis.setChecked(false);
                break;
            case R.id.chk_isAdv:
                if (adv_status) {
                    text = getString(R.string.initiative_adv_desc);
                } else {
                    text = getString(R.string.initiative_normal_desc);
                }
                chk_isStaticInit.setChecked(false);
                chk_isDis.setChecked(false);
                break;
            case R.id.chk_isDis:
                if (dis_status) {
                    text = getString(R.string.initiative_dis_desc);
                } else {
                    text = getString(R.string.initiative_normal_desc);
                }
                chk_isStaticInit.setChecked(false);
                chk_isAdv.setChecked(false);
                break;
            default:
                // Unreachable through onClick, which only routes the three toggle ids here.
                text = "";
        }
        Snackbar.make(v, text, Snackbar.LENGTH_LONG).setAction("Action", null).show();

    }

    private void setValueVisibility(boolean show) {
        // When editing the stored initiative must stay editable, so the field is shown regardless
        // of the toggle.
        show = show || isEditing;

        // INVISIBLE rather than GONE keeps the space reserved, so the layout does not shift when
        // the toggle changes.
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        til_initiative_value.setVisibility(visibility);
        tv_roll_random.setVisibility(visibility);
    }

    @Override
    public void onBackPressed() {
        // When editing, back saves and closes without asking; the superclass is never called, so
        // closing always goes through finish.
        if (isEditing) {
            editCreature();
        } else {
            if (needsToSave) {
                showSaveDialog();
            } else {
                finish();
            }
        }
    }

    private void setScrollToolbar() {

        // A header image loaded from the edited row opens expanded so it is visible at once.
        if (currentImageUri != null) {
            appBarLayout.setExpanded(true, true);

        }
        changeHeaderTitle(false);


        // Update the header title when the toolbar is fully collapsed or expanded again
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The total range is measured on the first callback and cached for later ones.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // Fully collapsed when the offset equals minus the range, for example range 300
                // and offset -300; the flag makes the expand branch run only once after each
                // collapse.
                if (scrollRange + verticalOffset == 0) {

                    isShow = true;
                    changeHeaderTitle(isShow);

                } else if (isShow) {
                    isShow = false;
                    changeHeaderTitle(isShow);

                }
            }
        });
    }

    private void changeHeaderTitle(boolean isShow) {
        // check if there is an entered name
        String name = et_name.getText().toString();
        // With no name typed the title falls back to the edit or add string, depending on the
        // mode.
        if (name.isEmpty()) {
            if (isEditing) {
                name = getString(R.string.edit_creature);
            } else {
                name = getString(R.string.add_creature);
            }
        }
        collapsingToolbarLayout.setTitle(name);
        // The expanded title colour comes from the faction stored in the edited row, not the
        // current spinner choice; a cursor still before its first row is skipped.
        if (mCursor != null) {
            if (mCursor.getPosition() != -1) {
                try {
                    collapsingToolbarLayout.setExpandedTitleColor(Utils.getColorAccentByFaction(this, mCursor.getInt(mCursor.getColumnIndex("faction"))));
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setMonster(String name) {
        // Nothing is looked up for an empty name or outside advanced mode.
        if (!name.isEmpty()) {
            if (isAdvanced) {
                // A new lookup starts only when nothing is cached or the cached monster's name
                // differs from Utils.cleanName of the input, so repeated focus losses and faction
                // changes with the same name do not search again.
                if (monster == null || !TextUtils.equals(monster.getName(), Utils.cleanName(name))) {
                    Utils.FindMonster findMonster = new Utils.FindMonster(this, name, t -> {

                        // A failed lookup hides the HP roll button but leaves any earlier match in
                        // the monster field.
                        if (t != null && t instanceof Monster) {
                            monster = (Monster) t;
                            tv_roll_monster_hp.setVisibility(View.VISIBLE);
                            tv_roll_monster_hp.setOnClickListener(v -> {
                                // hit dice notes look like "(XdY+Z)" or "(XdY-Z)"
                                String hitDiceString = monster.getHP().getNotes().replace("(", "").replace(")", "");
                                String[] throwArg = hitDiceString.split("d");
                                // Notes with no "d" leave the hit points unchanged.
                                if (throwArg.length > 1) {
                                    Integer sides = Integer.valueOf(throwArg[1].split("[+-]")[0]);
                                    Integer timesToThrow = Integer.valueOf(throwArg[0]);
                                    // The constitution score is turned into its bonus before the
                                    // roll, and parseInt throws if the score text is not a whole
                                    // number.
                                    int constitution = UtilsKt.bonusFromStat(Integer.parseInt(monster.getAbilities().getCon()));
                                    tiet_hit_points.setText(String.valueOf(Utils.rollHitPoints(sides, timesToThrow, constitution)));
                                }

                            });
                        } else {
                            tv_roll_monster_hp.setVisibility(View.GONE);
                        }
                    });
                    findMonster.execute();
                }
            }
        }
    }
}
