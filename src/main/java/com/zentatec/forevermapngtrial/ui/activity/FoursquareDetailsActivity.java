/*
 * Shows the Foursquare details of one place picked from the application's search results. onCreate
 * looks up that place by the "placeId" extra, binds the views and asks SKFoursquareSearchManager
 * for POI details. The reply arrives in onReceivedSearchResults, which copies the fields into
 * members, fills the screen through populateScreen and starts DownloadImageTask for the first
 * image. onPause cancels a pending request, and onResume re-issues it with a new manager. The
 * flags detailsReceived, isImageLoaded and noInformationShown, together with imageDrawable, let
 * onConfigurationChanged rebuild the layout without sending a new request.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.search.SKPlace;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.search.foursquare.SKExtraFoursquareInfo;
import com.zentatec.ngx.search.foursquare.SKFoursquareSearchManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class used for show location details provided by SKMAPS
 * 
 */
public class FoursquareDetailsActivity extends BaseActivity implements SKSearchListener {

	/**
	 * Passed to getPoiDetails as the requested image size, width first and then height (500 by
	 * 300).
	 */
	private static final int IMAGE_HEIGHT = 300;
	private static final int IMAGE_WIDTH = 500;

	/**
	 * Taken from the application's search results by index, and replaced by a custom POI at the
	 * same coordinates after a favorite toggle.
	 */
	private Place selectedPlace;

	private SKFoursquareSearchManager foursquareSearchManager;

	/**
	 * Views from xml
	 */
	private TextView poiName, checkinsCountText, tipCountText, hereNowCountText, ratingText, streetNameText, cityCountryText;
	private ImageView poiImage, favIcon;
	private RelativeLayout imageContainer;

	/**
	 * Information retrieved from Foursquare
	 */
	private String name, imageURL, poiURL, foursquareURL, city, country, streetName, phoneNumber;
	/**
	 * These stay at 0 until details arrive, and populateScreen writes them as text even when they
	 * are zero.
	 */
	private int checkinsCount, tipCount, hereNowCount;
	private float rating;

