/*
 * Binds to the Play Store billing service and talks to it through raw Binder transactions, then
 * fills an Inventory with the in-app products the user owns. startSetup must come first: it checks
 * that the service resolves, binds it, stores the binder in billingService and reports
 * isBillingSupported's code to the listener. queryPurchasesAsync then reads that binder on a
 * worker thread, pages through getPurchases with the continuation token, keeps only products whose
 * purchase data verifies against the public key, and posts the result to the main thread. A query
 * made while billingService is null returns billing-unavailable without calling the service.
 */
package com.zentatec.forevermapngtrial.google.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import com.zentatec.forevermapngtrial.util.Logging;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper for Google Play in-app billing (version 3): connects to the Play Store's billing service
 * and asks it for the products the user owns. A device without the billing service gets a setup
 * result that says so, and the app goes on without purchases. Purchases count only when their
 * signature verifies with the app's public key.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private static final String BILLING_SERVICE_PACKAGE = "com.android.vending";

    private static final String BILLING_SERVICE_DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /** The service's isBillingSupported and getPurchases calls. */
    private static final int TRANSACTION_IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;

    private static final int TRANSACTION_GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;

    private static final int API_VERSION = 3;

    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {

        void onIabSetupFinished(IabResult result);
    }

    public interface QueryPurchasesFinishedListener {

        void onQueryPurchasesFinished(IabResult result, Inventory inventory);
    }

    private final Context context;

    private final String base64PublicKey;

    /**
     * Volatile because the service connection callbacks write it on the main thread while
     * queryPurchases reads it on the worker thread.
     */
    private volatile IBinder billingService;

    /**
     * @param context
     *            the calling context
     * @param base64PublicKey
     *            the app's public key, which purchase signatures are checked against
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Keeping the application context rather than the given one lets the binding outlive the
        // calling activity.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Connects to the billing service; the listener gets the result on the main thread.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        // Restricting the intent to the Play Store package makes it explicit, which bindService
        // needs on newer Android versions and which keeps another package's service from being
        // bound.
        serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        // Without a matching service the listener is called at once, on the caller's thread, with
        // code 3, and no binding is attempted.
        if (services == null || services.isEmpty()) {
            Logging.writeLog(TAG, "No billing service on this device", 0);
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        context.bindService(serviceIntent, new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Stored before the support check because isBillingSupported transacts through
                // this field.
                billingService = service;
                int response;
                try {
                    response = isBillingSupported();
                } catch (RemoteException e) {
                    // A failed remote call is reported as error 6, so a connected setup always
                    // reaches the listener.
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the binder makes later queries return billing-unavailable instead of
                // calling a dead service.
                billingService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the billing service for the owned products on a background thread; the listener gets the
     * result on the main thread.
     */
    public void queryPurchasesAsync(final QueryPurchasesFinishedListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // A fresh inventory per query; on an error it still goes to the listener, holding
                // only the products verified on earlier pages.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inventory);
                } catch (RemoteException e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while querying purchases.");
                }
                // The posted Runnable can only capture final locals, so the result is copied here.
                final IabResult finalResult = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onQueryPurchasesFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(Inventory inventory) throws RemoteException {
        if (billingService == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not connected.");
        }
        // A null token asks the service for the first page.
        String continuationToken = null;
        do {
            Bundle purchases = getPurchases(continuationToken);
            // A missing bundle counts as error 6; a bundle without RESPONSE_CODE reads as 0
            // through getInt's default and so counts as OK.
            int response = purchases == null ? BILLING_RESPONSE_RESULT_ERROR : purchases.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> skus = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseData = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The three lists are parallel, entry i of each describing the same purchase; a page
            // without a product list adds nothing.
            for (int i = 0; skus != null && i < skus.size(); i++) {
                // A purchase that fails verification is logged and left out, so the inventory
                // holds only verified products.
                if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
                    inventory.addOwnedSku(skus.get(i));
                } else {
                    Logging.writeLog(TAG, "Purchase signature verification failed for " + skus.get(i), 0);
                }
            }
            // For example a token "abc" makes the next loop request the page after this one; a
            // null or empty token ends the loop.
            continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null && continuationToken.length() > 0);
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private int isBillingSupported() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The write order must match the service's method parameters: interface token, API
            // version 3, package name, item type.
            data.writeInterfaceToken(BILLING_SERVICE_DESCRIPTOR);
            data.writeInt(API_VERSION);
            data.writeString(context.getPackageName());
            data.writeString(ITEM_TYPE_INAPP);
            billingService.transact(TRANSACTION_IS_BILLING_SUPPORTED, data, reply, 0);
            // Rethrows an exception the service wrote into the reply; otherwise the next int is
            // the billing response code.
            reply.readException();
            return reply.readInt();
        } finally {
            // Recycling in finally returns both parcels to the pool even when transact throws.
            reply.recycle();
            data.recycle();
        }
    }

    private Bundle getPurchases(String continuationToken) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(BILLING_SERVICE_DESCRIPTOR);
            data.writeInt(API_VERSION);
            data.writeString(context.getPackageName());
            data.writeString(ITEM_TYPE_INAPP);
            // writeString accepts null, which is how the first page is requested.
            data.writeString(continuationToken);
            billingService.transact(TRANSACTION_GET_PURCHASES, data, reply, 0);
            reply.readException();
            // The service writes an int flag before the bundle; 0 means no bundle, which
            // queryPurchases then treats as an error.
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Checks a purchase's signature (SHA1withRSA) against the app's public key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded on every call, once per purchase checked.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            // Any bad Base64, bad key or crypto failure lands in the catches below and counts as
            // not verified.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (java.io.UnsupportedEncodingException e) {
            return false;
        }
    }
}
