package com.ixritro.ddinitiative.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.ixritro.ddinitiative.data.DbContract.BattleEntry;
import com.ixritro.ddinitiative.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens battle.db, which holds one table of the creatures in the current battle. The static
 * helpers take the database as an argument, so callers choose readable or writable access.
 */
public class BattleDbHelper extends SQLiteOpenHelper{

    // We must always include the database version number.
    public static final int DATABASE_VERSION = 8;

    public static final String DATABASE_FILENAME= "battle.db";

    public BattleDbHelper(Context context) {
        super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
    }


    /**
     * Returns a readable cursor that can be used to create a list of all creatures currently in the battle.
     * @param db reference to db (or a helper to find it)
     * @return a cursor with all creatures in desc order of initiative, or null on error.
     */
    public static Cursor getAllBattlersByInitiative(SQLiteDatabase db) {

        // Any exception is logged and turned into null, so callers must check for null before
        // reading rows. The cursor is returned open and the caller closes it.
        Cursor cursor = null;
        try {

            db.beginTransaction();
            cursor = db.query(BattleEntry.TABLE_BATTLE_ENTRIES, null, null, null, null, null,
                    BattleEntry.COLUMN_INITIATIVE + " DESC");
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
     * Updates an entry in the database. Used for Edit Dialog.
     * @param db reference to db.
     * @param modelCV an object containing all the key-value pairs we're changing.
     * @return an int denoting how many rows were changed. If successful, should be 1. If not, -1.
     */
    public static int editBattler(SQLiteDatabase db, ContentValues modelCV) {

        // -1 means the update threw, and 0 means no row had that _id. The _id inside modelCV
        // selects the row and is also written back with the same value.
        int rowsAffected = -1;
        try {

            db.beginTransaction();
            rowsAffected = db.update(BattleEntry.TABLE_BATTLE_ENTRIES, modelCV,
                    BaseColumns._ID + "=" + modelCV.get(BaseColumns._ID), null);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            db.endTransaction();
        }

        return rowsAffected;
    }


    /**
     * Find and return a battler from the db based on a given id.
     * @param db     reference to db (or a helper to find it)
     * @param id     id of the entry we're looking for.
     * @return the database entry as a content value object.
     */
    public static ContentValues getBattlerByIdAsCV(SQLiteDatabase db, int id) {

        // An _id with no row gives an empty ContentValues, not null, because
        // singleCursorToContentValues checks moveToFirst itself.
        Cursor cursor = getCursorById(db, id);
        cursor.moveToFirst();
        ContentValues cv = singleCursorToContentValues(cursor);
        cursor.close();
        return cv;

    }


    /**
     * Returns every column of at most one row, since _id is the primary key.
     */
    public static Cursor getCursorById (SQLiteDatabase db, int id) {
        return db.query(BattleEntry.TABLE_BATTLE_ENTRIES, null,
                BaseColumns._ID + "=" + id, null, null, null, null);
    }
    /**
     * Only _id is projected, which is all getBattlersIdByFaction reads.
     */
    public static Cursor getCursorByFactionIdOnly (SQLiteDatabase db, int faction) {
        return db.query(BattleEntry.TABLE_BATTLE_ENTRIES, new String[] {BaseColumns._ID},
                BattleEntry.COLUMN_FACTION + "=" + faction, null, null, null, null);
    }


    /**
     * Insert new Creature into local database.
     * @param db reference to db (or a helper to find it)
     * @param values collection of values that can be dumped into the database.
     * @return row number of new battler (|  -1 if error).
     */
    public static long insertNewBattler(SQLiteDatabase db, ContentValues values) {

        // insert reports its own failure as -1 and exceptions map to the same value, so -1 is the
        // only failure signal.
        long rowNum = -1;
        try {

            db.beginTransaction();
            rowNum = db.insert(BattleEntry.TABLE_BATTLE_ENTRIES, null, values);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            db.endTransaction();
        }

        return rowNum;

    }

    /**
     * Remove all entries from database.
     * @param db reference to db (or a helper to find it)
     */
    public static void destroyEveryoneInBattle(SQLiteDatabase db) {
        // A null where clause deletes every row. AUTOINCREMENT keeps later inserts from reusing
        // the deleted _ids.
        db.delete(BattleEntry.TABLE_BATTLE_ENTRIES, null, null);
    }

    /**
     * Removes every entry in the database that does not have a faction of 0 (hero).
     * @param db reference to db (or a helper to find it)
     */
    public static void destroyEnemiesInBattle(SQLiteDatabase db) {
         // Faction 0 marks heroes, and every other faction value is removed.
         db.delete(BattleEntry.TABLE_BATTLE_ENTRIES,
                 BattleEntry.COLUMN_FACTION + " != 0", null);
    }

    /**
     * Replaces only the image column of the row with this _id. Other columns keep their values.
     */
    public void editBattlerImage(SQLiteDatabase db, String image, int id) {

        ContentValues cv = new ContentValues();
        cv.put(BattleEntry.COLUMN_IMAGE, image);
        db.update(BattleEntry.TABLE_BATTLE_ENTRIES, cv, BaseColumns._ID + "=" + id, null);

    }

    public void editBattlerConditions(SQLiteDatabase db, String[] conditions, int id) {

        // The condition array is stored joined into a single TEXT value.
        String mergedConditions = Utils.stringArrayToCommaSeparated(conditions);

        ContentValues cv = new ContentValues();
        cv.put(BattleEntry.COLUMN_CONDITIONS, mergedConditions);
        db.update(BattleEntry.TABLE_BATTLE_ENTRIES, cv, BaseColumns._ID + "=" + id, null);

    }

    /**
     * Rerolls the initiative of every entry that is not static.
     * Collects all _id's and new values first, then updates every entry in one transaction
     * after the cursor has been closed.
     * @param context used to roll initiative.
     * @param db reference to db (or a helper to find it)
     */
    public static void rerollInitiativeForNonStatic(Context context, SQLiteDatabase db) {
        String[] projection = new String[] {BattleEntry.COLUMN_INITIATIVE_BONUS,
                BaseColumns._ID,
                BattleEntry.COLUMN_IS_STATIC};
        String selection = BattleEntry.COLUMN_IS_STATIC + " != 1";
        // Rows with is_static = 1 keep their initiative. Every other value, including 0, is
        // rerolled.
        Cursor cursor = db.query(BattleEntry.TABLE_BATTLE_ENTRIES, projection, selection, null,
                null, null, null);
        // entries and ids are parallel lists: the ContentValues at index i belongs to the _id at
        // index i.
        List<ContentValues> entries = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                ids.add(id);
                int bonus = cursor.getInt(cursor.getColumnIndex(BattleEntry.COLUMN_INITIATIVE_BONUS));
                // Never 1 here, because of the selection above.
                int isStatic = cursor.getInt(cursor.getColumnIndex(BattleEntry.COLUMN_IS_STATIC));
                double initiative = Utils.rollInitiative(context, bonus, isStatic);
                ContentValues cv = new ContentValues();
                cv.put(BattleEntry.COLUMN_INITIATIVE, initiative);
                entries.add(cv);
            }
        } finally {
            // The read cursor is closed before any write starts, so no cursor is open on the table
            // while it is updated.
            cursor.close();
        }
        try {
            int i = 0;
            // All updates share one transaction. If one throws SQLException,
            // setTransactionSuccessful is never reached and none of them are committed.
            db.beginTransaction();
            for (Long id : ids) {
                ContentValues cv = entries.get(i);
                db.update(BattleEntry.TABLE_BATTLE_ENTRIES, cv, BaseColumns._ID + "=" + id, null);
                i++;
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public static String[] getBattlersIdByFaction (SQLiteDatabase db, int faction) {
        Cursor cursor = getCursorByFactionIdOnly(db, faction);
        List<String> resultIds = new ArrayList<>();

        try {

            while (cursor.moveToNext()) {
                resultIds.add(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
            }

        } finally {
            cursor.close();
        }

        // Ids come back as text read from the INTEGER _id column, e.g. 12 becomes "12". If no row
        // has the faction, the result is an empty array.
        return resultIds.toArray(new String[0]);
    }

    /**
     * Shove all the columns into a single contentvalues object for quick conversion and updating to recyclerview adapter.
     * @param cursor pass in the database resulting from the query that pulls the chosen creature.
     * @return a fully formed contendvalues object that can be dropped into the adapter instantly.
     */
    public static ContentValues singleCursorToContentValues(Cursor cursor) {
        ContentValues cv = new ContentValues();

        // moveToFirst resets the cursor, so only the first row is read, wherever the cursor was.
        // An empty cursor gives an empty ContentValues.
        if (cursor.moveToFirst()){
            cv.put(BattleEntry.COLUMN_NAME, cursor.getString(cursor.getColumnIndex(BattleEntry.COLUMN_NAME)));
            cv.put(BattleEntry.COLUMN_INITIATIVE_BONUS, cursor.getInt(cursor.getColumnIndex(BattleEntry.COLUMN_INITIATIVE_BONUS)));
            // Initiative is REAL and keeps its tie-break fraction.
            cv.put(BattleEntry.COLUMN_INITIATIVE, cursor.getDouble(cursor.getColumnIndex(BattleEntry.COLUMN_INITIATIVE)));
            cv.put(BattleEntry.COLUMN_FACTION, cursor.getInt(cursor.getColumnIndex(BattleEntry.COLUMN_FACTION)));
            cv.put(BattleEntry.COLUMN_IS_STATIC, cursor.getInt(cursor.getColumnIndex(BattleEntry.COLUMN_IS_STATIC)));
            cv.put(BattleEntry.COLUMN_IMAGE, cursor.getString(cursor.getColumnIndex(BattleEntry.COLUMN_IMAGE)));
            // CR, passive perception, armor class and hit points are TEXT and are copied as text,
            // so "1/4" and blank stats stay as they are.
            cv.put(BattleEntry.COLUMN_CR, cursor.getString(cursor.getColumnIndex(BattleEntry.COLUMN_CR)));
            cv.put(BattleEntry.COLUMN_CONDITIONS, cursor.getString(cursor.getColumnIndex(BattleEntry.COLUMN_CONDITIONS)));
            cv.put(BattleEntry.COLUMN_PASSIVE_PERCEPTION, cursor.getString(cursor.getColumnIndex(BattleEntry.COLUMN_PASSIVE_PERCEPTION)));
            cv.put(BattleEntry.COLUMN_ARMOR_CLASS, cursor.getString(cursor.getColumnIndex(BattleEntry.COLUMN_ARMOR_CLASS)));
            cv.put(BattleEntry.COLUMN_HIT_POINTS, cursor.getString(cursor.getColumnIndex(BattleEntry.COLUMN_HIT_POINTS)));
        }

        return cv;
    }

    /**
     * Returns the _ids, as strings, of every row whose faction is not 0 (the non-heroes).
     */
    public static String[] getAllNonHeroes (SQLiteDatabase db) {
        Cursor cursor = getCursorByNonHeroes(db);
        List<String> result = new ArrayList<>();
        try {

            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
            }

        } finally {
            cursor.close();
        }
        return result.toArray(new String[0]);
    }

    private static Cursor getCursorByNonHeroes(SQLiteDatabase db) {
        String selection = BattleEntry.COLUMN_FACTION + "!=0";
        return db.query(BattleEntry.TABLE_BATTLE_ENTRIES, new String[] {BaseColumns._ID},
                selection, null, null, null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // image is NOT NULL with a NULL default, so every insert must supply an image or the
        // constraint rejects the row. conditions is the only TEXT column that may stay null.
        final String DATABASE_CREATE_SQL_STATEMENT =
                "CREATE TABLE " + BattleEntry.TABLE_BATTLE_ENTRIES + " (" +

                        BattleEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        BattleEntry.COLUMN_NAME + " TEXT NOT NULL, " +
                        BattleEntry.COLUMN_INITIATIVE + " REAL NOT NULL, " +
                        BattleEntry.COLUMN_INITIATIVE_BONUS + " INTEGER NOT NULL DEFAULT 0, " +
                        BattleEntry.COLUMN_FACTION + " INTEGER NOT NULL, " +
                        BattleEntry.COLUMN_IS_STATIC + " INTEGER NOT NULL DEFAULT 0, " +
                        BattleEntry.COLUMN_IMAGE + " TEXT NOT NULL DEFAULT null, " +
                        BattleEntry.COLUMN_CR + " TEXT NOT NULL DEFAULT 0, " +
                        BattleEntry.COLUMN_CONDITIONS + " TEXT, " +
                        BattleEntry.COLUMN_PASSIVE_PERCEPTION + " TEXT DEFAULT 0, " +
                        BattleEntry.COLUMN_ARMOR_CLASS + " TEXT DEFAULT 0, " +
                        BattleEntry.COLUMN_HIT_POINTS + " TEXT DEFAULT 0" +

                        " );";

        sqLiteDatabase.execSQL(DATABASE_CREATE_SQL_STATEMENT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // Steps are cumulative: a version-5 file runs the step for 6, then 7, then 8.
        if (oldVersion < 6) {
            String ALTER_TABLE_ADD_CONDITIONS_COLUMN =
                    "ALTER TABLE " + BattleEntry.TABLE_BATTLE_ENTRIES + " ADD COLUMN" + " " +
                            BattleEntry.COLUMN_CONDITIONS + " TEXT";
            sqLiteDatabase.execSQL(ALTER_TABLE_ADD_CONDITIONS_COLUMN);
        }

        if (oldVersion < 7) {
            String[] alterCommands = {"ALTER TABLE " + BattleEntry.TABLE_BATTLE_ENTRIES + " ADD COLUMN" + " " +
                                        BattleEntry.COLUMN_PASSIVE_PERCEPTION + " TEXT DEFAULT 0",
                    " ALTER TABLE " + BattleEntry.TABLE_BATTLE_ENTRIES + " ADD COLUMN" + " " +
                                    BattleEntry.COLUMN_ARMOR_CLASS + " TEXT DEFAULT 0",
                    " ALTER TABLE " + BattleEntry.TABLE_BATTLE_ENTRIES + " ADD COLUMN" + " " +
                            BattleEntry.COLUMN_HIT_POINTS + " TEXT DEFAULT 0"};
            for (String s: alterCommands) {
                sqLiteDatabase.execSQL(s);
            }
        }

        // The probe query throws SQLException only when the conditions column is missing, and only
        // then is the column added. A file that already has it, including one that got it in the
        // step for 6 above, is left as it is.
        if (oldVersion < 8) {

            try {
                // Query is just to test to see if the column exists already
                sqLiteDatabase.query(BattleEntry.TABLE_BATTLE_ENTRIES,
                        new String[] {BattleEntry.COLUMN_CONDITIONS}, null, null, null,
                        null, null).close();

            } catch (SQLException e) {
                String addCondition = "ALTER TABLE " + BattleEntry.TABLE_BATTLE_ENTRIES + " ADD COLUMN" + " " +
                        BattleEntry.COLUMN_CONDITIONS + " TEXT";
                sqLiteDatabase.execSQL(addCondition);
            }


        }


    }
}
