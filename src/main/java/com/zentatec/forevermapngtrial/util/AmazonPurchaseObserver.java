/*
 * Receives Amazon in-app purchasing callbacks for the download screen and turns them into
 * preference writes and DownloadActivity updates. Each callback hands its response to a matching
 * AsyncTask, whose doInBackground checks the status and posts UI work back through runOnUiThread.
 * The sequence starts with SDK availability, then a user-id request whose result becomes the
 * activity's current user, which later purchase-update responses must match. Restored receipts
 * always raise the activity's tasksLaunched count and call updateOnPackagePurchase. Direct
 * purchases of city maps only mark the clicked list item as purchased. The world SKU also resets
 * worldPeace, sets purchaseStarted and records lastMapSKU in preferences.
 */
package com.zentatec.forevermapngtrial.util;

import android.os.AsyncTask;
import android.widget.Toast;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.ui.activity.DownloadActivity;
import com.zentatec.forevermapngtrial.ui.custom.adapter.DownloadListAdapter;

import java.util.Map;
import java.util.Set;

/**
 * In-app purchases observer using amazon API
 */
public class AmazonPurchaseObserver extends PurchasingObserver {

	/** Class TAG */
	private static final String TAG = "Amazon-IAP";
	/** The DownloadActivity */
	private final DownloadActivity downloadActivity;
	/** The database handler class */
	private MapDAO mapDao;
    /** The preferences holder */
    private ApplicationPreferences prefs;
	/** True if a restore has been performed, false otherwise */
    private boolean restoreWasPerformed;

	/**
	 * Public constructor
	 * 
	 * @param activity The DownloadActivity
	 */
	public AmazonPurchaseObserver(DownloadActivity activity) {
		super(activity);
		this.downloadActivity = activity;
		Logging.writeLog(TAG, "Observer created", 0);
		// The DAO is only read in the ALREADY_ENTITLED branch, to look up the type of the map the
		// user last clicked.
		mapDao = ((ForeverMapApplication) downloadActivity.getApplication()).getMapDAO();
        prefs = ((ForeverMapApplication) downloadActivity.getApplication()).getApplicationPreferences();
	}

