/*
 * Seeds three tables with fixed rows for debugging: Battle_Table, Saved_Party_Members and
 * Saved_Parties. Each method returns at once on a null database and builds its whole ContentValues
 * list first. It then empties the table and inserts the list inside one transaction. An
 * SQLException is swallowed; because setTransactionSuccessful is then skipped, endTransaction
 * undoes the delete and the inserts together.
 */
package com.ixritro.ddinitiative.util;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TestUtil {
    /**
     * Replaces Battle_Table with five named battlers. Only the long-named one is static, and each
     * row's faction comes from Utils.rollFaction(4).
     */
    public static void insertFakeBattlers(SQLiteDatabase db) {
        if (db == null) {
            return;
        }

        List<ContentValues> list = new ArrayList<>();


        ContentValues cv = new ContentValues();
        cv.put("name", "John");
        // initiative and initiative_bonus use separate rollD4 calls, so the stored bonus need not
        // match the value passed into rollD20.
        cv.put("initiative", Utils.rollD20(Utils.rollD4(0)));
        cv.put("initiative_bonus", Utils.rollD4(0));
        cv.put("faction", Utils.rollFaction(4));
        cv.put("is_static", 0);
        list.add(cv);

        cv = new ContentValues();
        cv.put("name", "Tim");
        cv.put("initiative", Utils.rollD20(Utils.rollD4(0)));
        cv.put("initiative_bonus", Utils.rollD4(0));
        cv.put("faction", Utils.rollFaction(4));
        cv.put("is_static", 0);
        list.add(cv);

        cv = new ContentValues();
        cv.put("name", "Jessica");
        cv.put("initiative", Utils.rollD20(Utils.rollD4(0)));
        cv.put("initiative_bonus", Utils.rollD4(0));
        cv.put("faction", Utils.rollFaction(4));
        cv.put("is_static", 0);
        list.add(cv);

        cv = new ContentValues();
        cv.put("name", "Larry the incredible papuander under a mesmerizing starflyer");
        cv.put("initiative", Utils.rollD20(Utils.rollD4(0)));
        cv.put("initiative_bonus", Utils.rollD4(0));
        cv.put("faction", Utils.rollFaction(4));
        cv.put("is_static", 1);
        list.add(cv);

        cv = new ContentValues();
        cv.put("name", "Kim");
        cv.put("initiative", Utils.rollD20(Utils.rollD4(0)));
        cv.put("initiative_bonus", Utils.rollD4(0));
        cv.put("faction", Utils.rollFaction(4));
        cv.put("is_static", 0);
        list.add(cv);

        try {
            // The delete and all inserts sit in one transaction, so they commit together or not at
            // all.
            db.beginTransaction();
            //Reset battle table
            db.delete("Battle_Table", null, null);

            for (ContentValues c : list) {
                // The image column is NOT NULL; "null" is the text that marks no image.
                c.put("image", "null");
                db.insert("Battle_Table", null, c);
            }
            // Reached only if the delete and every insert call returned without throwing.
            db.setTransactionSuccessful();

        } catch (SQLException e) {

        } finally {
            // Commits only when setTransactionSuccessful was reached; otherwise the earlier delete
            // is undone as well.
            db.endTransaction();
        }
    }

    /**
     * Clears Saved_Party_Members and inserts five rows that all carry party_id 0 and a random
     * challenge_rating. A null database does nothing.
     */
    public static void insertFakeGroupMembers(SQLiteDatabase db) {
        if (db == null) {
            return;
        }

        List<ContentValues> list = new ArrayList<>();
        // partyId is only the argument handed to the roll helpers; each row writes the party_id
        // column as a literal 0.
        int partyId = 0;


        ContentValues cv = new ContentValues();
        cv.put("party_id", 0);
        cv.put("name", "John");
        cv.put("initiative", Utils.rollD20(Utils.rollD4(partyId)));
        cv.put("initiative_bonus", Utils.rollD4(partyId));
        cv.put("faction", 0);
        cv.put("is_static", 0);
        // Stored as the rollD20 result; SaverAdapter.getGroupXP reads this column back as a string
        // for Utils.challengeToIterator.
        cv.put("challenge_rating", Utils.rollD20(partyId));
        // Unlike Battle_Table rows, these store an empty string for image.
        cv.put("image", "");
        list.add(cv);

        cv = new ContentValues();
        cv.put("party_id", 0);
        cv.put("name", "Asd");
        cv.put("initiative", Utils.rollD20(Utils.rollD4(partyId)));
        cv.put("initiative_bonus", Utils.rollD4(partyId));
        cv.put("faction", 0);
        cv.put("is_static", 0);
        cv.put("challenge_rating", Utils.rollD20(partyId));
        cv.put("image", "");
        list.add(cv);

        cv = new ContentValues();
        cv.put("party_id", 0);
        cv.put("name", "Lena");
        cv.put("initiative", Utils.rollD20(Utils.rollD4(partyId)));
        cv.put("initiative_bonus", Utils.rollD4(partyId));
        cv.put("faction", 0);
        cv.put("is_static", 0);
        cv.put("challenge_rating", Utils.rollD20(partyId));
        cv.put("image", "");
        list.add(cv);

        cv = new ContentValues();
        cv.put("party_id", 0);
        cv.put("name", "Karl");
        cv.put("initiative", Utils.rollD20(Utils.rollD4(partyId)));
        cv.put("initiative_bonus", Utils.rollD4(partyId));
        cv.put("faction", 0);
        cv.put("is_static", 0);
        cv.put("challenge_rating", Utils.rollD20(partyId));
        cv.put("image", "");
        list.add(cv);

        cv = new ContentValues();
        cv.put("party_id", 0);
        cv.put("name", "Bana");
        cv.put("initiative", Utils.rollD20(Utils.rollD4(partyId)));
        cv.put("initiative_bonus", Utils.rollD4(partyId));
        cv.put("faction", 0);
        cv.put("is_static", 0);
        cv.put("challenge_rating", Utils.rollD20(partyId));
        cv.put("image", "");
        list.add(cv);

        try {
            db.beginTransaction();
            //Reset group members table
            db.delete("Saved_Party_Members", null, null);

            for (ContentValues c : list) {
                db.insert("Saved_Party_Members", null, c);
            }
            db.setTransactionSuccessful();

        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }
    }

    //for debugging only
    //insert some saved groups
    public static void insertFakeGroups(SQLiteDatabase db) {
        if (db == null) {
            return;
        }

        List<ContentValues> list = new ArrayList<>();

        ContentValues cv = new ContentValues();
        cv.put("name", "Compagnia del Frastaglio");
        cv.put("faction", 0);
        list.add(cv);

        cv = new ContentValues();
        cv.put("name", "Monsters1");
        cv.put("faction", 1);
        list.add(cv);

        cv = new ContentValues();
        cv.put("name", "Heroes2");
        cv.put("faction", 0);
        list.add(cv);

        try {
            db.beginTransaction();
            //Reset saved groups table
            db.delete("Saved_Parties", null, null);

            //Insert new values
            for (ContentValues c : list) {
                // SQLiteDatabase.insert returns the new row id, or -1 if the row was not inserted,
                // and that value is logged for each group.
                long res = db.insert("Saved_Parties", null, c);
                Log.d("InsertFake result ", String.valueOf(res));
            }
            db.setTransactionSuccessful();

        } catch (SQLException e) {

        } finally {
            db.endTransaction();
        }

    }
}
