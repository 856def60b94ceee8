/*
 * Pairs a skill name with its modifier text; both required, Java-serializable.
 */
package com.ixritro.ddinitiative.data

import java.io.Serializable

data class Skill (
    var Name: String,
    var Modifier: String,
): Serializable
