/*
 * Built only in this package; getters return the stored map and set themselves.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Amazon's in-app purchasing SDK v1 (com.amazon.inapp.purchasing): the store data of
 * items (their prices).
 */
public class ItemDataResponse {

    public enum ItemDataRequestStatus {
        SUCCESSFUL,
        SUCCESSFUL_WITH_UNAVAILABLE_SKUS
    }

    private final ItemDataRequestStatus status;

    private final Map<String, Item> itemData;

    private final Set<String> unavailableSkus;

    ItemDataResponse(ItemDataRequestStatus status, Map<String, Item> itemData, Set<String> unavailableSkus) {
        this.status = status;
        this.itemData = itemData;
        this.unavailableSkus = unavailableSkus;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return status;
    }

    public Map<String, Item> getItemData() {
        return itemData;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
