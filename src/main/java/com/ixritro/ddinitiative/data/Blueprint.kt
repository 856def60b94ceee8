package com.ixritro.ddinitiative.data

/**
 * Skel class for actions
 */
abstract class Blueprint() {
    abstract var Name:String
    abstract var Usage:String
    /**
     * Action marks toHit, damage and additionalDamage transient; they aren't serialized.
     */
    abstract var toHit:String
    abstract var damage:String
    abstract var additionalDamage:String
    abstract var Content:String

    /**
     * Java serialization calls this on each deserialized subclass, whose transient fields would
     * otherwise be null despite their non-null type; they come back as empty text.
     */
    protected fun readResolve(): Any {
        toHit = ""
        damage = ""
        additionalDamage = ""
        return this
    }
}
