/*
 * Binds saved groups from a shared cursor into rows. Each row shows the group name colored by
 * faction, a member count and, for faction 1, an adjusted XP figure. swapCursor installs the
 * cursor that onBindViewHolder, getItemCount and getDbIdFromLayoutPosition all read.
 * onCreateViewHolder opens the readable database that getGroupCountAndXp queries, so a holder must
 * be created before any row is populated. Row taps and add-button taps go to the two listener
 * interfaces with the bound position and the row's _ID, read from the cursor at tap time.
 */
package com.ixritro.ddinitiative.listcomponents;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixritro.ddinitiative.MainActivity;
import com.ixritro.ddinitiative.R;
import com.ixritro.ddinitiative.SavedLibrary;
import com.ixritro.ddinitiative.data.Creature;
import com.ixritro.ddinitiative.data.SavedGroupsDbHelper;
import com.ixritro.ddinitiative.util.Utils;

import java.util.List;

public class SaverAdapter extends RecyclerView.Adapter<SaverViewHolder> implements Utils.VolleyCallback {

    /**
     * Static, so every adapter instance and the static getDbIdFromLayoutPosition share one cursor,
     * which swapCursor replaces.
     */
    public static Cursor mCursor;
    private int currentFaction;
    private Context context;
    /**
     * Opened in onCreateViewHolder; the member queries in getGroupCountAndXp and getGroupXP run
     * against it.
     */
    private SQLiteDatabase savedGroupsDB;

    private View view;
    private SavedItemClickListener mSavedItemClickListener;
    private AddToBattleClickListener mAddToBattleClickListener;

    public SaverAdapter(SavedItemClickListener mSavedItemClickListener, AddToBattleClickListener mAddToBattleClickListener) {
        this.mSavedItemClickListener = mSavedItemClickListener;
        this.mAddToBattleClickListener = mAddToBattleClickListener;
    }




    public interface SavedItemClickListener {
        void onSavedItemClick(int clickedItemIndex, int clickedItemDbId);
    }

    public interface AddToBattleClickListener {
        void onAddToBattleClick(int clickedItemIndex, int clickedItemDbId);
    }

    /**
     * Moves the shared cursor to position and returns its _ID column, leaving the cursor on that
     * row. The click listeners call it, so they get the id from whichever cursor is installed when
     * the tap happens.
     */
    public static int getDbIdFromLayoutPosition(int position) {
        mCursor.moveToPosition(position);
        return mCursor.getInt(mCursor.getColumnIndex(BaseColumns._ID));
    }

    @NonNull
    @Override
    public SaverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        savedGroupsDB = SavedLibrary.savedGroupsDbHelper.getReadableDatabase();
        context = parent.getContext();
        view = LayoutInflater.from(context).inflate(R.layout.item_saved_group, parent, false);

