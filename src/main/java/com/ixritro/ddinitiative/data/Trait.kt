package com.ixritro.ddinitiative.data

import java.io.Serializable

/**
 * Serialization writes only Name, Content and Usage; toHit, damage and additionalDamage are
 * skipped and come back empty.
 */
data class Trait (
    override var Name: String = "",
    override var Content: String = "",
    override var Usage: String = "",
    @Transient override var toHit: String = "",
    @Transient override var damage: String = "",
    @Transient override var additionalDamage: String = ""
) : Blueprint(), Serializable
