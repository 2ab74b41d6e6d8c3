package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.location.LocationProviderController;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.adapter.GenericListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.routing.SKRouteListener;
import java.util.List;

public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener,
		SKMetaDataListener, SKMapsDownloadListener, SensorEventListener {

	/**
	 * The intent holding the place to navigate to
	 */
	private static Intent currentMapIntent;

	/**
	 * The application preferences class
	 */
	private ApplicationPreferences appPrefs;

	/**
	 * The last place to navigate to
	 */
	private Place placeToNavigate;

	private static boolean mustStartNavigation;

	/**
	 * The position me button
	 */
	private ImageView positionMeButton;

	/**
	 * Whether the map popup should be placed higher above the tapped point
	 */
	private boolean shouldBeUp;
	private OverlayItem mapPopup;

	/**
	 * Volatile because the rate screen flags are written on the UI thread and read from the
	 * resource check path.
	 */
	private volatile static boolean isRateScreenShown;
	private volatile static boolean waitForRateScreenToDisplayResourcesDialog;

	/**
	 * The request code used to start the activity from which POIs are received
	 * as result
	 */
	private int requestCode;

	/**
	 * The list of places returned as a result of an address search
	 */
	private List<Place> addressPlaces;

	/**
	 * The index of the current item in the address results list
	 */
	private int currentItem;
	private ImageView clearRouteButton;
	private ForeverMapApplication mapApp;
	private SKMapSurfaceView mapView;

	/**
	 * The places shown in the horizontal top bar
	 */
	private List<Place> horizontalTopBarItemList;

	/**
	 * The current selected top bar item
	 */
	private int selectedTopBarItemIndex;

	private RelativeLayout positionMeLayout;

	private RelativeLayout routingOverlay;

	/**
	 * Starts or stops the "position me" loading animation
	 * 
	 * @param enableIt
	 *            true to start the animation, false to stop it
	 */
	public void enableDisablePositionMeLoadingIndicator(final boolean enableIt) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (MapWorkflowActivity.this.positionMeButton != null) {
					if (enableIt) {
						Animation rotation = AnimationUtils.loadAnimation(MapWorkflowActivity.this,
								R.anim.map_loading_rotate);
						MapWorkflowActivity.this.positionMeButton.setImageResource(R.drawable.progress_large_holo);
						rotation.setRepeatCount(Animation.INFINITE);
						MapWorkflowActivity.this.positionMeButton.startAnimation(rotation);
					} else {
						// Disabling only stops the rotation; the spinner image stays until another
						// image is set.
						MapWorkflowActivity.this.positionMeButton.clearAnimation();
					}
				}

			}
		});

	}

	/**
	 * Draws the array of POIs obtained from searching an address
	 * 
	 * @param places
	 *            the list of POIs
	 * @param showOnlyOnPhoneMap
	 *            true if it should be shown on phone map, false if shown on
	 *            onboard map
	 */
	private void drawAddressSearchArray(List<Place> places, boolean showOnlyOnPhoneMap) {
		// Defaults to 0 when the starting intent carries no request code;
		// checkExistingResourcesStates later reads this value.
		requestCode = getIntent().getIntExtra("requestCode", 0);
		addressPlaces = places;
		currentItem = 0;

		// exit the current map mode if it is not the normal one
		if (mapApp.getMapMode() != 0) {
			setMapInNormalMode(false);
		}

		if (showOnlyOnPhoneMap) {
			changeUiToMapMode();
			// places must not be empty, since the first element is read directly here and below.
			tapOnPOI(addressPlaces.get(0), true, false, false, true);

			mapView.centerMapOnPosition(addressPlaces.get(0).getLongitude(), addressPlaces.get(0).getLatitude());
			mapView.setZoom(17);
			mapView.requestRender();

			refreshScaleView();
		} else {
			if (places.size() > 1) {
				// more than one element
				changeUiToAddressBrowser(true);
				setNorthIndicator(false);
			} else {
				changeUiToAddressBrowser(false);
			}
			tapOnPOI(addressPlaces.get(currentItem), true, false, false, true);
		}

		buildSearchResultsMap(places);
		CustomMapOperations.getInstance().drawSearchResultsOnMap();
		TextView name = (TextView) findViewById(R.id.current_item_name);
		name.setTypeface(mapApp.getTypeFaceBold());
		// The name is read before addressPlaces is cleared below; swapping these steps would read
		// from null.
		name.setText(addressPlaces.get(currentItem).getName());

		if (showOnlyOnPhoneMap) {
			addressPlaces = null;
			mapApp.setResultsSource((byte) 3);
		}
	}

	private void changeUiToAddressBrowser(boolean mustEnableRightPoiElement) {
		mapApp.setIsInOnboardAddressBrowserMode(true);
		positionMeLayout.setVisibility(View.GONE);
		findViewById(R.id.address_result_browser).setVisibility(View.VISIBLE);
		findViewById(R.id.two_button_toggle).setVisibility(View.VISIBLE);
		findViewById(R.id.button_map).setBackgroundResource(R.drawable.button_subbar_switch_right_pressed);
		// Browsing starts at the first result, so there is no previous item to go to.
		findViewById(R.id.left_poi).setEnabled(false);
		if (mustEnableRightPoiElement) {
			findViewById(R.id.right_poi).setEnabled(true);
		}
	}

	public void changeUiToMapMode() {
		mapApp.setIsInOnboardAddressBrowserMode(false);
		CustomMapOperations.getInstance().clearSearchResults(true);
		positionMeLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.address_result_browser).setVisibility(View.GONE);
		findViewById(R.id.two_button_toggle).setVisibility(View.GONE);
		/* Map popup switching */
		mapPopup.setVisibility(View.GONE);
		mapPopup.setInflated(false);
	}

	/**
	 * Starts or stops the route loading animation
	 */
	public void enableDisableRouteLoadingIndicator(final boolean enableIt) {
		final Animation rotation = AnimationUtils.loadAnimation(this, R.anim.map_loading_rotate);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (enableIt) {
					MapWorkflowActivity.this.clearRouteButton.setImageResource(R.drawable.spinner_76_outer_holo);
					rotation.setRepeatCount(Animation.INFINITE);
					MapWorkflowActivity.this.clearRouteButton.startAnimation(rotation);
				} else {
					// Unlike the position button, the route button gets its close icon back when
					// the spinner stops.
					MapWorkflowActivity.this.clearRouteButton.clearAnimation();
					MapWorkflowActivity.this.clearRouteButton.setImageResource(R.drawable.white_close_icon);
				}
			}
		});
	}

	/**
	 * Checks if there are any resources that must be downloaded and are not
	 * currently downloaded
	 */
	private void checkExistingResourcesStates() {
		if (requestCode != 9) {
			// prepareDownloadQueue runs off the UI thread; only the dialog is posted back to it.
			new Thread() {

				public void run() {
					boolean existsAResourceThatMustBeDownloaded = ForeverMapUtils.prepareDownloadQueue(
							BaseActivity.currentActivity, true, false);

					// only show dialog if resources must be downloaded and the app was not
					// started from a notification
					if (existsAResourceThatMustBeDownloaded
							&& !appPrefs.getBooleanPreference("startedFromNotification")
							&& BaseActivity.currentActivity != null) {
						BaseActivity.currentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// While the rate screen is visible the dialog is not stacked over
								// it; the flag records that it is still owed.
								if (!isRateScreenShown) {
									dialogView.createDialog(BaseActivity.currentActivity,
											(byte) 6, null,
											getString(R.string.resume_downloads_notification), new DialogHandler() {

												@Override
												public void handleDialog(byte dialogType, byte actionType, int... button) {
													if (actionType == 12) {
														dialogView.dismiss();
														startActivity(new Intent(MapWorkflowActivity.this,
																DownloadStatusesActivity.class));
													} else if (actionType == 11) {
														dialogView.dismiss();
													}
												}
											}, null, null, false, getString(R.string.button_close_screen),
											getString(R.string.download_activity_title));
								} else {
									waitForRateScreenToDisplayResourcesDialog = true;
								}
							}

						});
					}
				};
			}.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// check the OK return codes
		if (resultCode == RESULT_OK) {
			// The local mapApp and appPrefs shadow the fields of the same names.
			ForeverMapApplication mapApp = (ForeverMapApplication) getApplication();
			switch (requestCode) {
			// update the last user location when returning from the self
			// positioning search
			case 6:
				Place place = data.getParcelableExtra("dataArray");
				if (place != null) {
					ApplicationPreferences appPrefs = mapApp.getApplicationPreferences();
					// The coordinates are stored as floats, so they keep only about seven
					// significant digits.
					appPrefs.setPreference("lastUserLatitude",
							Float.valueOf(Double.toString(place.getLatitude())).floatValue());
					appPrefs.setPreference("lastUserLongitude",
							Float.valueOf(Double.toString(place.getLongitude())).floatValue());
					appPrefs.savePreferences();
				}
				refreshScaleView();
				break;
			// return to the previously started activity after a sound file
			// download activity ends with ok
			case 9:
				byte resultStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
				if (resultStatus == 3 && currentMapIntent != null) {
					setQuickSearchGone();
					Place place1 = currentMapIntent.getParcelableExtra("dataArray");
					// The pending intent is cleared before navigation starts so a later result
					// with code 9 cannot reuse it.
					currentMapIntent = null;
					if (place1 != null) {
						placeToNavigate = place1;
						mustStartNavigation = false;
						beginNavigation(true);
					}
				} else {
					createDownloadSoundFilesDialogOrStartDownloadStatusActivity(
							(Place) data.getParcelableExtra("dataArray"), resultStatus, false);
				}
				break;
			}
		}
	}

	/**
	 * Creates the dialog asking for alternative way of self positioning
	 * 
	 * @param title
	 *            the dialog title
	 * @param text
	 *            the dialog message
	 */
	private void createNoLocationDialog(String title, String text) {

		// The dialog appears only when none is already shown and the device has no GPS receiver.
		// With a receiver the user gets a toast instead. When a dialog is already shown and there
		// is no receiver, nothing happens.
		if (!dialogView.isShown() && !LocationProviderController.hasGPSReceiver) {
			DialogHandler dialogHandler = new DialogHandler() {

				@Override
				public void handleDialog(byte dialogType, byte actionType, int... button) {
					// Any button resets the shown flag; only action 12 opens a search, online or
					// onboard depending on internet access.
					MapWorkflowActivity.this.dialogView.setShown(false);
					if (actionType == 12) {
						if (hasAppAccesToInternet()) {
							Intent i = new Intent(MapWorkflowActivity.this, AddressSearchActivity.class);
							i.putExtra("requestCode", 6);
							// no intent from which to return the results
							i.putExtra("flag", -1);
							startActivityForResult(i, 6);
						} else {
							Intent i = new Intent(MapWorkflowActivity.this, OnboardAddressSearchActivity.class);
							i.putExtra("requestCode", 6);
							// no intent from which to return the results
							i.putExtra("flag", -1);
							startActivityForResult(i, 6);
						}
					}
				}
			};
			dialogView.createDialog(this, (byte) 6, title, text, dialogHandler, null, null,
					true, getResources().getString(R.string.cancel_label),
					getResources().getString(R.string.self_positioning_label));
		} else if (LocationProviderController.hasGPSReceiver) {
			Toast.makeText(MapWorkflowActivity.this, getString(R.string.no_position_label), Toast.LENGTH_SHORT).show();
			positionMeButton.clearAnimation();
			positionMeButton.setImageResource(R.drawable.icons_positioner_regular);
		}
	}

	/**
	 * Starts the rate app screen with a custom message; the message will
	 * specify the application
	 */
	public void startRateAppScreen() {
		// small screens show the rate screen in portrait
		if ((mapApp.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			// Small screens are locked to portrait while the rate screen is shown.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Set before the rate screen is shown so that a resource dialog raised meanwhile is
		// deferred.
		isRateScreenShown = true;
		Animation rateAnimation = AnimationUtils.loadAnimation(BaseActivity.currentActivity, R.anim.zoom_in_rate_app);
		rateAppLayout.setVisibility(View.VISIBLE);
		rateAppLayout.startAnimation(rateAnimation);
		rateAppLayout.bringToFront();

		TextView pleaseRateMessageTitle = (TextView) rateAppLayout.findViewById(R.id.please_rate_welcome_message);
		// setting the title for rating
		pleaseRateMessageTitle.setText(getResources().getString(R.string.rate_app_title,
				ForeverMapUtils.getAppName(this)));
	}

	/**
	 * Override the method to manage orientation changes
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// don't do anything if the main map frame is in a process of finishing
		if (!mustCloseAllActivities) {
			// The routing overlay is re-laid out only when visible: in portrait or on small
			// screens it goes below the position button, otherwise it sits between side controls.
			if (routingOverlay != null && routingOverlay.getVisibility() == View.VISIBLE) {
				RelativeLayout.LayoutParams params;
				if (Build.MODEL.equals("GT-P1000")) {
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) ForeverMapUtils
							.dipToPix(35, this));
				} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE
						&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE) {
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) ForeverMapUtils
							.dipToPix(40, this));
				} else {
					params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int) ForeverMapUtils
							.dipToPix(50, this));
				}
				if (ForeverMapUtils.getBasicScreenOrientation() == Configuration.ORIENTATION_PORTRAIT
						|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {

					// if portrait mode
					params.addRule(RelativeLayout.BELOW, R.id.position_me_layout);
					if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
						params.setMargins((int) ForeverMapUtils.dipToPix(6, this),
								(int) ForeverMapUtils.dipToPix(5, this), (int) ForeverMapUtils.dipToPix(5, this),
								(int) ForeverMapUtils.dipToPix(5, this));
					} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
						params.setMargins((int) ForeverMapUtils.dipToPix(5, this),
								(int) ForeverMapUtils.dipToPix(10, this), (int) ForeverMapUtils.dipToPix(5, this),
								(int) ForeverMapUtils.dipToPix(10, this));
					} else {
						params.setMargins((int) ForeverMapUtils.dipToPix(10, this),
								(int) ForeverMapUtils.dipToPix(20, this), (int) ForeverMapUtils.dipToPix(10, this),
								(int) ForeverMapUtils.dipToPix(10, this));
					}
				} else {
					params.addRule(RelativeLayout.LEFT_OF, R.id.zoom_buttons_container);
					// product flavor for maps
					if (!"google".equals("google")) {
						params.addRule(RelativeLayout.RIGHT_OF, R.id.position_me_layout);
					} else {
						params.addRule(RelativeLayout.RIGHT_OF, R.id.start_navigation);
					}
					params.setMargins((int) ForeverMapUtils.dipToPix(10, this), 0,
							(int) ForeverMapUtils.dipToPix(10, this), 0);
				}
				routingOverlay.setLayoutParams(params);
			}
			// notify the orientation change to the guidance map section if
			// needed
			if (NavigationWorkflow.DRIVE_MODE) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// notify the orientation change to guidance map
						NavigationWorkflow.getInstance().notifyOrientationChanged();
					}
				});
			}
		}
	}

	/**
	 * Calculates the map popup position depending on tapped position and if the
	 * popup is in address browser or normal map mode
	 * 
	 * @param tappedY
	 *            the y coordinate of the tapped item
	 * 
	 * @return the offset that has to be used to drag map popup in a proper
	 *         position
	 */
	private float getYOffset(final float tappedY) {
		// Returns how far to drag the map vertically so the popup above a tapped point stays below
		// the top bars. Example at density 2 with shouldBeUp false: the gap is 30px, so with a
		// tapped y of 200 and a 120px box the popup top lands at 50; with topLimit 100 the shift
		// is 100 - 50 + 6 = 56. No drag (0) is returned when the popup already fits.
		float shiftAmount;
		float y = tappedY;
		float density = getResources().getDisplayMetrics().density;
		float paddingBottomInPixels = 15f * density;
		// A raised popup adds 30dp of gap, or only 5dp when the onboard list was the source.
		if (shouldBeUp) {
			if (!(GenericListAdapter.isOnBoardActivity && OnboardAddressSearchActivity.comeFromList)) {
				paddingBottomInPixels += (30f * density);
			} else {
				paddingBottomInPixels += (5f * density);
			}
		}
		float topLimit;

		float bottomLimit = 0;
		float padding = 1f + 5f;
		View mapButtons = findViewById(R.id.address_result_browser);
		// The top limit is the lowest visible bar: the horizontal top bar first, then the address
		// browser, then the plain top bar.
		if (horizontalListLayout != null && horizontalListLayout.getVisibility() == View.VISIBLE) {
			topLimit = horizontalListLayout.getBottom() + 3;
		} else if (mapButtons != null && mapButtons.getVisibility() == View.VISIBLE) {
			topLimit = mapButtons.getBottom() + 5;
		} else {
			topLimit = findViewById(R.id.top_bar).getBottom();
		}
		float POIPosition = y - paddingBottomInPixels - mapPopup.getBoxHeight();
		if ((POIPosition) < topLimit) { // popup below
			if (!mapApp.isInOnboardAddressBrowserMode()) {
				shiftAmount = topLimit - (POIPosition) + padding;
			} else {
				// In address browser mode the shift also depends on the toggle bar at the bottom,
				// so the popup is moved toward the space between both bars rather than just under
				// the top one.
				bottomLimit = findViewById(R.id.two_button_toggle).getTop();
				float availableHeight = (bottomLimit + topLimit) - y;
				shiftAmount = (availableHeight - (POIPosition)) / 2;
			}
		} else {
			shiftAmount = 0;
		}
		return shiftAmount;
	}

	/**
	 * Calculates the right popUp position on screen based on point coordinates
	 * 
	 * @param screenPos
	 *            the x and y coordinates of the tapped POI
	 */
	private void setPopUpPosition(double[] screenPos) {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int screenWidth = display.getWidth();

		// scroll with padding to top or bottom
		mapView.drag(0, getYOffset((float) screenPos[1]));

		float boxWidth = mapPopup.getBoxWidth();
		// screenWidth / 2 is integer division, so on an odd width the exact centre test in the
		// last branch uses the rounded-down half.
		if (screenPos[0] < screenWidth / 2) { // left half
			// popUp can be kept in right position
			if (screenPos[0] > boxWidth) {
				mapPopup.setAddToXCoordinate(-boxWidth / 2);
				// popUp must be shifted to right
			} else if (screenPos[0] < 50) {
				// we set the offset to the padding from left
				mapPopup.setAddToXCoordinate(-20);
				// scroll to right padding
				if (screenPos[0] < 0) {
					// A POI off the left edge is first dragged back on screen by its overshoot
					// plus 20px. A further 20px drag is added while it is still within 20px of the
					// edge.
					mapView.drag((float) -screenPos[0] + 20, 0);
				}
				if (screenPos[0] < 20) {
					mapView.drag(20, 0);
				}
			}
			// popup half in screen - half outside on left, set the right
			// position
			else {
				float padding = 20;
				// offset to the right as much as needed to see the
				// entire popup
				if ((boxWidth / 2) < screenPos[0] - padding) {
					mapPopup.setAddToXCoordinate(-boxWidth / 2);
				} else {
					// The popup is shifted only enough to keep its left edge 20px inside the
					// screen. Example: x 90 and box 160 gives an offset of -70, so the left edge
					// sits at 20.
					mapPopup.setAddToXCoordinate(-screenPos[0] + padding);
				}
			}
		}
		// right half
		else if (screenPos[0] > screenWidth / 2) {
			// popUp can be kept in right position
			if (screenWidth - screenPos[0] > boxWidth) {
				mapPopup.setAddToXCoordinate(-boxWidth / 2);
			}
			// left side of the popup is on the other half of screen
			else if (screenWidth - screenPos[0] < screenWidth / 2) {
				// popup must be shifted to left
				if (screenWidth - screenPos[0] < 50) {
					// Near the right edge the popup is anchored 20px past the point, and the map
					// is dragged left by the same rules as on the left side.
					mapPopup.setAddToXCoordinate(-boxWidth + 20);
					// scroll with padding to left or right
					if (screenWidth - screenPos[0] < 0) {
						mapView.drag((float) screenWidth - (float) screenPos[0] - 20, 0);
					}
					if (screenWidth - screenPos[0] < 20) {
						mapView.drag(-20, 0);
					}
				}
				// popup half in screen - half outside on right, set the
				// right position
				else {
					float padding = 20;
					// offset to the left as much as needed to see the
					// entire popup
					if ((boxWidth / 2) < (screenWidth - screenPos[0]) - padding) {
						mapPopup.setAddToXCoordinate(-boxWidth / 2);
					} else {
						// Keeps the popup's right edge 20px inside the screen. Example: width 480,
						// x 410 and box 160 gives -(160 - 480 + 410) - 20 = -110, so the box spans
						// 300 to 460.
						mapPopup.setAddToXCoordinate(-(boxWidth - screenWidth + screenPos[0]) - padding);
					}
				}
			}
		}

		// center of the screen
		else {
			mapPopup.setAddToXCoordinate(-boxWidth / 2);
		}
	}

	private void tapOnCluster(List<Place> placesInCluster) {
		Place place = null;
		// Outside browser mode the first place of the cluster is used; the list must not be empty.
		if (!mapApp.isInOnboardAddressBrowserMode()) {
			place = placesInCluster.get(0);
		} else {
			// In browser mode the last place that is also a search result wins. If none matches,
			// the tap is ignored.
			for (Place activePlace : placesInCluster) {
				if (mapApp.getSearchResults().values().contains(activePlace)) {
					place = activePlace;
					selectedTopBarItemIndex = placesInCluster.indexOf(place);
				}
			}
		}
		if (place != null) {
			horizontalTopBarItemList = placesInCluster;

			// set the horizontal top bar only if we are not in address browser mode
			if (!mapApp.isInOnboardAddressBrowserMode()) {
				setHorizontalTobBarItems(0);
				setNorthIndicator(isNorthIndicatorVisible);
			}
			tapOnPOI(place, false, false, true, true);
		}
	}

	/**
	 * Changes the currently selected item in the top bar
	 *
	 * @param index
	 *            the index of the top Bar item in the top bar layout
	 */
	public void changeSelectedTopBarItem(int index) {

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.lin_layout);
		// getChildAt returns null for an index outside the children, hence the checks below; the
		// index is stored even then.
		RelativeLayout previous = (RelativeLayout) layout.getChildAt(selectedTopBarItemIndex);
		RelativeLayout current = (RelativeLayout) layout.getChildAt(index);

		if (previous != null) {
			previous.getChildAt(0).setBackgroundResource(R.drawable.horizontal_bar_buttons_selector);
		}

		if (current != null) {
			current.getChildAt(0).setBackgroundResource(R.drawable.button_subbar_pressed);
		}

		selectedTopBarItemIndex = index;

	}

}
