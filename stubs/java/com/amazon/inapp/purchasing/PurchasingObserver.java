package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Stand-in for Amazon's in-app purchasing SDK v1 (com.amazon.inapp.purchasing): receives the
 * store's answers. The observer made last is the one PurchasingManager answers.
 */
public abstract class PurchasingObserver {

    public PurchasingObserver(Context context) {
        PurchasingManager.observer = this;
    }

    public abstract void onSdkAvailable(boolean isSandboxMode);

    public abstract void onGetUserIdResponse(GetUserIdResponse response);

    public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);

    public abstract void onItemDataResponse(ItemDataResponse response);

    public abstract void onPurchaseResponse(PurchaseResponse response);
}
