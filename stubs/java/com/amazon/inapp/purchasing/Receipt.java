package com.amazon.inapp.purchasing;

/**
 * Stand-in for Amazon's in-app purchasing SDK v1 (com.amazon.inapp.purchasing): the proof of a
 * purchase. The stand-in store, where nothing is paid, issues none.
 */
public class Receipt {

    private final String sku;

    Receipt(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
