package com.ixritro.ddinitiative;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.ixritro.ddinitiative.data.BattleDbHelper;
import com.ixritro.ddinitiative.data.SavedGroupsDbHelper;
import com.ixritro.ddinitiative.listcomponents.SaverAdapter;
import com.ixritro.ddinitiative.util.Utils;

import java.util.List;

/**
 * Lists the saved groups. Started with a faction and battler ids, it first saves those battlers
 * as a new group. A row opens GroupDetail; the add button puts the group into the battle.
 */
public class SavedLibrary extends AppCompatActivity
        implements SaverAdapter.SavedItemClickListener, SaverAdapter.AddToBattleClickListener {

    public static SavedGroupsDbHelper savedGroupsDbHelper;
    private final SaverAdapter mSaverAdapter = new SaverAdapter(this, this);
    private RecyclerView rv_saved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_library);
        if (savedGroupsDbHelper == null) {
            savedGroupsDbHelper = new SavedGroupsDbHelper(this);
        }
        rv_saved = findViewById(R.id.rv_saved_groups);
        rv_saved.setLayoutManager(new LinearLayoutManager(this));
        rv_saved.setAdapter(mSaverAdapter);

        // Only on the first start, so a recreated screen does not save the group twice.
        if (savedInstanceState == null && getIntent().hasExtra(getString(R.string.intent_idArray))) {
            saveBattlersAsGroup(getIntent().getIntExtra(getString(R.string.intent_faction), 0),
                    getIntent().getStringArrayExtra(getString(R.string.intent_idArray)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GroupDetail renames and deletes groups, so the list is read again on every return.
        mSaverAdapter.swapCursor(SavedGroupsDbHelper.getAllGroups(savedGroupsDbHelper.getReadableDatabase()));
    }

    /**
     * The group row first, then each battler's values with its party_id, leaving out the
     * conditions that the members table lacks.
     */
    private void saveBattlersAsGroup(int faction, String[] battlerIds) {
        SQLiteDatabase groupsDb = savedGroupsDbHelper.getWritableDatabase();
        SQLiteDatabase battleDb = MainActivity.battleDbHelper.getReadableDatabase();
        ContentValues group = new ContentValues();
        group.put("name", getResources().getStringArray(R.array.factions_array)[faction].toUpperCase());
        group.put("faction", faction);
        group.put("number_of_creatures", battlerIds.length);
        long groupId = SavedGroupsDbHelper.insertNewGroup(groupsDb, group);
        for (String id : battlerIds) {
            ContentValues member = BattleDbHelper.getBattlerByIdAsCV(battleDb, Integer.parseInt(id));
            member.remove("conditions");
            member.put("party_id", groupId);
            SavedGroupsDbHelper.insertNewGroupMember(groupsDb, member);
        }
        Snackbar.make(rv_saved, R.string.group_saved, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onSavedItemClick(int clickedItemIndex, int clickedItemDbId) {
        Intent intent = new Intent(this, GroupDetail.class);
        intent.putExtra(getString(R.string.intent_groupId), clickedItemDbId);
        startActivity(intent);
    }

    @Override
    public void onAddToBattleClick(int clickedItemIndex, int clickedItemDbId) {
        // Free users may add only the first group, the one SaverAdapter does not dim.
        if (!MainActivity.IS_PREMIUM && clickedItemIndex > 0) {
            Utils.showGoToPremium(this);
            return;
        }
        Cursor members = SavedGroupsDbHelper.getMembersByGroupID(savedGroupsDbHelper.getReadableDatabase(), clickedItemDbId);
        List<ContentValues> battlers = SavedGroupsDbHelper.cursorToContentValuesList(members, this, true);
        BattleDbHelper battleDbHelper = MainActivity.battleDbHelper;
        if (battleDbHelper == null) {
            battleDbHelper = new BattleDbHelper(this);
        }
        for (ContentValues battler : battlers) {
            BattleDbHelper.insertNewBattler(battleDbHelper.getWritableDatabase(), battler);
        }
        SaverAdapter.mCursor.moveToPosition(clickedItemIndex);
        String name = SaverAdapter.mCursor.getString(SaverAdapter.mCursor.getColumnIndex("name"));
        Snackbar.make(rv_saved, name + " " + getString(R.string.group_joins_battle), Snackbar.LENGTH_LONG).show();
    }
}
