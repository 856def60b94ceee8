package com.ixritro.ddinitiative.data

import java.io.Serializable

/***
 * Class for the six D&D abilities
 */
data class Abilities(
    var Str: String = "",
    var Dex: String = "",
    var Con: String = "",
    var Int: String = "",
    var Wis: String = "",
    var Cha: String = ""
): Serializable