        return new SaverViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SaverViewHolder holder, final int position) {
        // Positions the cursor for populateItem, which reads the current row; if the move fails,
        // the holder keeps its earlier contents.
        if (mCursor.moveToPosition(position)) {
            populateItem(holder, position);
        }
    }

    /**
     * Reads name, faction and _ID from the cursor's current row, then runs a member query for that
     * _ID to fill the count and XP texts.
     */
    private void populateItem(@NonNull SaverViewHolder holder, final int position) {
        String currentName = mCursor.getString(mCursor.getColumnIndex("name"));
        holder.tv_groupName.setText(currentName);

        //Color current name
        currentFaction = mCursor.getInt(mCursor.getColumnIndex("faction"));
        holder.tv_groupName.setTextColor(Utils.getColorAccentByFaction(context, currentFaction));

        final int currentId = mCursor.getInt(mCursor.getColumnIndex(BaseColumns._ID));
        // The array holds [total XP, adjusted XP, member count].
        int[] groupCountAndXp = getGroupCountAndXp(context, currentId);
        int membersNumber = groupCountAndXp[2];
        //Create members count string
        holder.tv_membersCount.setText(context.getString(R.string.creatures_number) + " " + membersNumber);

        //Populate CR only if creatures are added
        if (membersNumber > 0) {
            // Only faction 1 shows XP, and it uses the adjusted value at index 1. Other factions
            // and empty groups get blank text, so a recycled holder does not keep an old value.
            if (currentFaction == 1) { //if it's monsters

                //Setting XP string
                holder.tv_challengeRating.setText(context.getString(R.string.xp_andspace) + " " + groupCountAndXp[1]);
            } else {
                holder.tv_challengeRating.setText("");
            }
        } else {
            holder.tv_challengeRating.setText("");
        }

        //Add click listener for whole row, and pass the ORIGINAL db row number to clicked item listener.
        holder.itemView.setOnClickListener(view -> {
            int originalUnsortedDbId = getDbIdFromLayoutPosition(position);
            mSavedItemClickListener.onSavedItemClick(position, originalUnsortedDbId);
        });

        //if not premium, only the first saved group (position 0) is shown as addable
        if (!MainActivity.IS_PREMIUM && position > 0) {
            //lower the alpha of add button
            holder.iv_button_add.setAlpha(0.5f);
        }

        //Add click listener for add button
        holder.iv_button_add.setOnClickListener(view -> {
            //Get clicked row original db id
            int originalUnsortedDbId = getDbIdFromLayoutPosition(position);
            // This listener is attached at every position; for non-premium users only the alpha of
            // rows past the first differs.
            mAddToBattleClickListener.onAddToBattleClick(position, originalUnsortedDbId);
        });
    }

    @Override
    public int getItemCount() {
        // A null cursor, as before the first swapCursor, yields an empty list.
        if (mCursor != null) {
            return mCursor.getCount();
        }
        return 0;
    }

    /**
     * Returns the replaced cursor so the caller can close it. Passing the current cursor returns
     * it with no refresh, and passing null clears the data without notifying. Example:
     * swapCursor(a) then swapCursor(b) returns a and redraws rows from b.
     */
    public Cursor swapCursor(Cursor c) {
        // check if this cursor is the same as the previous cursor (mCursor)
        if (mCursor == c) {
            return mCursor; // nothing has changed
        }
        Cursor temp = mCursor;
        this.mCursor = c; // new cursor value assigned

        //check if this is a valid cursor, then update the cursor
        if (c != null) {
            this.notifyDataSetChanged();
        }
        return temp;
    }

    /**
     * Empty implementation of Utils.VolleyCallback; this adapter does nothing on that callback.
     */
    @Override
    public void onVolleySuccess(String result, int creatureId, BattleViewHolder holder) {
    }



    /**
     * Builds a Creature list from the group's members and closes the member cursor once the list
     * exists. The member count sums the quantity Utils.pairFromName gives for each name, so
     * entries with quantities 3 and 2 count as 5, and an empty group gives 0. Both XP values come
     * from Utils.getEnemiesXP with 0 as its last argument.
     */
    private int[] getGroupCountAndXp(Context context, int groupId) {
        int membersNumber = 0;

        Cursor groupCursor = SavedGroupsDbHelper.getMembersByGroupID(savedGroupsDB, groupId);
        List<Creature> creaturesList = Utils.creatureListFromCursor(groupCursor);
        groupCursor.close();


        //Sum the quantity of each creature
        for (Creature creature : creaturesList) {
            int creatureQuantity = Utils.pairFromName(creature.getName()).second;
            membersNumber += creatureQuantity;
        }

        //get xp evaluation
        int[] xpArray = Utils.getEnemiesXP(context, creaturesList, 0);
        int totalXp = xpArray[0];
        int adjustedXp = xpArray[1];

        //Put stuff into array
        int[] groupCountAndXp = new int[3];
        groupCountAndXp[0] = totalXp;
        groupCountAndXp[1] = adjustedXp;
        groupCountAndXp[2] = membersNumber;
        return groupCountAndXp;
    }

    @SuppressWarnings("SameParameterValue")
    private int getGroupXP(int groupId) {
        int[] expBylevelArray = Utils.getExpByChallengeList(context);

        int xpValue = 0;

        Cursor groupCursor = savedGroupsDB.query(
                "Saved_Party_Members",
                new String[]{"challenge_rating"},
                "party_id=" + groupId,
                null,
                null,
                null,
                null);

        //Sum the xp of each member
        while (groupCursor.moveToNext()) {
            String currentChallengeString = groupCursor.getString(groupCursor.getColumnIndex("challenge_rating"));
            int currentXpIndex = Utils.challengeToIterator(currentChallengeString);
            xpValue += expBylevelArray[currentXpIndex];
        }
        return xpValue;
    }
}
