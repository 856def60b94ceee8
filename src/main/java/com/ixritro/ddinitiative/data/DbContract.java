/*
 * Defines the table and column names that BattleDbHelper and SavedGroupsDbHelper use to build
 * their SQL. Each nested class implements BaseColumns, so each table also gets the _ID key column.
 * Renaming a constant changes the SQL for existing database files. onCreate runs only for a new
 * file, and the upgrade steps only add columns.
 */
package com.ixritro.ddinitiative.data;

import android.provider.BaseColumns;

public class DbContract {

    // Make these classes final so that they can't be subclassed. They don't require
    // subclassing.
    public static final class BattleEntry implements BaseColumns {

        public static final String TABLE_BATTLE_ENTRIES = "Battle_Table";
        public static final String COLUMN_NAME = "name";
        /**
         * This column is REAL in both tables; its fraction breaks ties when rows are sorted by
         * initiative DESC.
         */
        public static final String COLUMN_INITIATIVE = "initiative";
        public static final String COLUMN_INITIATIVE_BONUS = "initiative_bonus";
        /**
         * A faction of 0 marks a hero, and the enemy queries select every row where faction != 0.
         */
        public static final String COLUMN_FACTION = "faction";
        /**
         * A value of 1 keeps the row out of the initiative reroll.
         */
        public static final String COLUMN_IS_STATIC = "is_static";
        public static final String COLUMN_IMAGE = "image";
        public static final String COLUMN_CR = "challenge_rating";
        public static final String COLUMN_CONDITIONS = "conditions";
        public static final String COLUMN_PASSIVE_PERCEPTION = "passive_perception";
        public static final String COLUMN_ARMOR_CLASS = "armor_class";
        public static final String COLUMN_HIT_POINTS = "hit_points";
    }

    public static final class SavedGroups implements BaseColumns {
        public static final String TABLE_SAVED_GROUPS = "Saved_Parties";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_FACTION = "faction";
        public static final String COLUMN_MEMBERSCOUNT = "number_of_creatures";
        public static final String COLUMN_CR = "challenge_rating";
    }

    public static final class SavedPartyMembers implements BaseColumns {
        public static final String TABLE_SAVED_PARTY_MEMBERS = "Saved_Party_Members";
        /**
         * Holds the _ID of the SavedGroups row this member belongs to; getMembersByGroupID filters
         * on it.
         */
        public static final String GROUP_ID = "party_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_INITIATIVE = "initiative";
        public static final String COLUMN_INITIATIVE_BONUS = "initiative_bonus";
        public static final String COLUMN_FACTION = "faction";
        public static final String COLUMN_IS_STATIC = "is_static";
        public static final String COLUMN_CR = "challenge_rating";
        public static final String COLUMN_IMAGE = "image";
        public static final String COLUMN_PASSIVE_PERCEPTION = "passive_perception";
        public static final String COLUMN_ARMOR_CLASS = "armor_class";
        public static final String COLUMN_HIT_POINTS = "hit_points";
    }

    public static final class SavedGroupsAndMembers implements BaseColumns {
        public static final String TABLE_SAVED_GROUPS_WITH_MEMBERS = "Saved_Parties_join_members";
        public static final String GROUP_ID = "GroupID";
        public static final String MEMBER_ID = "MemberID";
    }
}
