/*
 * Single-method callback interface, onListenerResume, taking no arguments and returning nothing.
 */
package com.ixritro.ddinitiative.util

interface ResumeListener {
    fun onListenerResume()
}
