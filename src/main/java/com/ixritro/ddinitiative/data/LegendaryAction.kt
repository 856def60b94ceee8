package com.ixritro.ddinitiative.data

import java.io.Serializable

/**
 * Java serialization skips toHit, damage and additionalDamage, marked transient, so they come
 * back empty.
 */
data class LegendaryAction(
    override var Name: String,
    override var Content: String,
    override var Usage: String,
    @Transient override var toHit: String,
    @Transient override var damage: String,
    @Transient override var additionalDamage: String,
): Blueprint(), Serializable
