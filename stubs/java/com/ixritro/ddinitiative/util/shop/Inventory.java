package com.ixritro.ddinitiative.util.shop;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in: the products the account owns. The stand-in store sells nothing, so it stays empty
 * unless test code in this package adds a purchase.
 */
public class Inventory {

    static final Set<String> OWNED_SKUS = new HashSet<>();

    public boolean hasPurchase(String sku) {
        return OWNED_SKUS.contains(sku);
    }
}
