/*
 * Binds creature rows for both the battlefield list and a saved group's member list. It tells the
 * two apart by whether the swapped-in cursor has a party_id column. swapCursor turns each new
 * cursor into mCreaturesList, starts a background monster lookup when a monster-detail intent is
 * available, and refreshes the list, and onBindViewHolder then fills each row from that list by
 * position. A row's image comes from its stored URI, from a faction icon, or from a wiki search
 * whose result arrives in onVolleySuccess; that method writes the URL to the matching database and
 * swaps in a fresh cursor. onAttachedToRecyclerView must run before any row is created, since it
 * sets the context and the layout mode.
 */
package com.ixritro.ddinitiative.listcomponents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.ixritro.ddinitiative.MainActivity;
import com.ixritro.ddinitiative.R;
import com.ixritro.ddinitiative.SavedLibrary;
import com.ixritro.ddinitiative.data.BattleDbHelper;
import com.ixritro.ddinitiative.data.Creature;
import com.ixritro.ddinitiative.data.Monster;
import com.ixritro.ddinitiative.data.SavedGroupsDbHelper;
import com.ixritro.ddinitiative.util.AsyncMonsterLookup;
import com.ixritro.ddinitiative.util.Utils;
import com.ixritro.ddinitiative.util.UtilsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Provides functionality to fill the view for the battlefield recyclerview*/
public class BattleAdapter extends RecyclerView.Adapter<BattleViewHolder> implements Utils.VolleyCallback{
    /**
     * Adapter position of the creature whose turn it is. It starts at 0 and is set to -1 when
     * turns are hidden or when a saved-group row is bound. Only the row at this position gets the
     * highlight border.
     */
    private int activeCreaturePosition;
    /**
     * Taken from the RecyclerView on attach and used for every inflation, resource lookup and
     * dialog below; monstersLookup also casts it to Activity.
     */
    private Context context;
    /**
     * Rebuilt from the cursor on every swap. Rows are bound from this list rather than from cursor
     * columns, so drag swaps and condition edits show before the database is queried again.
     */
    private List<Creature> mCreaturesList;
    /**
     * Each adapter hands its own listener to the view holders it creates, so the battle screen and
     * GroupDetail each get their own rows' clicks.
     */
    final BattleItemClickListener mBattleItemClickListener;
    /**
     * Each adapter keeps its own cursor. Its rows are expected to line up by position with
     * mCreaturesList.
     */
    public Cursor mCursor;
    /**
     * Handed to every AsyncMonsterLookup together with the creature list; this class does not read
     * it itself.
     */
    private final List<Monster> monsterLibraries = new ArrayList<>();
    /**
     * Public reference to the last condition dialog shown; each new dialog replaces it.
     */
    public AlertDialog shownDialog;
    /**
     * Read from preferences on attach, defaulting to true like the preference lookup. It picks the
     * row layout and whether the stat fields are filled.
     */
    private boolean isAdvancedMode = true;
    /**
     * Set to true in swapCursor when the cursor has a party_id column. It switches rows to the
     * saved-group form, which shows the challenge rating and an add-to-battle button instead of
     * initiative.
     */
    private boolean isFromGroups = false;
    /**
     * party_id of the first row of the last group cursor, or -1 until one is seen; onVolleySuccess
     * uses it to reload that group's members.
     */
    private int groupID = -1;
    /**
     * True when getMonsterDetailIntent returned an intent at attach time. It gates the monster
     * lookup and the long press that opens a monster sheet.
     */
    private boolean isMonstersInstalled = false;

    public BattleAdapter(BattleItemClickListener listener) {
        mBattleItemClickListener = listener;

    }

    /**
     * Callbacks fired by BattleViewHolder.onClick. position is the adapter position at click time,
     * and databaseId, passed only for the row body, is the creature id stored as the row's tag.
     * The View arguments are the tapped stat views.
     */
    public interface BattleItemClickListener {
        void onBattleItemClick(int position, int databaseId);
        void onInitiativeClick(int position);
        void onArmorClassClick(int position, View v);
        void onPerceptionClick(int position, View v);
        void onHitPointsClick(int position, View v);
    }

    public interface LookupListener {
        void onLookupCompleted();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        context = recyclerView.getContext();
        isMonstersInstalled = UtilsKt.getMonsterDetailIntent(context) != null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        isAdvancedMode = sharedPreferences.getBoolean(context.getString(R.string.pref_key_advanced_view), true);
    }