	/**
	 * Called when the SDK is available; triggers a GetUserIdRequest
	 */
	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
		Logging.writeLog(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode, 0);
		// Requesting the user id first matters because PurchaseUpdatesAsyncTask ignores any
		// response whose user differs from the activity's current user.
		PurchasingManager.initiateGetUserIdRequest();
	}

    /**
     * Executes the asynchronous task
     * 
     * @param response The GetUserIdResponse
     */
	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
        Logging.writeLog(TAG, "onGetUserIdResponse recieved: Response -" + response, 0);
        Logging.writeLog(TAG, "RequestId:" + response.getRequestId(), 0);
        Logging.writeLog(TAG, "IdRequestStatus:" + response.getUserIdRequestStatus(), 0);
        new GetUserIdAsyncTask().execute(response);
    }

    /**
     * Executes the asynchronous task
     * 
     * @param response The PurchaseUpdatesResponse
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		Logging.writeLog(TAG, "onPurchaseUpdatesRecived recieved: Response -" + response, 0);
		Logging.writeLog(TAG, "PurchaseUpdatesRequestStatus:" + response.getPurchaseUpdatesRequestStatus(), 0);
		Logging.writeLog(TAG, "RequestID:" + response.getRequestId(), 0);
		// Set before the task runs. The task clears it when a page has no receipts, and it decides
		// whether the nothing-to-restore toast is shown.
		restoreWasPerformed = true;
		new PurchaseUpdatesAsyncTask().execute(response);
	}

    /**
     * Executes the asynchronous task
     * 
     * @param itemDataResponse The ItemDataResponse
     */
    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        // Only this callback writes nothing to the log. Unavailable SKUs are logged inside the
        // task.
        new ItemDataAsyncTask().execute(itemDataResponse);
    }
    
    /**
     * Executes the asynchronous task
     * 
     * @param purchaseResponse The PurchaseResponse
     */
    @Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    	Logging.writeLog(TAG, "onPurchaseResponse recieved", 0);
    	Logging.writeLog(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus(), 0);
    	new PurchaseAsyncTask().execute(purchaseResponse); 
    }

    /**
     * Asynchronous task that execute a get user id operation
     */
	private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(GetUserIdResponse... responses) {
        	final GetUserIdResponse response = responses[0];
			// Only a SUCCESSFUL status stores a user. On any other status, noUserIDAvailable is
			// called directly from the background thread rather than posted to the UI thread.
			if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				final String userId = response.getUserId();
				downloadActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The user id is stored on the UI thread, so it reaches the activity only
						// after this task has already returned true.
						downloadActivity.setCurrentUser(userId);
						
					}
				});
				return true;
			} else {
				Logging.writeLog(TAG, "onGetUserIdResponse: Unable to get user ID.", 0);
				downloadActivity.noUserIDAvailable();
				return false;
			}
		}
	}

	/**
	 * Asynchronous task that execute a purchase updates request
	 */
	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... responses) {
			final PurchaseUpdatesResponse response = responses[0];
			String tempCurrentUser = downloadActivity.getCurrentUser();
			// Responses for another user are dropped. If no current user has been set yet,
			// equals(null) is false and the response is also dropped.
			if(!response.getUserId().equals(tempCurrentUser)){
				return false;
			}
			if (!"production".equalsIgnoreCase("production")) {
				for (String s : response.getRevokedSkus()) {
					Logging.writeLog(TAG, "Revoked Sku: " + s, 0);
				}
			}
			switch (response.getPurchaseUpdatesRequestStatus()) {
				case SUCCESSFUL:
					final Set<Receipt> receipts = response.getReceipts();
					// An empty page resets the activity's restore preferences and clears the flag.
					// The toast below then fires unless more pages follow.
					if (receipts.size() == 0) {
						downloadActivity.setRestorePreferencesFalse();
						restoreWasPerformed = false;
					}
					for (Receipt r : receipts) {
						final String sku = r.getSku();
						// A world receipt also writes the three world-download preferences and
						// saves them before the UI update, the same way as in the purchase task.
						if (sku.equals(downloadActivity.getResources().getString(R.string.the_world_sku))) {
							prefs.setPreference("worldPeace", 0);
							prefs.setPreference("purchaseStarted", true);
							prefs.setPreference("lastMapSKU", downloadActivity.getResources().getString(R.string.the_world_sku));
							prefs.savePreferences();
							// The counter is raised on the background thread for each receipt. The
							// UI runnable below hides the loading indicator only when it reads
							// zero.
							downloadActivity.tasksLaunched++;
							downloadActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									downloadActivity.updateOnPackagePurchase(sku);

								}
							});
						} else {
							downloadActivity.tasksLaunched++;
							downloadActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									downloadActivity.updateOnPackagePurchase(sku);
								}
							});
						}
					}
					((ForeverMapApplication) downloadActivity.getApplication()).setCountriesList(null);
					((ForeverMapApplication) downloadActivity.getApplication()).setCitiesList(null);
					final Offset newOffset = response.getOffset();
					// The offset is persisted under amazonOffset on every successful page, before
					// any follow-up request is started with it.
					prefs.setPreference("amazonOffset", newOffset.toString());
					prefs.savePreferences();
					if (response.isMore()) {
						Logging.writeLog(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString(), 0);
						// The flag is set again here, so an empty page that still has more pages
						// to fetch does not show the nothing-to-restore toast.
						restoreWasPerformed = true;
						PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
					} else {
						downloadActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (downloadActivity.tasksLaunched == 0) {
							        downloadActivity.disableLoadingIndicator();
								}
							}
						});
					}
					// Example: one page with zero receipts and isMore false leaves the flag false,
					// so the toast appears. Any non-empty page keeps it true from the callback.
					if(!restoreWasPerformed) {
						downloadActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(downloadActivity, 
										downloadActivity.getResources().getString(R.string.nothing_to_restore), 
										Toast.LENGTH_SHORT).show();
							}
						});
					}
					return true;
				case FAILED:
					return false;
				default:
					return false;
			}
		}
	}

	/**
	 * Asynchronous task that execute an items data request operation
	 */
	private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(ItemDataResponse... responses) {
            final ItemDataResponse itemDataResponse = responses[0];
            switch (itemDataResponse.getItemDataRequestStatus()) {
            // This case has no break, so it continues into SUCCESSFUL. updateAmazonPrices is
            // posted first with null and then with the item map.
            case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                for (String s : itemDataResponse.getUnavailableSkus()) {
                    Logging.writeLog(TAG, "Unavailable SKU:" + s, 0);
                }
                downloadActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        downloadActivity.updateAmazonPrices(null);
                    }
                });
            case SUCCESSFUL:
                final Map<String, Item> items = itemDataResponse.getItemData();
                downloadActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        downloadActivity.updateAmazonPrices(items);
                    }
                });
                break;
            // Any other status posts no price update.
            default:
                break;
            }
			return null;
		}

	}
	
	 /**
	 * Asynchronous task that execute a purchase request operation
	 */
	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseResponse... responses) {
			final PurchaseResponse response = responses[0];
			switch (response.getPurchaseRequestStatus()) {
		    	// FAILED and INVALID_SKU are handled the same way: an error toast, then
		    	// cancelLastPurchaseDetails, both on the UI thread.
		    	case FAILED:
		    		downloadActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(downloadActivity, 
									downloadActivity.getResources().getString(R.string.purchase_error_message), 
									Toast.LENGTH_SHORT).show();
							downloadActivity.cancelLastPurchaseDetails();
						}
					});
		    		return false;
		    	case INVALID_SKU:
		    		downloadActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(downloadActivity, 
									downloadActivity.getResources().getString(R.string.purchase_error_message), 
									Toast.LENGTH_SHORT).show();
							downloadActivity.cancelLastPurchaseDetails();
						}
					});
		    		return false;
		    	case ALREADY_ENTITLED:
		    		// The status carries no receipt here, so the item is taken from the activity's
		    		// last clicked code. The code EARTH stands for the world package.
		    		final String currentPurchaseCode = downloadActivity.getLastClickedItemCode();
		    		if(currentPurchaseCode.equals("EARTH"))
		    		{
		    			downloadActivity.tasksLaunched++;
					
		    			prefs.setPreference("worldPeace", 0);
		    			prefs.setPreference("purchaseStarted", true);
					
		    			prefs.setPreference("lastMapSKU", downloadActivity.getResources().getString(R.string.the_world_sku));
		    			prefs.savePreferences();
					
		    			downloadActivity.runOnUiThread(new Runnable() {

		    				@Override
		    				public void run() {
		    					downloadActivity.updateOnPackagePurchase(downloadActivity.getResources().getString(R.string.the_world_sku));
		    				}
		    			});
		    			return false;
		    		}
		    		final DownloadResource currentMap = mapDao.getMapByCode(currentPurchaseCode);
		    		// For a city the adapter only marks the clicked row as purchased. No
		    		// preferences or download tasks are touched.
		    		if(currentMap.getType().equals("city"))
		    		{
		    			downloadActivity.runOnUiThread(new Runnable() {

		    				@Override
		    				public void run() {
		    					((DownloadListAdapter)downloadActivity.getAdapter()).setLastClickedItemPurchased();
		    				}
		    			});
		    			return false;
		    		}
		    		// Non-city maps rebuild the SKU from the stored type and the upper-cased code.
		    		// Example: type country and code fr give com.sko.shop.mappckg.country_FR.
		    		downloadActivity.updateLastItem();
		    		downloadActivity.tasksLaunched++;
					
		    		downloadActivity.runOnUiThread(new Runnable() {

		    			@Override
		    			public void run() {
		    				downloadActivity.updateOnPackagePurchase("com.sko.shop.mappckg." + currentMap.getType() + "_" + currentPurchaseCode.toUpperCase());
		    			}
		    		});
		    		return false;
		    	case SUCCESSFUL:
		    		final Receipt receipt = response.getReceipt();
		    		final String mySKU = receipt.getSku();
		    		// Example: com.sko.shop.mappckg.city_XYZ splits on underscore into
		    		// com.sko.shop.mappckg.city and XYZ. Splitting the first part on dots gives
		    		// five parts, and index 4 is city. Any SKU with fewer than five dot-separated
		    		// parts before its first underscore throws ArrayIndexOutOfBoundsException
		    		// here, including the world SKU, because this runs before the world check.
		    		final String[] splittedSKU = mySKU.split("_");
		    		final String[] splittedSKU1 = splittedSKU[0].split("\\.");
		    		final String mapType = splittedSKU1[4];
		    		if (receipt.getSku().equals(downloadActivity.getResources().getString(R.string.the_world_sku))) {
		    			prefs.setPreference("worldPeace", 0);
		    			prefs.setPreference("purchaseStarted", true);
		    			prefs.setPreference("lastMapSKU", downloadActivity.getResources().getString(R.string.the_world_sku));
		    			prefs.savePreferences();
		    			downloadActivity.tasksLaunched++;
		    			downloadActivity.runOnUiThread(new Runnable() {

		    				@Override
		    				public void run() {
		    					downloadActivity.updateOnPackagePurchase(receipt.getSku());
		    				}
		    			});
		    			return false;
		    		} else {
		    			// This mirrors the ALREADY_ENTITLED branch, except the SKU comes from the
		    			// receipt instead of being rebuilt from the DAO record.
		    			if (mapType.equals("city")) {
		    				downloadActivity.runOnUiThread(new Runnable() {

		    					@Override
		    					public void run() {
		    						((DownloadListAdapter)downloadActivity.getAdapter()).setLastClickedItemPurchased();
		    					}
		    				});
		    				return false;
		    			} else {
		    				downloadActivity.updateLastItem();
		    				downloadActivity.tasksLaunched++;
							
		    				downloadActivity.runOnUiThread(new Runnable() {

		    					@Override
		    					public void run() {
		    						downloadActivity.updateOnPackagePurchase(receipt.getSku());
		    					}
		    				});
		    				return false;
		    			}
		    		}
			}
			// Reached only for a status that none of the cases above matches. Every handled branch
			// also returns false, so only the UI side effects differ.
			return false;
		}
	}
}
