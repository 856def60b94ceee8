/*
 * Callback that receives a single text result as a String.
 */
package com.ixritro.ddinitiative.util;

public interface StringListener {
    void onStringResponse(String text);
}
