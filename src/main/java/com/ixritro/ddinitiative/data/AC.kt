package com.ixritro.ddinitiative.data

import java.io.Serializable

/***
 * Class for character Armor Class
 */
data class AC(
    var Value: String = "",
    var Notes: String = ""
): Serializable
