package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for Amazon's in-app purchasing SDK v1 (com.amazon.inapp.purchasing.PurchasingManager),
 * with the requests the app makes. There is no store here and nothing is ever paid: the user id is
 * a local one, the purchase history is empty and every purchase fails. Answers go to the observer
 * on the main thread, after the request returns, as the store's do.
 */
public class PurchasingManager {

    private static final String LOCAL_USER_ID = "local";

    static volatile PurchasingObserver observer;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String initiateGetUserIdRequest() {
        final String requestId = UUID.randomUUID().toString();
        answer(new Runnable() {
            @Override
            public void run() {
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, LOCAL_USER_ID));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = UUID.randomUUID().toString();
        answer(new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, LOCAL_USER_ID,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        Collections.<Receipt>emptySet(), Collections.<String>emptySet(), offset, false));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = UUID.randomUUID().toString();
        answer(new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null));
            }
        });
        return requestId;
    }

    private static void answer(final Runnable response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    response.run();
                }
            }
        });
    }
}
