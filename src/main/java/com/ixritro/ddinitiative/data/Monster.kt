package com.ixritro.ddinitiative.data

import com.ixritro.ddinitiative.util.generateMonsterId
import java.io.Serializable

/**
 * Java serialization skips imageUrl because it is transient, so readResolve gives a deserialized
 * copy an empty one, not null. The default values let the class be built with no arguments.
 */
data class Monster(
    var id : String = "",
    var Name: String = "",
    var Challenge: String = "",
    var Source: String = "n/d",
    var Type: String = "",
    var HP: HP = HP(),
    var AC: AC = AC(),
    var InitiativeModifier: String = "",
    var Speed: List<String> = arrayListOf(),
    var Abilities: Abilities = Abilities(),

    var DamageVulnerabilities: List<String> = arrayListOf(),
    var DamageResistances: List<String> = arrayListOf(),
    var DamageImmunities: List<String> = arrayListOf(),
    var ConditionImmunities: List<String> = arrayListOf(),

    var Saves: List<Save> = arrayListOf(),
    var Skills: List<Skill> = arrayListOf(),

    var Senses: List<String> = arrayListOf(),
    var Languages: List<String> = arrayListOf(),

    var Traits: List<Trait> = arrayListOf(),
    var Actions: List<Action> = arrayListOf(),
    var Reactions: List<Reaction> = arrayListOf(),
    var LegendaryActions: List<LegendaryAction> = arrayListOf(),
    var Description: String = "",
    var Player: String = "",
    @Transient var imageUrl: String = "",
    var proficiency: String = "2"
) : Serializable {
    /**
     * Only this constructor calls generateMonsterId; the primary constructor keeps whatever id it
     * is given.
     */
    constructor(name: String, challenge: String) : this(
        id = generateMonsterId(),
        Name = name,
        Challenge = challenge
    )

    private fun readResolve(): Any = apply { imageUrl = "" }
}
