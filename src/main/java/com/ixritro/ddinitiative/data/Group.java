package com.ixritro.ddinitiative.data;

/**
 * One saved group as SavedGroupsDbHelper.groupsListFromCursor reads it; its members are set
 * after the group row is read.
 */
public class Group {

    private final int id;
    private final String name;
    private final int faction;
    private final int membersCount;
    private final int challengeRating;
    private Creature[] creatures;

    public Group(int id, String name, int faction, int membersCount, int challengeRating, Creature[] creatures) {
        this.id = id;
        this.name = name;
        this.faction = faction;
        this.membersCount = membersCount;
        this.challengeRating = challengeRating;
        this.creatures = creatures;
    }

    public int getId() {
        return id;
    }

    public void setCreatures(Creature[] creatures) {
        this.creatures = creatures;
    }
}
