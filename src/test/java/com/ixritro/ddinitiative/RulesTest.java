/*
 * Checks the rules under the screens: Utils' dice and initiative modes, the fraction that breaks
 * ties, group names, a Creature's round trip through the database and a Parcel, encounter
 * difficulty with its XP multipliers, and TestUtil's sample rows. Most checks call static Utils
 * methods directly; only the round trip and the TestUtil test touch the databases.
 */
package com.ixritro.ddinitiative;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.support.v4.util.Pair;

import com.ixritro.ddinitiative.data.BattleDbHelper;
import com.ixritro.ddinitiative.data.Action;
import com.ixritro.ddinitiative.data.Creature;
import com.ixritro.ddinitiative.data.Monster;
import com.ixritro.ddinitiative.data.SavedGroupsDbHelper;
import com.ixritro.ddinitiative.data.Trait;
import com.ixritro.ddinitiative.util.TestUtil;
import com.ixritro.ddinitiative.util.Utils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: dice, names and counts, database rows, the 5e encounter rules, and
 * the debug helper that fills the tables.
 */
public class RulesTest extends AppTest {

    @Test
    public void diceStayInRangeAndModesPickTheirRoll() {
        double normal = 0, advantage = 0, disadvantage = 0;
        // 3000 samples keep the mean checks below stable, while every single roll is checked
        // against its range.
        for (int i = 0; i < 3000; i++) {
            int d20 = Utils.rollD20(3);
            // rollD20(3) adds 3 to a d20, so results run from 4 to 23.
            assertTrue(d20 >= 4 && d20 <= 23);
            double roll = Utils.rollInitiative(app(), -2, 2);
            // Bonus -2 with a d20 of 1 to 20 gives -1 to 18, and the tie-break fraction keeps the
            // value below 19.
            assertTrue(roll >= -1 && roll < 19);
            // Adding 2 back to the floor recovers the raw d20. Mode 2 is expected to average about
            // 13.8, the higher of two d20s, mode 3 about 7.2, the lower of two, and the default
            // about 10.5.
            advantage += Math.floor(roll) + 2;
            disadvantage += Math.floor(Utils.rollInitiative(app(), 0, 3));
            normal += Math.floor(Utils.rollInitiative(app(), 0));
            int hitPoints = Utils.rollHitPoints(6, 2, -1);
            assertTrue(hitPoints >= 0 && hitPoints <= 10);
            int faction = Utils.rollFaction(4);
            assertTrue(faction >= 0 && faction <= 3);
        }
        assertTrue(advantage / 3000 > 13 && advantage / 3000 < 14.5);
        assertTrue(normal / 3000 > 10 && normal / 3000 < 11);
        assertTrue(disadvantage / 3000 > 6.5 && disadvantage / 3000 < 8);
    }

    @Test
    public void priorityOrdersEqualRollsByBonusAndNeverChangesTheWholeNumber() {
        for (int bonus = -60; bonus < 60; bonus++) {
            double priority = Utils.rollPriority(app(), bonus);
            assertTrue(priority >= 0 && priority < 1);
            // Between bonus -48 and 49, one more bonus gives a higher fraction, so equal whole
            // rolls sort by bonus.
            if (bonus > -49 && bonus < 49) assertTrue(Utils.rollPriority(app(), bonus + 1) > priority);
        }
    }

    @Test
    public void namesCarryTheGroupCountAndTheMonstersName() {
        Pair<String, Integer> group = Utils.pairFromName("12x Goblin");
        assertEquals("Goblin", group.first);
        assertEquals(12, (int) group.second);
        // Without a space after the x the text is not read as a group, so the count is 1.
        assertEquals(1, (int) Utils.pairFromName("3xGoblin").second);
        // The name inside the parentheses is kept and the count is dropped.
        assertEquals("Goblin", Utils.cleanName("2x Grek (Goblin)"));
        assertEquals("Giant Rat", Utils.cleanName("Giant Rat"));
        assertEquals("Prone", Utils.capitalizeFirstLetter("prone"));
    }