	private ForeverMapApplication mapApp;
	/**
	 * Only one instance exists per activity, because an AsyncTask can be executed only once;
	 * goBackToList cancels it.
	 */
	private DownloadImageTask downloadImageTask;
	/**
	 * Set by onPause only while details are still missing, so that onResume knows to send the
	 * request again.
	 */
	private boolean searchCancelledOnPause;
	/**
	 * Needed for when rotating screen
	 */
	private boolean detailsReceived, isImageLoaded, noInformationShown;
	/**
	 * Holds either the downloaded bitmap or the layout's default drawable captured by
	 * showDefaultImage, so a rebuilt layout can show it again.
	 */
	private Drawable imageDrawable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While the forced-exit flag is set, the screen is closed or the SD card dialog is shown
		// instead of building the UI.
		if (mustCloseAllActivities) {
			if (sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		} else {
			currentActivity = this;
			addActivity(this, FoursquareDetailsActivity.class);
			mapApp = (ForeverMapApplication) getApplicationContext();
			setContentView(R.layout.foursquare_details_activity);
			showBackButton(true);
			Intent intent = getIntent();
			if (intent != null) {
				// The extra defaults to 0 if it is missing, and it is used as an index into the
				// search results list.
				final int id = intent.getIntExtra("placeId", 0);
				selectedPlace = (Place) mapApp.getSearchResults().get(id);
			}

			// Must run after mapApp and selectedPlace are set, because initializeViews queries the
			// favorite state of selectedPlace.
			initializeViews();
			
			downloadImageTask = new DownloadImageTask();
			// The loading animation keeps spinning until onReceivedSearchResults or
			// showNoInformationAvailable stops it.
			startStopAnimation(R.id.foursquare_loading_data, true);

			// This activity is registered as the listener, so replies come back through
			// onReceivedSearchResults.
			foursquareSearchManager = new SKFoursquareSearchManager(this);
			tryToGetInfo();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The forcedExit preference is read again because it may have changed while this screen
		// was paused.
		mustCloseAllActivities = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences().getBooleanPreference("forcedExit");
		if (mustCloseAllActivities) {
			if (sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		} else if (searchCancelledOnPause && foursquareSearchManager != null) {
			// Cleared before the retry, so a later resume asks again only if another pause cancels
			// the request.
			searchCancelledOnPause = false;
			// Another screen may have taken the renderer's search listener meanwhile.
			foursquareSearchManager = new SKFoursquareSearchManager(this);
			tryToGetInfo();
		}
		startDownloadStatusesActivityWhenFromNotification();
	}

	public void handleItemsClick(View v) {
		switch (v.getId()) {
		// The container becomes clickable only after a real image is loaded, so the gallery never
		// opens over the default image.
		case R.id.foursquare_image_container:
			Intent intent = new Intent(currentActivity, FoursquareGalleryActivity.class);
			intent.putExtra("placeId", selectedPlace.getPlaceId());
			currentActivity.startActivity(intent);
			break;
		case R.id.foursquare_call:
			// ACTION_DIAL only opens the dialer with the number filled in; this button is made
			// non-clickable when no phone number arrived.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			try {
				startActivity(callIntent);
			} catch (ActivityNotFoundException e) {
				// no app available to dial the number
			}
			break;
		case R.id.foursquare_show_website:
			// Relies on populateScreen having made this button non-clickable when poiURL is null
			// or empty.
			Intent poiBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(poiURL));
			startActivity(poiBrowserIntent);
			break;
		case R.id.foursquare_open_app:
			if (foursquareURL != null && !foursquareURL.isEmpty()) {
				Intent foursqaureBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(foursquareURL));
				startActivity(foursqaureBrowserIntent);
			}
			break;
		case R.id.foursquare_navigate_button:
			// Only a status of 3 hands the place straight to the map for navigation; any other
			// status goes to the dialog-or-download helper.
			byte soundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
			if (soundFilesStatus == 3) {
				ForeverMapApplication mapApp = (ForeverMapApplication) getApplication();
				// The map side reads this one-element list together with the static action code;
				// the result is set to OK and this screen finishes.
				mapApp.connectActivitiesToMap = new ArrayList<Place>();
				mapApp.connectActivitiesToMap.add(selectedPlace);
				ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_GENERAL_LIST_ACTIVITY_TO_NAVIGATION;
				setResult(RESULT_OK);
				finish();
			} else {
				createDownloadSoundFilesDialogOrStartDownloadStatusActivity(selectedPlace, soundFilesStatus, false);
			}
			break;
		case R.id.foursquare_favorite_button:
			// addRemoveFavorites returns true when the place was removed, so the grey icon is
			// shown; otherwise the yellow icon is shown.
			boolean wasPlaceRemoved = addRemoveFavorites(selectedPlace);

			if (wasPlaceRemoved) {
				favIcon.setImageResource(R.drawable.icon_searchcenter_favorite);
			} else {
				favIcon.setImageResource(R.drawable.icon_yellow_favorite);
			}
			// Later actions then use the custom POI drawn at the same latitude and longitude, if
			// there is one.
			Place customPoi = mapApp.getStrongestCustomPoiDrawnAt(selectedPlace.getLatitude(), selectedPlace.getLongitude());
			if (customPoi != null) {
				selectedPlace = customPoi;
			}
			break;
		case R.id.foursquare_map_button:
			// Unlike navigation, this does not finish the screen; REORDER_TO_FRONT brings an
			// existing map activity forward instead of stacking a new one.
			mapApp.connectActivitiesToMap = new ArrayList<Place>();
			mapApp.connectActivitiesToMap.add(selectedPlace);
			ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_FOURSQUARE_SEARCH_TO_MAP;
			Intent i = new Intent(this, MapWorkflowActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			setResult(RESULT_OK);
			break;
		default:
			break;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if ( !mustCloseAllActivities) {
			if (menuBarScrollView == null) {
				initializeMenuBar();
			}
			// The menu scroll position and the image clickability are captured before
			// setContentView replaces every view.
			int menuBarLastPositionY = menuBarScrollView.getScrollY();
			boolean isImageClickable = imageContainer.isClickable();
			super.onConfigurationChanged(newConfig);
			setContentView(R.layout.foursquare_details_activity);
			reinitializeTheMenuAfterConfigurationChanged(menuBarLastPositionY);
			showBackButton(true);
			initializeViews();

			// Restores one of three states from the fields, without sending a new request.
			if (detailsReceived) {
				startStopAnimation(R.id.foursquare_loading_data, false);
				findViewById(R.id.foursquare_content).setVisibility(View.VISIBLE);
				populateScreen();
				if (isImageLoaded && imageDrawable != null) {
					poiImage.setImageDrawable(imageDrawable);
					imageContainer.setVisibility(View.VISIBLE);
					imageContainer.setClickable(isImageClickable);
					findViewById(R.id.foursquare_loading_image).setVisibility(View.GONE);
				} else {
					// The image is still downloading, so the image spinner stays visible until
					// onPostExecute runs.
					imageContainer.setVisibility(View.GONE);
					findViewById(R.id.foursquare_loading_image).setVisibility(View.VISIBLE);
				}
			} else if (noInformationShown) {
				showNoInformationAvailable();
			} else {
				startStopAnimation(R.id.foursquare_loading_data, true);
			}

		} else {
			super.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// If details had not arrived yet, the request is marked so that onResume sends it again.
		if (foursquareSearchManager != null) {
			foursquareSearchManager.cancelSearch();
			if (!detailsReceived) {
				searchCancelledOnPause = true;
			}
		}
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		public DownloadImageTask() {
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			String url = urls[0];
			Bitmap bitmap = null;

			InputStream in = null;
			try {
				in = new URL(url).openStream();
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A failed download falls back to the layout's default image, with the container left
			// non-clickable.
			if (result == null) {
				startStopAnimation(R.id.foursquare_loading_image, false);
				showDefaultImage();
				return;
			}
			if (imageContainer.getVisibility() == View.GONE) {
				imageContainer.setVisibility(View.VISIBLE);
			}
			// Kept in a field so that onConfigurationChanged can put it back after the layout is
			// rebuilt.
			imageDrawable = new BitmapDrawable(result);
			isImageLoaded = true;
			startStopAnimation(R.id.foursquare_loading_image, false);
			poiImage.setImageDrawable(imageDrawable);
			// Setting the container clickable here enables the gallery link only once a real image
			// is present.
			imageContainer.setClickable(true);
		}
	}

	@Override
	public void onReceivedSearchResults(final List<SKPlace> skPlaces) {

		// The listener may be called off the main thread, so all view work is posted to the UI
		// thread; only the first SKPlace is used.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if ((skPlaces != null) && ( !skPlaces.isEmpty())) {
					final Place place = ForeverMapUtils.convertToPlace(skPlaces.get(0));
					place.setIsPoi(true);
					place.setDestinationIsPoint(true);
					place.setFoursquareExtraInfo(skPlaces.get(0).getFoursquareExtraInfo());
					// The details reply is given the distance already known for selectedPlace.
					place.setDistance(selectedPlace.getDistance());
					SKExtraFoursquareInfo extraFoursquareInfo = place.getFoursquareExtraInfo();

					if (extraFoursquareInfo != null) {
						startStopAnimation(R.id.foursquare_loading_data, false);
						findViewById(R.id.foursquare_content).setVisibility(View.VISIBLE);

						// populate local variables
						name = place.getName();
						checkinsCount = extraFoursquareInfo.getCheckinCount();
						tipCount = extraFoursquareInfo.getTipCount();
						hereNowCount = extraFoursquareInfo.getHereNowCount();
						rating = extraFoursquareInfo.getRating();
						poiURL = extraFoursquareInfo.getWebsiteUrl();
						streetName = place.getAddress().getStreet();
						city = place.getAddress().getCity();
						country = place.getAddress().getCountryName();
						phoneNumber = extraFoursquareInfo.getPhoneNumber();
						foursquareURL = extraFoursquareInfo.getFoursquareUrl();

						populateScreen();
						// Only the first image URL is downloaded; if there are no images, or the
						// first URL is empty, the default image is shown instead.
						if (extraFoursquareInfo.getImages().length > 0) {
							imageURL = extraFoursquareInfo.getImages()[0].getUrl();
							if (imageURL != null && ! imageURL.isEmpty()) {
								startStopAnimation(R.id.foursquare_loading_image, true);
								// Skipped once goBackToList has cancelled the task.
								if (!downloadImageTask.isCancelled()) {
									downloadImageTask.execute(imageURL);
								}
							} else {
								showDefaultImage();
							}
						} else {
							showDefaultImage();
						}
						// Set only after the screen is filled, so a rotation restores populated
						// views rather than the spinner.
						detailsReceived = true;
					} else {
						showNoInformationAvailable();
					}
				} else {
					showNoInformationAvailable();
				}
			}
		});
	}
	
	/**
	 * Populates the screen with the information from Foursquare
	 */
	public void populateScreen() {
		// An empty or null name leaves the title already in the layout unchanged.
		if ((name != null) && ( !name.isEmpty())) {
			poiName.setText(name);
		}

		checkinsCountText.setText(String.valueOf(checkinsCount));
		tipCountText.setText(String.valueOf(tipCount));
		hereNowCountText.setText(String.valueOf(hereNowCount));
		ratingText.setText(String.valueOf(rating));
		streetNameText.setText(streetName);
		// For example, city "Paris" and country "France" give "Paris France", and a null city
		// gives just "France".
		cityCountryText.setText((city != null ? city + " " : "")
				+ ((country != null) ? country : ""));

		// The button is only disabled and greyed here; handleItemsClick depends on this to avoid
		// opening an empty URL.
		if ((poiURL == null) || poiURL.isEmpty()) {
			findViewById(R.id.foursquare_show_website).setClickable(false);
			findViewById(R.id.foursquare_show_website).setBackgroundColor(getResources().getColor(R.color.foursquare_button_disabled_background));
			((TextView) findViewById(R.id.foursquare_website_text)).setTextColor(getResources().getColor(R.color.foursquare_button_disabled_text));
		}
		if ((phoneNumber == null) || phoneNumber.isEmpty()) {
			findViewById(R.id.foursquare_call).setClickable(false);
			findViewById(R.id.foursquare_call).setBackgroundColor(getResources().getColor(R.color.foursquare_button_disabled_background));
			((TextView) findViewById(R.id.foursquare_call_text)).setTextColor(getResources().getColor(R.color.foursquare_button_disabled_text));
		}

	}
	
	/**
	 * Initializes views
	 */
	public void initializeViews() {
		poiName = ((TextView) findViewById(R.id.foursquare_poi_title));
		checkinsCountText = ((TextView) findViewById(R.id.foursquare_poi_checkins));
		tipCountText = ((TextView) findViewById(R.id.foursquare_poi_tips));
		hereNowCountText = ((TextView) findViewById(R.id.foursquare_poi_people_here));
		ratingText = ((TextView) findViewById(R.id.foursquare_poi_rating));
		poiImage = ((ImageView) findViewById(R.id.foursquare_poi_image));
		imageContainer = (RelativeLayout) findViewById(R.id.foursquare_image_container);
		streetNameText = (TextView) findViewById(R.id.foursquare_poi_street_name);
		cityCountryText = (TextView) findViewById(R.id.foursquare_poi_location);

		// Needs mapApp and selectedPlace to be set first; the favorite icon reflects the stored
		// state.
		boolean isFavorite = mapApp.isFavorite(selectedPlace);

		favIcon = (ImageView) findViewById(R.id.favorite_image);
		if (isFavorite) {
			favIcon.setImageResource(R.drawable.icon_yellow_favorite);
		} else {
			favIcon.setImageResource(R.drawable.icon_searchcenter_favorite);
		}
	}

	/**
	 * Sends foursquare request for more information
	 */
	public void tryToGetInfo() {
		// Without a network connection only the dialog is shown, and no request is sent, so the
		// loading animation keeps running.
		if (!NetworkUtils.isInternetAvailable(this)) {
			createNoInternetConnectionDialog(false, false);
		} else {
			// The place is identified by the result id stored in selectedPlace's Foursquare info,
			// sent as a string with the image size.
			foursquareSearchManager.getPoiDetails(String.valueOf(selectedPlace.getFoursquareExtraInfo().getResultId()), IMAGE_WIDTH,
					IMAGE_HEIGHT);
		}

	}
	
	/**
	 * Shows "no information available" message
	 */
	public void showNoInformationAvailable() {
		// Remembered so that onConfigurationChanged shows this message again instead of the
		// spinner.
		noInformationShown = true;
		startStopAnimation(R.id.foursquare_loading_data, false);
		findViewById(R.id.foursquare_content).setVisibility(View.GONE);
		findViewById(R.id.foursquare_no_information_available).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onDestroy() {
		removeActivity(FoursquareDetailsActivity.class);
		super.onDestroy();
	}
	
	private void showDefaultImage() {
		isImageLoaded = true;
		// Captures the drawable the layout already holds, so a rotation can restore it; the
		// container stays non-clickable, so the gallery cannot open.
		imageDrawable = poiImage.getDrawable();
		imageContainer.setVisibility(View.VISIBLE);
		findViewById(R.id.foursquare_loading_image).setVisibility(View.GONE);
		imageContainer.setClickable(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the open menu first, then a visible search dialog, and only after that
		// leaves the screen.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((menuBar != null) && menuBar.getVisibility() == View.VISIBLE) {
				scrollY = menuBarScrollView.getScrollY();
				handleMenuAnimation(false);
			} else if ((searchDialog != null) && searchDialog.getVisibility() == View.VISIBLE) {
				dismissSearchDialog();
			} else {
				finish();
				goBackToList();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void backButtonHandler(View v) {
		finish();
		goBackToList();
	}
	
	/**
	 * Cancels the image download, stops both spinners, and reopens the results list when the
	 * "requestCode" extra is true.
	 */
	private void goBackToList(){
		// cancel downloading the image
		downloadImageTask.cancel(true);
		startStopAnimation(R.id.foursquare_loading_data, false);
		startStopAnimation(R.id.foursquare_loading_image, false);
		if (getIntent().getBooleanExtra("requestCode", false)) {
			Intent intent = new Intent(this, GeneralListActivity.class);
			intent.putExtra("activityTitleKey", getResources().getString(R.string.search_result_label));
			startActivity(intent);
		}
		
	}
}
