package com.zentatec.forevermapngtrial.google.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The products the user owns, as the billing service reported them.
 */
public class Inventory {

    private final List<String> ownedSkus = new ArrayList<String>();

    void addOwnedSku(String sku) {
        ownedSkus.add(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(ownedSkus);
    }
}
