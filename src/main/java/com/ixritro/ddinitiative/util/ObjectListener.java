/*
 * Callback that receives a single result object of generic type T.
 */
package com.ixritro.ddinitiative.util;

public interface ObjectListener<T> {
    void onObjectResponse(T object);
}
