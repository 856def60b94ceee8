package com.ixritro.ddinitiative.data

import java.io.Serializable
import kotlin.jvm.Transient

/**
 * Full class for an Action with all its attributes; to hit and damage values are not serialized
 * and come back empty
 */
data class Action(
    override var Name: String,
    override var Content: String,
    override var Usage: String,
    @Transient override var toHit: String,
    @Transient override var damage: String,
    @Transient override var additionalDamage: String,
): Blueprint(), Serializable {
}
