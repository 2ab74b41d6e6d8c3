package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.database.SoundFilesGroupDAO;
import com.zentatec.forevermapngtrial.google.billing.IabHelper;
import com.zentatec.forevermapngtrial.google.billing.IabResult;
import com.zentatec.forevermapngtrial.google.billing.Inventory;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.location.LocationSettingsHandler;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.StringUtils;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.routing.SKRouteListener;
import java.util.List;

/**
 * restoredMapsNumber encodes the restore state that showFreeMapDialog reads: -2 means billing
 * setup succeeded and the restore is pending, -1 means The World is owned, 0 means nothing
 * restored or a failure, and a positive value is the count of restored maps.
 */
public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener, SKMetaDataListener, SKMapsDownloadListener, SensorEventListener{
	
	private ApplicationPreferences appPrefs;
	
	private LocationSettingsHandler locationSettings;
	
	/**
	 * Both wait flags are static, so they are shared by every instance of this activity. They are
	 * volatile because billing callbacks may run off the UI thread.
	 */
	private volatile static boolean waitForRateScreenToDisplayGPSDialog;
	
	private volatile static boolean waitForRateScreenToDisplayResourcesDialog;
	
	private volatile int restoredMapsNumber;
	
	private ForeverMapApplication mapApp;
	
	/**
	 * Each flag is cleared before its dialog is shown, so a deferred dialog is shown at most once
	 * per flag set.
	 */
	private void displayAnyDialogsIfNeeded(){
		if(waitForRateScreenToDisplayResourcesDialog){
			waitForRateScreenToDisplayResourcesDialog = false;
			checkExistingResourcesStates();
		}
		if(waitForRateScreenToDisplayGPSDialog){
			waitForRateScreenToDisplayGPSDialog = false;
			if(locationSettings != null){
				locationSettings.verifySystemSettings(false);
			}
		}
	}

	@Override
	public void onAnimationsFinished() {
		clearOrRetrieveSpeedCamsBasedOnZoomLevel();
	}

	public void removeRateAppLayout() {
		//load the animation that will animate the rate app layout
		Animation outAnimation = AnimationUtils.loadAnimation(BaseActivity.currentActivity, R.anim.zoom_out_rate_app);
		
		Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The layout is hidden only when the zoom out ends, so it stays visible while the
				// animation runs.
				rateAppLayout.setVisibility(View.GONE);
				rateAppLayout.clearAnimation();
				//if the device has a small screen unlock device rotation
				if( (mapApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
		};
		outAnimation.setAnimationListener(animationListener);
		
		//start the zoom out animation
		rateAppLayout.startAnimation(outAnimation);
	}
	
	
	/**
	 * Display the free map dialog
	 */
	private void showFreeMapDialog(){
		String currentCode = ((ForeverMapApplication)this.getApplication()).getApplicationPreferences().getStringPreference("freeMapCode");
		MapDAO mapDAO = ((ForeverMapApplication)this.getApplication()).getMapDAO();
		// Map codes are looked up in upper case. If no map matches, no dialog is shown.
		DownloadResource freeMap = mapDAO.getMapByCode(currentCode.toUpperCase());
		if(freeMap != null){
			DialogHandler dialogHandler = new DialogHandler() {
				@Override
				public void handleDialog(byte requestCode, byte resultCode, int... data) {
					dialogView.dismiss();
					if(resultCode == 11){
						//if the user presses Yes the Downloads screen will be displayed
						Intent i = new Intent(currentActivity, DownloadStatusesActivity.class);
						i.putExtra("requestCode", 9);
						startActivity(i);
					} else if(resultCode == 12){
						//if the user press No the GPS Settings dialog will be displayed
						LocationSettingsHandler locationSettings = new LocationSettingsHandler();
						locationSettings.verifySystemSettings(false);
					}
				}
			};
			//display the dialog only if it's not already shown
			if(!dialogView.isShown()){
				String dialogInfo = "";
				// The displayed size includes the big textures file. For example, a 40 MB map with
				// 10 MB of textures shows as 50 MB.
				long mapSize = freeMap.getSize() + freeMap.getTexturesBigFileSize();
				if(restoredMapsNumber == 0){
					dialogInfo =  new StringBuilder(getResources().getString(R.string.you_have_choosen_label))
				.append(" ")
				.append(freeMap.getName())
				.append(getResources().getString(R.string.map_size_label))
				.append(StringUtils.convertBytesToStringRepresentation(mapSize)).toString();
				} else if(restoredMapsNumber == -2){
					dialogInfo =  new StringBuilder(getResources().getString(R.string.you_have_choosen_label))
					.append(" ")
					.append(freeMap.getName())
					.append("(")
					.append(getResources().getString(R.string.size_label))
					.append(StringUtils.convertBytesToStringRepresentation(mapSize))
					.append(").")
					.append(getResources().getString(R.string.other_purchased_maps_label)).toString();
				} else if(restoredMapsNumber == -1){
					dialogInfo =  new StringBuilder(getResources().getString(R.string.you_have_choosen_label))
					.append(" ")
					.append(freeMap.getName())
					.append("(")
					.append(getResources().getString(R.string.size_label))
					.append(StringUtils.convertBytesToStringRepresentation(mapSize))
					.append(").")
					.append(getResources().getString(R.string.the_world_purchased_label)).toString();
				}else {
					dialogInfo =  new StringBuilder(getResources().getString(R.string.you_have_choosen_label))
					.append(" ")
					.append(freeMap.getName())
					.append("(")
					.append(getResources().getString(R.string.size_label))
					.append(StringUtils.convertBytesToStringRepresentation(mapSize))
					.append(").")
					.append(getResources().getString(R.string.some_purchased_maps_label, Integer.toString(restoredMapsNumber))).toString();
				}
				this.dialogView.createDialog(currentActivity, (byte) 11, null, dialogInfo, dialogHandler, null, null, false, 
						getResources().getString(R.string.free_map_popup_positive_button_label), getResources().getString(R.string.free_map_popup_negative_button_label));
			}
		}
	}
	
	/**
	 * Initiate a restore operation which is completed asynchronously
	 * @param googleIABHelper the Google in app billing helper
	 */
	private void initiateRestoreRequest(IabHelper googleIABHelper){
				
			appPrefs.setPreference("purchaseStarted", true);
			appPrefs.setPreference("restoreHasStarted", true);
			appPrefs.savePreferences();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					//after 30 seconds the prefs will be reset to default(false) values
					appPrefs.setPreference("purchaseStarted", false);
					appPrefs.setPreference("restoreHasStarted", false);
					appPrefs.savePreferences();
				}
			}, 30000L);
			
			googleIABHelper.queryPurchasesAsync(new IabHelper.QueryPurchasesFinishedListener() {
				@Override
				public void onQueryPurchasesFinished(IabResult result, Inventory inventory) {
					
					Logging.writeLog("MapWorkflowActivity", "Restore callback received !!!", 0);
					//update the application data with the billing response
					updateApplicationDataWhenBillingResponseReceived(result, inventory);
					//the result is positive
					if (result.isSuccess()) {
						setNumberOfRestoredMaps(result, inventory);
					} else {
						restoredMapsNumber = 0;
					}
				}
			});	
	}
	
	
	/**
	 * Set the number of restored maps
	 * @param result the result of the purchases query
	 * @param inventory the inventory holding the purchased products
	 */
	private void setNumberOfRestoredMaps(IabResult result, Inventory inventory){
		int numberOfRestoredMaps = 0;
		//get the list of purchased products
		List<String> allOwnedProducts = inventory.getAllOwnedSkus();
		for (String currentSku : allOwnedProducts) {
			//if the user has purchased The World we don't calculate the nr of purchased maps
			if(currentSku.equalsIgnoreCase(getResources().getString(R.string.the_world_sku))){
				restoredMapsNumber = -1;
				break;
				//any other product but the speed cam one
			} else if(!currentSku.equalsIgnoreCase("com.sko.shop.mobile.speedcam")){
				numberOfRestoredMaps++;
			}
		}
		// The World result must not be overwritten by the partial count collected before the loop
		// broke.
		if(this.restoredMapsNumber != -1){
			this.restoredMapsNumber = numberOfRestoredMaps;
		}
		Logging.writeLog("MapWorkflowActivity", "Restore operation is finished ; restored maps number = "+this.restoredMapsNumber, 0);
	}
	
	/**
	 * Connect the user to Google Billing service in order to get the previously purchased resources
	 */
	private void setupGoogleBillingServiceForAutomaticRestore(){
		//the Google in app billing helper class
		final IabHelper googleIABHelper;
	
		//if the version is a production one 
		if("production".equals("production")){
			//initialize the Google in app helper class with the production key
			googleIABHelper = new IabHelper(this, "YOUR_PRODUCTION_BILLING_PUBLIC_KEY");		
			
		} else {
			//initialize the Google in app helper class with the development key
			googleIABHelper = new IabHelper(this, "YOUR_DEVELOPMENT_BILLING_PUBLIC_KEY");
			
		}
		Logging.writeLog("MapWorkflowActivity", "Google setup started", 0);
		//start the setup process asynchronously
		googleIABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				 if (!result.isSuccess()) {
			       Logging.writeLog("MapWorkflowActivity", "Google setup failed: "+result, 0);
			       restoredMapsNumber = 0;
				 } else {
					 Logging.writeLog("MapWorkflowActivity", "Google setup succes!", 0);
					 restoredMapsNumber = -2;
					 initiateRestoreRequest(googleIABHelper);
				 }
			}
		});
	}
	
	/**
	 * Prepare the download queue and start the background download if it is not already running
	 * @param downloadActivityFinished selects how the download queue is prepared
	 */
	private void startBackgroundDownloadWhenApplicationUpdateWithoutMapsUpdate(boolean downloadActivityFinished) {
		
		if(downloadActivityFinished) {
			//prepare the download queue and start the background download
			ForeverMapUtils.prepareDownloadQueue(this, true, false);
		} else {
			// The shared selection list is modified only under its own lock, so the check for the
			// sound group and the add happen as one step.
			synchronized (DownloadActivity.selectedResources) {
				SoundFilesGroupDAO soundFilesGroupDao = ((ForeverMapApplication) getApplicationContext()).getSoundFilesGroupDAO();
				//get the sounds group corresponding to the selected language
				DownloadResource soundFilesGroupForSelectedLanguage = soundFilesGroupDao.getSoundFilesGroupByCode(((ForeverMapApplication) currentActivity.getApplicationContext()).getSelectedLanguage());
				//if the resource is not already in the download queue
				if(!DownloadActivity.selectedResources.contains(soundFilesGroupForSelectedLanguage)) {
					// A sound group in state 0 is moved to state 1 and persisted before being
					// queued.
					if (soundFilesGroupForSelectedLanguage.getState() == 0) {
						soundFilesGroupForSelectedLanguage.setState((byte) 1);
						soundFilesGroupDao.updateSoundFilesGroupState(soundFilesGroupForSelectedLanguage);
					}
					//add the sound group to the list of maps that can end up in the download queue
					DownloadActivity.selectedResources.add(soundFilesGroupForSelectedLanguage);
				}
			}
			//prepare download queue with sounds included
			ForeverMapUtils.prepareDownloadQueue(this, true, true);
		}
		// start the download in background only if it was not already started
		if (DownloadActivity.downloadThread == null || !DownloadActivity.downloadThread.isAlive()) {
			// The connection start time is set before the thread starts, so the new thread sees a
			// current timestamp.
			ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
			DownloadActivity.downloadThread = new ResourcesDownloadThread();
			DownloadActivity.downloadThread.start();
		}
		
	}
	
}