    @Test
    public void aCreatureRowSurvivesTheRoundTrip() {
        long id = addBattler("Ayla", 2, 14.25, "7");
        Creature ayla = battlers().get(0);
        assertEquals(String.valueOf(id), ayla.getId());
        ayla.setConditions(new String[]{"prone", "stunned"});
        ayla.setHitPoints("31");
        // editBattler returns the number of rows updated, 1 for the existing id.
        assertEquals(1, BattleDbHelper.editBattler(battleDb(), Utils.creatureToContentValues(ayla)));

        Creature read = battlers().get(0);
        assertArrayEquals(new String[]{"prone", "stunned"}, read.getConditions());
        assertEquals("Ayla 2 14.25 7 31", read.getName() + " " + read.getFaction() + " " + read.getInitiative() + " "
                + read.getChallengeRating() + " " + read.getHitPoints());

        Monster wolf = new Monster();
        wolf.setTraits(Arrays.asList(new Trait("Keen Hearing", "Advantage on hearing.", "", "", "", "")));
        wolf.setActions(Arrays.asList(new Action("Bite", "Melee", "", "", "", "")));
        read.setMonster(wolf);
        Parcel parcel = Parcel.obtain();
        read.writeToParcel(parcel, 0);
        // The position must be rewound to 0 before reading back what writeToParcel wrote.
        parcel.setDataPosition(0);
        Monster copy = Creature.CREATOR.createFromParcel(parcel).getMonster();
        assertEquals(wolf, copy);
        assertEquals(wolf.hashCode(), copy.hashCode());
    }

    /**
     * Builds a battler from just a name, faction and challenge rating, with fixed values for every
     * other field.
     */
    static Creature creature(String name, int faction, String challenge) {
        return new Creature("1", name, "10", "0", String.valueOf(faction), "0", "null", challenge, null, null, null, null, null);
    }

    @Test
    public void oneLevelOneHeroAgainstOneGoblinIsHard() {
        Pair<String, Integer[]> difficulty = Utils.evaluateEncounterDifficulty(app(),
                Arrays.asList(creature("Ayla", 0, "1"), creature("Goblin", 1, "1/4")));
        // One goblin gives 50 base XP, raised to 75 adjusted against a single hero, and the test
        // expects that to rate Hard at level 1.
        assertEquals("Hard", difficulty.first);
        assertArrayEquals(new Integer[]{50, 75}, difficulty.second);
    }

    @Test
    public void aPartyOfFourAgainstAGroupReachesMediumAtItsThreshold() {
        List<Creature> battle = new ArrayList<>();
        for (String hero : new String[]{"Ayla", "Brom", "Cor", "Dain"}) battle.add(creature(hero, 0, "3"));
        battle.add(creature("6x Goblin", 1, "1/4"));
        battle.add(creature("Unknown", 1, "Not Defined"));
        // Six goblins give 300 base XP, doubled to 600, which is where this party's Medium starts;
        // the "Not Defined" creature adds nothing. Five goblins fall below that and rate Easy.
        assertEquals("Medium", Utils.evaluateEncounterDifficulty(app(), battle).first);
        battle.set(4, creature("5x Goblin", 1, "1/4"));
        assertEquals("Easy", Utils.evaluateEncounterDifficulty(app(), battle).first);
    }

    @Test
    public void multipliersFollowTheMonsterCountAndThePartySize() {
        assertEquals(1, Utils.getXpMultiplier(1, 0, app()), 0);
        assertEquals(2, Utils.getXpMultiplier(6, 4, app()), 0);
        assertEquals(2.5, Utils.getXpMultiplier(7, 0, app()), 0);
        assertEquals(0.5, Utils.getXpMultiplier(1, 6, app()), 0);
        assertEquals(5, Utils.getXpMultiplier(15, 2, app()), 0);
        // This is the index of a rating in an ordered list, with three ratings before 1/2, and -1
        // for unknown text.
        assertEquals(0, Utils.challengeToIterator("0"));
        assertEquals(3, Utils.challengeToIterator("1/2"));
        assertEquals(33, Utils.challengeToIterator("30"));
        assertEquals(-1, Utils.challengeToIterator("Not Defined"));
    }

    @Test
    public void testUtilFillsTheBattleAndTheGroups() {
        TestUtil.insertFakeBattlers(battleDb());
        assertEquals(5, battlers().size());

        SavedGroupsDbHelper groups = new SavedGroupsDbHelper(app());
        TestUtil.insertFakeGroups(groups.getWritableDatabase());
        TestUtil.insertFakeGroupMembers(groups.getWritableDatabase());
        assertEquals(3, SavedGroupsDbHelper.getAllGroups(groups.getReadableDatabase()).getCount());
        Cursor members = SavedGroupsDbHelper.getMembersByGroupID(groups.getReadableDatabase(), 0);
        assertEquals(5, members.getCount());
        // Filling the group tables leaves the battle table at its five sample rows.
        assertEquals(5, battlers().size());
    }
}
