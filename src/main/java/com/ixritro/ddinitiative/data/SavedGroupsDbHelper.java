package com.ixritro.ddinitiative.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixritro.ddinitiative.SavedLibrary;
import com.ixritro.ddinitiative.data.DbContract.SavedGroups;
import com.ixritro.ddinitiative.data.DbContract.SavedPartyMembers;
import com.ixritro.ddinitiative.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens s_groups.db, which has the saved groups table and the table of their members. The two
 * tables are linked only by party_id, because no foreign key is declared.
 */
public class SavedGroupsDbHelper extends SQLiteOpenHelper{

    // We must always include the database version number.
    public static final int DATABASE_VERSION = 7;

    public static final String DATABASE_FILENAME= "s_groups.db";

    public SavedGroupsDbHelper(Context context) {
        super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        final String CREATE_PARTIES_TABLE =
                "CREATE TABLE " + DbContract.SavedGroups.TABLE_SAVED_GROUPS + " (" +

                        DbContract.SavedGroups._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        DbContract.SavedGroups.COLUMN_NAME + " TEXT NOT NULL, " +
                        DbContract.SavedGroups.COLUMN_FACTION + " INTEGER NOT NULL, " +
                        DbContract.SavedGroups.COLUMN_MEMBERSCOUNT + " INTEGER NOT NULL DEFAULT 0, " +
                        DbContract.SavedGroups.COLUMN_CR + " TEXT NOT NULL DEFAULT 0" +
                " );";

        // As in the battle table, image is NOT NULL with a NULL default, so inserts must supply
        // it.
        final String CREATE_PARTY_MEMBERS_TABLE =
                "CREATE TABLE " + DbContract.SavedPartyMembers.TABLE_SAVED_PARTY_MEMBERS + " (" +

                DbContract.SavedPartyMembers._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DbContract.SavedPartyMembers.GROUP_ID + " INTEGER NOT NULL, " +
                DbContract.SavedPartyMembers.COLUMN_NAME + " TEXT NOT NULL, " +
                DbContract.SavedPartyMembers.COLUMN_INITIATIVE + " REAL NOT NULL, " +
                DbContract.SavedPartyMembers.COLUMN_INITIATIVE_BONUS + " INTEGER NOT NULL DEFAULT 0, " +
                DbContract.SavedPartyMembers.COLUMN_FACTION + " INTEGER NOT NULL, " +
                DbContract.SavedPartyMembers.COLUMN_IS_STATIC + " INTEGER NOT NULL DEFAULT 0, " +
                DbContract.SavedPartyMembers.COLUMN_CR+ " TEXT NOT NULL DEFAULT 0, " +
                DbContract.SavedPartyMembers.COLUMN_IMAGE + " TEXT NOT NULL DEFAULT null," +
                DbContract.SavedPartyMembers.COLUMN_PASSIVE_PERCEPTION + " TEXT DEFAULT 0, " +
                DbContract.SavedPartyMembers.COLUMN_ARMOR_CLASS + " TEXT DEFAULT 0, " +
                DbContract.SavedPartyMembers.COLUMN_HIT_POINTS + " TEXT DEFAULT 0" +

                " );";

        sqLiteDatabase.execSQL(CREATE_PARTIES_TABLE);
        sqLiteDatabase.execSQL(CREATE_PARTY_MEMBERS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // To be used when you need to alter table to add a column
        if (newVersion > oldVersion) {
            // This step runs only when the target version is exactly 7, and it then adds all three
            // columns whatever the old version was.
            if (newVersion == 7) {
                String[] alterCommands = {
                        "ALTER TABLE " + DbContract.SavedPartyMembers.TABLE_SAVED_PARTY_MEMBERS + " ADD COLUMN" + " " +
                                DbContract.SavedPartyMembers.COLUMN_PASSIVE_PERCEPTION + " TEXT DEFAULT 0",
                        " ALTER TABLE " + DbContract.SavedPartyMembers.TABLE_SAVED_PARTY_MEMBERS + " ADD COLUMN" + " " +
                                DbContract.SavedPartyMembers.COLUMN_ARMOR_CLASS + " TEXT DEFAULT 0",
                        " ALTER TABLE " + DbContract.SavedPartyMembers.TABLE_SAVED_PARTY_MEMBERS + " ADD COLUMN" + " " +
                                DbContract.SavedPartyMembers.COLUMN_HIT_POINTS + " TEXT DEFAULT 0"};
                for (String s: alterCommands) {
                    sqLiteDatabase.execSQL(s);
                }
            }
        }
    }

    /**
     * Method to get all items from specific table, void of any selections.
     *
     * @param db reference to db (or a helper to find it)
     * @param table table name
     * @param order_by_target order by clause of the query.
     * @return a cursor reading all rows of the table, or null on error.
     */
    public static Cursor getAllData(SQLiteDatabase db, String table, String order_by_target) {

        // Any exception gives null. The returned cursor is open and belongs to the caller.
        Cursor cursor = null;
        try {

            db.beginTransaction();
            cursor = db.query(table, null, null, null, null, null, order_by_target);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            db.endTransaction();
        }
        return cursor;

    }

    /**
     * Get all the members of a group specified by id.
     * @param db reference to db (or a helper to find it)
     * @param groupID ID of the group you wish to get.
     * @return cursor full of all members of the group, or null on error.
     */
    public static Cursor getMembersByGroupID(SQLiteDatabase db, int groupID) {
        // A group with no members gives an empty cursor. Null means only that the query threw.
        Cursor cursor = null;
        try {

            db.beginTransaction();
            cursor = db.query(DbContract.SavedPartyMembers.TABLE_SAVED_PARTY_MEMBERS, null,
                    DbContract.SavedPartyMembers.GROUP_ID + "=" + groupID,
                    null, null, null, null);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            db.endTransaction();
        }
        return cursor;

    }

    /**
     * Looks up a member row by its _id in the party members table, not a group.
     */
    public static Cursor getCursorById(SQLiteDatabase db, int id) {
        Cursor cursor = null;
        try {

            db.beginTransaction();
            cursor = db.query(DbContract.SavedPartyMembers.TABLE_SAVED_PARTY_MEMBERS, null,
                    DbContract.SavedPartyMembers._ID + "=" + id, null, null, null, null);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    /**
     * Insert new group into local database.
     *
     * @param db        reference to db (or a helper to find it)
     * @param newEntry  creating the contentvalues and passing it here will help us map
     *                  the values nicely to columns in new entry.
     * @return row number of new group (|  -1 if error).
     */
    public static long insertNewGroup(SQLiteDatabase db, ContentValues newEntry) {

        long rowNum = -1;
        try {

            db.beginTransaction();
            // -1 on failure, whether insert reports it or an exception is caught.
            rowNum = db.insert(DbContract.SavedGroups.TABLE_SAVED_GROUPS, null, newEntry);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            db.endTransaction();
        }

        return rowNum;
    }

    public static long insertNewGroupMember(SQLiteDatabase db, ContentValues newEntry) {

        long rowNum = -1;
        try {

            db.beginTransaction();
            rowNum = db.insert(DbContract.SavedPartyMembers.TABLE_SAVED_PARTY_MEMBERS, null, newEntry);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            db.endTransaction();
        }

        return rowNum;
    }



    public static Cursor getAllGroups(SQLiteDatabase db) {
        Cursor cursor = null;
        try {

            db.beginTransaction();
            cursor = db.query(DbContract.SavedGroups.TABLE_SAVED_GROUPS, null, null, null, null, null,
                    DbContract.SavedGroups.COLUMN_NAME + " DESC");
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    /**
     * Changes only the image of the member with this _id.
     */
    public void editSavedCreatureImage(SQLiteDatabase db, String image, int id) {

        ContentValues cv = new ContentValues();
        cv.put(DbContract.SavedPartyMembers.COLUMN_IMAGE, image);
        db.update(DbContract.SavedPartyMembers.TABLE_SAVED_PARTY_MEMBERS, cv,
                DbContract.SavedPartyMembers._ID + "=" + id, null);

    }

    /**
     * Converts entire cursor full of creatures (members of a saved group) into a list of ContentValue objects.
     * @param cursor from our database mapping out the creatures we want.
     * @param context used to run rollinitiative.
     * @param shouldRollInitiative whether non-static creatures get a newly rolled initiative.
     * @return a list of creatures ContentValue objects.
     */
    public static List<ContentValues> cursorToContentValuesList(Cursor cursor, Context context,
                                                                boolean shouldRollInitiative) {
        // Reads from the cursor's current position to the end, then closes it, so the cursor
        // cannot be reused after the call.
        List<ContentValues> res = new ArrayList<>();

        while (cursor.moveToNext()) {
            ContentValues cv = singleCursorToContentValues(cursor);
            // party_id is dropped so the values carry only battle-table columns.
            cv.remove(SavedPartyMembers.GROUP_ID);
            // is_static was put as an Integer, so getAsString gives "0" for non-static rows.
            // Static rows keep their saved initiative.
            if (shouldRollInitiative && cv.getAsString(SavedPartyMembers.COLUMN_IS_STATIC).equals("0")) {
                cv.put(SavedPartyMembers.COLUMN_INITIATIVE,
                        Utils.rollInitiative(context, cv.getAsInteger(SavedPartyMembers.COLUMN_INITIATIVE_BONUS)));
            }


            res.add(cv);
        }
        cursor.close();
        return res;
    }

    /**
     * Shove all the columns into a single contentvalues object for quick conversion and updating to recyclerview adapter.
     * @param cursor pass in the database resulting from the query that pulls the chosen creature.
     * @return a fully formed contentvalues object that can be dropped into the adapter instantly.
     */
    public static ContentValues singleCursorToContentValues(Cursor cursor) {
        ContentValues cv = new ContentValues();

        // Reads the current row without moving the cursor. A cursor still before its first row
        // gives an empty ContentValues.
        if (cursor.getPosition() != -1){
            cv.put(DbContract.SavedPartyMembers.GROUP_ID, cursor.getString(cursor.getColumnIndex(DbContract.SavedPartyMembers.GROUP_ID)));
            cv.put(DbContract.SavedPartyMembers.COLUMN_NAME, cursor.getString(cursor.getColumnIndex(DbContract.SavedPartyMembers.COLUMN_NAME)));
            cv.put(DbContract.SavedPartyMembers.COLUMN_FACTION, cursor.getInt(cursor.getColumnIndex(DbContract.SavedPartyMembers.COLUMN_FACTION)));
            cv.put(DbContract.SavedPartyMembers.COLUMN_IMAGE, cursor.getString(cursor.getColumnIndex(DbContract.SavedPartyMembers.COLUMN_IMAGE)));
            cv.put(DbContract.SavedPartyMembers.COLUMN_INITIATIVE_BONUS, cursor.getInt(cursor.getColumnIndex(DbContract.SavedPartyMembers.COLUMN_INITIATIVE_BONUS)));
            // Initiative is REAL and keeps its tie-break fraction.
            cv.put(DbContract.SavedPartyMembers.COLUMN_INITIATIVE, cursor.getDouble(cursor.getColumnIndex(DbContract.SavedPartyMembers.COLUMN_INITIATIVE)));
            cv.put(DbContract.SavedPartyMembers.COLUMN_IS_STATIC, cursor.getInt(cursor.getColumnIndex(DbContract.SavedPartyMembers.COLUMN_IS_STATIC)));
            cv.put(SavedPartyMembers.COLUMN_CR, cursor.getString(cursor.getColumnIndex(SavedPartyMembers.COLUMN_CR)));
            cv.put(SavedPartyMembers.COLUMN_PASSIVE_PERCEPTION, cursor.getString(cursor.getColumnIndex(SavedPartyMembers.COLUMN_PASSIVE_PERCEPTION)));
            cv.put(SavedPartyMembers.COLUMN_ARMOR_CLASS, cursor.getString(cursor.getColumnIndex(SavedPartyMembers.COLUMN_ARMOR_CLASS)));
            cv.put(SavedPartyMembers.COLUMN_HIT_POINTS, cursor.getString(cursor.getColumnIndex(SavedPartyMembers.COLUMN_HIT_POINTS)));
        }

        return cv;
    }

    public static Group[]groupsListFromCursor(Cursor cursor) {

        if (cursor == null || cursor.getCount() == -1) {
            return null;
        }

        List<Group> result = new ArrayList<>();

        // Rewinds so every row is read even if the cursor was moved earlier.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            result.add(singleCursorToGroup(cursor));
        }

        for (int i = 0; i < result.size(); i++) {
            Group thisGroup = result.get(i);
            List<Creature> creatures = new ArrayList<>();
            // Each group's members come from a separate query on
            // SavedLibrary.savedGroupsDbHelper's readable database, not from the cursor passed in.
            Cursor creaturesCursor = SavedGroupsDbHelper.getMembersByGroupID(
                    SavedLibrary.savedGroupsDbHelper.getReadableDatabase(), thisGroup.getId());
            while (creaturesCursor.moveToNext()) {
                creatures.add(Utils.creatureFromCursor(creaturesCursor));
            }
            creaturesCursor.close();
            thisGroup.setCreatures(creatures.toArray(new Creature[0]));
        }

        return result.toArray(new Group[0]);
    }
    /**
     * Returns null when the cursor is before its first row. CR is a TEXT column read with getInt.
     * The creature array starts as null and groupsListFromCursor fills it in later.
     */
    private static Group singleCursorToGroup(Cursor cursor) {
        Group result = null;
        if (cursor.getPosition() != -1) {
            result = new Group(cursor.getInt(cursor.getColumnIndex(SavedGroups._ID)),
                    cursor.getString(cursor.getColumnIndex(SavedGroups.COLUMN_NAME)),
                    cursor.getInt(cursor.getColumnIndex(SavedGroups.COLUMN_FACTION)),
                    cursor.getInt(cursor.getColumnIndex(SavedGroups.COLUMN_MEMBERSCOUNT)),
                    cursor.getInt(cursor.getColumnIndex(SavedGroups.COLUMN_CR)),
                            null);

        }

        return result;
    }
}
