/*
 * Pairs a save name with its modifier text, both optional, Java-serializable.
 */
package com.ixritro.ddinitiative.data

import java.io.Serializable

data class Save(
    var Name: String = "",
    var Modifier: String = "",
): Serializable
