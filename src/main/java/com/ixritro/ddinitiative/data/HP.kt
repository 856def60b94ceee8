package com.ixritro.ddinitiative.data

import java.io.Serializable

/***
 * Class for Character HP
 */
data class HP(
    var Value: String = "",
    var Notes: String = ""
): Serializable
