/*
 * Carries one creature's stats between components, with every column from the battle and
 * saved-party tables held as a string and an optional Monster attached. It is Parcelable:
 * writeToParcel and the Parcel constructor write and read the fields in one fixed order, and
 * CREATOR uses that constructor to rebuild instances. Three stat getters replace null with "0",
 * and getNormalizedInitiative turns the stored fractional initiative into a whole number.
 */
package com.ixritro.ddinitiative.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Creature implements Parcelable {

    private String id;
    private String name;
    /**
     * Holds the REAL initiative as text, including the fraction that BattleDbHelper keeps for
     * breaking ties, for example "15.73".
     */
    private String initiative;
    private String initiativeBonus;
    private String faction;
    private String isStatic;
    private String image;
    private String challengeRating;
    /**
     * Each element is one condition; BattleDbHelper stores the array as a single comma-separated
     * column.
     */
    private String[] conditions;
    private String passivePerception;
    private String armorClass;
    private String hitPoints;
    /**
     * Stays null unless a Monster is passed to the full constructor or setMonster.
     */
    private Monster monster = null;

    /**
     * Must read the fields in the same order and with the same Parcel calls that writeToParcel
     * uses; adding, removing or reordering a field on only one side shifts every value that
     * follows it.
     */
    protected Creature(Parcel in) {
        id = in.readString();
        name = in.readString();
        initiative = in.readString();
        initiativeBonus = in.readString();
        faction = in.readString();
        isStatic = in.readString();
        image = in.readString();
        challengeRating = in.readString();
        conditions = in.createStringArray();
        passivePerception = in.readString();
        armorClass = in.readString();
        hitPoints = in.readString();
        // Monster travels through Java serialization rather than Parcelable, so it has to stay
        // Serializable.
        monster = (Monster) in.readSerializable();
    }

    public static final Creator<Creature> CREATOR = new Creator<Creature>() {
        @Override
        public Creature createFromParcel(Parcel in) {
            return new Creature(in);
        }

        @Override
        public Creature[] newArray(int size) {
            return new Creature[size];
        }
    };

    public Monster getMonster() {
        return monster;
    }

    public void setMonster(Monster monster) {
        this.monster = monster;
    }

    public Creature(String id, String name, String initiative, String initiativeBonus, String faction, String isStatic, String image, String challengeRating, String[] conditions, String passivePerception, String armorClass, String hitPoints, Monster monster) {
        this.id = id;
        this.name = name;
        this.initiative = initiative;
        this.initiativeBonus = initiativeBonus;
        this.faction = faction;
        this.isStatic = isStatic;
        this.image = image;
        this.challengeRating = challengeRating;
        this.conditions = conditions;
        this.passivePerception = passivePerception;
        this.armorClass = armorClass;
        this.hitPoints = hitPoints;
        this.monster = monster;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInitiative() {
        return initiative;
    }

    public void setInitiative(String initiative) {
        this.initiative = initiative;
    }

    /**
     * Parses the text as a double and casts it to int, which cuts the fraction toward zero:
     * "15.73" gives "15" and "-2.5" gives "-2". An empty string is read as "0".
     */
    public String getNormalizedInitiative() {
        return String.valueOf((int) Double.parseDouble(initiative.isEmpty() ? "0" : initiative));
    }

    public String getInitiativeBonus() {
        return initiativeBonus;
    }

    public void setInitiativeBonus(String initiativeBonus) {
        this.initiativeBonus = initiativeBonus;
    }

    public String getFaction() {
        return faction;
    }

    public void setFaction(String faction) {
        this.faction = faction;
    }

    public String getIsStatic() {
        return isStatic;
    }

    public void setIsStatic(String isStatic) {
        this.isStatic = isStatic;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getChallengeRating() {
        return challengeRating;
    }

    public void setChallengeRating(String challengeRating) {
        this.challengeRating = challengeRating;
    }

    public String[] getConditions() {
        return conditions;
    }

    public void setConditions(String[] conditions) {
        this.conditions = conditions;
    }

    /**
     * Returns "0" when the field is null, which matches the column default of 0 in both tables.
     */
    public String getPassivePerception() {
        return passivePerception != null ? passivePerception : "0";
    }

    public void setPassivePerception(String passivePerception) {
        this.passivePerception = passivePerception;
    }

    public String getArmorClass() {
        return armorClass != null ? armorClass : "0";
    }

    public void setArmorClass(String armorClass) {
        this.armorClass = armorClass;
    }

    public String getHitPoints() {
        return hitPoints != null ? hitPoints : "0";
    }

    public void setHitPoints(String hitPoints) {
        this.hitPoints = hitPoints;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(initiative);
        dest.writeString(initiativeBonus);
        dest.writeString(faction);
        dest.writeString(isStatic);
        dest.writeString(image);
        dest.writeString(challengeRating);
        dest.writeStringArray(conditions);
        dest.writeString(passivePerception);
        dest.writeString(armorClass);
        dest.writeString(hitPoints);
        dest.writeSerializable(monster);
    }
}