    @NonNull
    @Override
    public BattleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A single view type is used. Only the advanced layout carries the perception, armor class
        // and hit point views that BattleViewHolder checks for null.
        int layout = (isAdvancedMode) ? R.layout.item_battlefield_advanced_constr : R.layout.item_battlefield_constr;
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new BattleViewHolder(view, mBattleItemClickListener);
    }

    @Override
    public void onBindViewHolder(BattleViewHolder holder, int position) {

        // The cursor only confirms that the position exists; every value comes from mCreaturesList
        // at the same index, so both must have the same length. If the check fails, the holder
        // keeps whatever it showed before.
        if (mCursor.moveToPosition(position) && mCreaturesList != null) {
            Creature creature = mCreaturesList.get(position);
            populateItem(holder, creature);
            // Runs after populateItem because populateItem resets the background to the primary
            // color. For group rows populateItem has already set activeCreaturePosition to -1, so
            // no row matches.
            if (position == activeCreaturePosition ) {
                setHighlight(holder, creature.getFaction());
            }
            showConditions(holder, creature.getConditions());
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the cursor, not the list; with no cursor the list is empty.
        if (null != mCursor) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    /**
     * Every branch sets or clears what it touches, because recycled holders would otherwise keep
     * the previous creature's listeners, padding, image or visibility.
     */
    private void populateItem(BattleViewHolder holder, Creature creature) {

        //resets initial background - will override later if ends up being active item in battlefield
        holder.ll_item_main.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        // The id must be a numeric string or parseInt throws. BattleViewHolder reads the tag back
        // when the row body is tapped.
        int creatureId = Integer.parseInt(creature.getId());
        //sets id as tag of view
        holder.itemView.setTag(creatureId);
        String creatureName = creature.getName();
        holder.fighterName.setText(creatureName);
        // faction must also be numeric. Faction 1 is the only value for which the wiki image
        // search below runs.
        int faction = Integer.parseInt(creature.getFaction());
        colorNameByfaction(holder, faction);
        boolean hasMonsterSheet = creature.getMonster() != null;
        holder.iv_monster_sheet.setVisibility((hasMonsterSheet) ? View.VISIBLE : View.GONE);
        // A plain tap only shows a tip Snackbar; a long press opens the monster sheet.
        if (isMonstersInstalled && hasMonsterSheet) {
            holder.fighterImage.setOnClickListener(v ->
                    Snackbar.make(holder.fighterImage, R.string.tip_longpress_sheet, Snackbar.LENGTH_SHORT).show());
            holder.fighterImage.setOnLongClickListener(v -> {
                Intent intent = UtilsKt.getMonsterDetailIntent(context);
                // The intent is fetched again because the earlier check happened at attach time.
                // Returning true consumes the long press either way.
                if (intent == null) return true;
                // The creature's monster is serialized with Gson and passed as JSON under this
                // extra key.
                String listJson = new Gson().toJson(creature.getMonster());
                intent.putExtra("my monsters list json data", listJson);
                context.startActivity(intent);
                return true;
            });
        } else {
            // Clearing both listeners and clickability stops a recycled row from opening the
            // previous creature's sheet.
            holder.fighterImage.setOnClickListener(null);
            holder.fighterImage.setOnLongClickListener(null);
            holder.fighterImage.setClickable(false);
        }
        String imageUri = creature.getImage();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isPhotoSearchEnabled = sharedPref.getBoolean(context.getString(R.string.pref_key_wiki_search), false);
        //use placeholder icons when creature doesn't have an image
        if (!imageUri.equals("null")) {
            holder.fighterImage.setPadding(0, 0, 0, 0);
            loadUriImage(holder, Uri.parse(imageUri));
        } else if (faction == 1 && isPhotoSearchEnabled) {//run search on wiki for monster
            // Clearing the Glide request keeps an earlier load for this recycled ImageView from
            // replacing the icon.
            Glide.with(holder.itemView.getContext()).clear(holder.fighterImage);
            setIconByFaction(holder, faction);

            // Only the name part from pairFromName is searched. The result reaches onVolleySuccess
            // together with this holder and the creature id.
            String name = Utils.pairFromName(creatureName).first;
            Utils.searchWikiForImage(context, name, this, holder, creatureId);

        } else {
            Glide.with(holder.itemView.getContext()).clear(holder.fighterImage);
            setIconByFaction(holder, faction);
        }

        if (isAdvancedMode) {//sets text to stats in advanced view
            String passivePerc = creature.getPassivePerception();
            holder.tvPassivePerception.setText(passivePerc);
            String armorClass = creature.getArmorClass();
            holder.tvArmorClass.setText(armorClass);
            String hitpoints = creature.getHitPoints();
            holder.tvHitPoints.setText(hitpoints);
        }

        if (!isFromGroups) {
            holder.tvInitCalc.setVisibility(View.VISIBLE);
            holder.tvLvlHeader.setVisibility(View.GONE);
            holder.iv_addtobattlefromgroup.setVisibility(View.GONE);

            String initiativeString = creature.getInitiative();
            // An empty initiative counts as 0. The value is parsed as a double and truncated, so
            // "14.5" shows as 14.
            if (initiativeString.isEmpty()) initiativeString = "0";
            double initiativeDouble = Double.parseDouble(initiativeString);
            int initiative = (int) initiativeDouble;
            holder.fighterInitiative.setText(String.valueOf(initiative));

            // 1 shows the static label; 2 and 3 add the adv_def or dis_def label above the
            // formula. Example: initiative 17 with bonus 3 gives "(14+3)". Initiative 9 with bonus
            // -2 gives 9 - (-2) = 11 and an empty sign, so "(11-2)", because a negative bonus
            // carries its own minus.
            int isStatic = Integer.parseInt(creature.getIsStatic());
            if (isStatic == 1) {
                holder.tvInitCalc.setText(R.string.static_def);
            } else {
                int initiativeBonus = Integer.parseInt(creature.getInitiativeBonus());
                String formula, prefix = "";
                //to check what text prefix to set from roll multiplicator
                switch (isStatic) {
                    case 2:
                        prefix = holder.itemView.getContext().getString(R.string.adv_def) + "\n";
                        break;
                    case 3:
                        prefix = holder.itemView.getContext().getString(R.string.dis_def) + "\n";
                }
                formula = String.valueOf(initiative - initiativeBonus);
                String bonus = (initiativeBonus >= 0) ? "+" : "";
                holder.tvInitCalc.setText(prefix + "(" + formula + bonus + initiativeBonus + ")");
            }
        } else {
            // The field is shared, so binding any group row clears the highlight for every later
            // bind until setActiveCreaturePosition runs.
            activeCreaturePosition = -1;//no active creature highlight in saved groups context
            holder.tvInitCalc.setVisibility(View.GONE);
            holder.tvLvlHeader.setVisibility(View.VISIBLE);
            holder.iv_addtobattlefromgroup.setVisibility(View.VISIBLE);

            String cr = creature.getChallengeRating();
            // The challenge rating takes the initiative slot, and the not_defined text is
            // shortened to n_d.
            if (cr.equals(context.getString(R.string.not_defined))) cr = context.getString(R.string.n_d);
            holder.fighterInitiative.setText(cr);

            // The listener is reassigned on every bind, so it always converts the creature
            // currently shown into ContentValues for addCreature.
            holder.iv_addtobattlefromgroup.setOnClickListener(v -> {
                ContentValues toBattlefieldValues = Utils.creatureToContentValues(creature);
                UtilsKt.addCreature(v, toBattlefieldValues, false);
            });
        }
    }

    private void loadUriImage(BattleViewHolder holder, Uri imageUri) {
        // Shows the hourglass placeholder while loading, center-crops, rounds the corners by 6
        // pixels, and cross-fades the result in.
        Glide.with(holder.itemView.getContext())
                .load(imageUri)
                .apply(new RequestOptions().placeholder(R.mipmap.hourglass)
                        .transform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(6))))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.fighterImage);
    }

    private void colorNameByfaction(BattleViewHolder holder, int faction) {
        holder.fighterName.setTextColor(Utils.getColorAccentByFaction(context, faction));
    }

    /**If it is the same cursor, does nothing.
     * Otherwise, swaps cursor and returns the old one*/
    public Cursor swapCursor(Cursor c) {
        // Handing back the same cursor object changes nothing and triggers no refresh. The old
        // cursor is returned, not closed, so the caller decides what to do with it.
        if (mCursor == c) {
            return mCursor;
        } else {
            Cursor temp = mCursor;
            mCursor = c;
            // With a null cursor only mCursor is cleared, so getItemCount drops to 0 while the
            // list keeps its entries.
            if (null != c) {//this condition manages settings depending if is swapping cursor to group members or not
                // groupID comes from the first row only, so all rows are expected to share one
                // group. An empty group cursor leaves groupID as it was.
                int partyIdColumn = mCursor.getColumnIndex("party_id");
                if (partyIdColumn != -1) {
                    isFromGroups = true;
                    if (mCursor.moveToFirst()) groupID = mCursor.getInt(partyIdColumn);
                }
                // The list is rebuilt before the lookup starts, because the lookup reads it. The
                // lookup calls notifyDataSetChanged again when it finishes.
                mCreaturesList = Utils.creatureListFromCursor(mCursor);
                monstersLookup();
                this.notifyDataSetChanged();
            }
            return temp;
        }
    }

    private void monstersLookup() {
        // Without a monster-detail intent no lookup runs. Otherwise context must be an Activity,
        // or the cast throws ClassCastException.
        if (!isMonstersInstalled)return;
        AsyncMonsterLookup libraryLookup = new AsyncMonsterLookup(mCreaturesList, monsterLibraries, returnedList ->
                this.notifyDataSetChanged());
        libraryLookup.execute((Activity) context);
    }

    private void setIconByFaction(BattleViewHolder holder, int faction) {
        // The 24-pixel padding shrinks the icon inside the portrait frame; both image loaders
        // reset the padding to 0.
        holder.fighterImage.setPadding(24, 24, 24, 24);
        Drawable icon = Utils.getIconByFaction(context, faction);
        holder.fighterImage.setImageDrawable(icon);
    }
    /**once url has been found using wiki search completes request to the db updating the creature image
     * checks whether to update the list of primary combatants
     * or the members list of a saved group*/
    @Override
    public void onVolleySuccess(String imageUri, int creatureId, BattleViewHolder fighterHolder) {
        // Results not starting with "http" are ignored, leaving the faction icon. After the write,
        // the fresh cursor makes later binds use the stored image instead of searching again.
        if (imageUri.startsWith("http")) {
            fighterHolder.fighterImage.setPadding(0, 0, 0, 0);
            loadUriImage(fighterHolder, Uri.parse(imageUri));
            // Group rows update the saved-groups database and reload the members of groupID;
            // battle rows update the battle database and reload all battlers sorted by initiative.
            if (isFromGroups) {    //determines if editing combatants or saved library
                SQLiteDatabase db = SavedLibrary.savedGroupsDbHelper.getWritableDatabase();
                SavedLibrary.savedGroupsDbHelper.editSavedCreatureImage(db, imageUri, creatureId);
                Cursor cursor = SavedGroupsDbHelper.getMembersByGroupID(db, groupID);
                this.swapCursor(cursor);
            } else {
                SQLiteDatabase db = MainActivity.battleDbHelper.getWritableDatabase();
                MainActivity.battleDbHelper.editBattlerImage(db, imageUri, creatureId);
                Cursor cursor = BattleDbHelper.getAllBattlersByInitiative(db);
                this.swapCursor(cursor);
            }
        }
    }



    /**to update the adapter instantly instead of wait for it to swap cursors*/
    public void swapCollectionItems(int firstPosition, int secondPosition) {
        // mCursor rows are not reordered here; they keep the query order until the next swap.
        Collections.swap(mCreaturesList, firstPosition, secondPosition);
        // notifyItemMoved moves the row without rebinding it. A list swap matches that move when
        // the two positions are adjacent, as in one drag step.
        notifyItemMoved(firstPosition, secondPosition);
    }

    public void setActiveCreaturePosition(int turnPosition) {
        // The static SHOW_TURNS flag is read on every call. When it is off, the position is
        // cleared without rebinding any row.
        if (!MainActivity.SHOW_TURNS) {
            activeCreaturePosition = -1;
            return;
        }
        int previousPosition = activeCreaturePosition;
        activeCreaturePosition = turnPosition;
        // Both rows are rebound. Example: moving the turn from 2 to 3 rebinds row 2, whose
        // background is reset, and row 3, which gets the border.
        this.notifyItemChanged(previousPosition);
        this.notifyItemChanged(turnPosition);
    }

    /**uses a border drawable to set borders with different colors for active creature*/
    private void setHighlight(BattleViewHolder holder, String factionString) {
        ConstraintLayout ll_main = holder.itemView.findViewById(R.id.ll_item_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int faction = Integer.parseInt(factionString);
            // mutate() gives this row its own drawable, so setting a 2-pixel stroke in the faction
            // accent color does not recolor other uses of the border resource. Older versions get
            // a translucent faction fill instead.
            GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.border).mutate();
            drawable.setStroke(2, Utils.getColorAccentByFaction(context, faction));
            ll_main.setBackground(drawable);
        } else {
            int faction = Integer.parseInt(factionString);
            ll_main.setBackgroundColor(Utils.getTraspColorByFaction(context, faction));
        }
    }

    /**Sets conditions as a imageViews to the linear layout
     * in landscape the layout is hidden when there are no conditions and styled differently*/
    private void showConditions(BattleViewHolder holder, String[] conditions) {
        // Recycled holders still hold the previous creature's icons, so the container is emptied
        // first.
        holder.ll_item_conditions.removeAllViews();

        //hides line from landscape view when no conditions
        if (conditions == null || conditions.length == 0) {
            // In portrait an empty container stays visible; only the landscape layout hides it and
            // shows it again.
            if (Utils.isLandscape(context)) {
                holder.ll_item_conditions.setVisibility(View.GONE);
            }
            return;
        }

        if (Utils.isLandscape(context)) holder.ll_item_conditions.setVisibility(View.VISIBLE);

        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        for (String condition : conditions) {
            // The icon resource is looked up by name as ic_condition_ plus the condition, and the
            // description below as desc_ plus the condition. getIdentifier returns 0 when no such
            // resource exists.
            int imageId = resources.getIdentifier("ic_condition_" + condition, "mipmap", packageName);
            //Sets imageView with icon depending on condition
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams layoutParams;
            int width;
            // Sizes are raw pixels. Landscape stacks full-width icons 125 tall with vertical
            // margins. Portrait lines up full-height icons 110 wide in advanced mode, or 150
            // otherwise.
            if (Utils.isLandscape(context)) {
                width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                int height = 125;
                layoutParams = new LinearLayout.LayoutParams(width, height);
                layoutParams.setMargins(0, 10, 0, 10);
            } else {
                width = (isAdvancedMode) ? 110 : 150;
                int height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                layoutParams = new LinearLayout.LayoutParams(width, height);
                layoutParams.setMargins(10, 0, 10, 0);
            }
            imageView.setLayoutParams(layoutParams);
            imageView.setImageDrawable(ContextCompat.getDrawable(context, imageId));
            imageView.setOnClickListener(v -> {
                int stringId = context.getResources().getIdentifier("desc_" + condition, "string", context.getPackageName());
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                        .setTitle(Utils.capitalizeFirstLetter(condition))
                        .setIcon(imageId)
                        .setMessage(stringId)
                        .setPositiveButton(context.getString(R.string.ok), (dialog, which) ->
                                dialog.dismiss())
                        .setNeutralButton(context.getString(R.string.dialog_button_remove_condition), (dialog, which) -> {
                            // Removes the first matching entry. The position is read now, since a
                            // drag moves the row without binding it again.
                            ArrayList<String> conditionsArray = new ArrayList<>(Arrays.asList(conditions));
                            conditionsArray.remove(condition);
                            setCreatureConditions(holder.getAdapterPosition(), conditionsArray);
                        });
                // Each tap builds a new dialog whose OK button only dismisses it, while the
                // neutral button removes this condition.
                shownDialog = alertBuilder.create();
                shownDialog.show();
            });

            holder.ll_item_conditions.addView(imageView);
        }
    }

    public void setCreatureConditions(int creatureIndex, ArrayList<String> conditions) {
        // The list entry is updated and its row rebound before the write. The write always goes to
        // the battle database through editBattlerConditions, keyed by the creature's numeric id.
        String[] conditionsArray = conditions.toArray(new String[0]);
        mCreaturesList.get(creatureIndex).setConditions(conditionsArray);
        this.notifyItemChanged(creatureIndex);
        SQLiteDatabase db = MainActivity.battleDbHelper.getWritableDatabase();
        MainActivity.battleDbHelper.editBattlerConditions(db, conditionsArray, Integer.parseInt(getCreatureByPosition(creatureIndex).getId())  );
    }

    public Creature getCreatureByPosition (int position) {
        return mCreaturesList.get(position);
    }

    /**
     * Returns the live list rather than a copy, so a caller's change alters what the rows show.
     */
    public List<Creature> getDataset () {
        return mCreaturesList;
    }
}
