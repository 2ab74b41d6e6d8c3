package com.zentatec.forevermapngtrial.ui.activity;

import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.view.OverlayItem;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.GeocoderListener;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.SkbGeocoder;
import com.zentatec.ngx.SKMapsDownloadListener;
import com.zentatec.ngx.SKMetaDataListener;
import com.zentatec.ngx.map.SKMapSurfaceListener;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.routing.SKRouteListener;
import com.zentatec.ngx.search.SKPlace;
import java.util.List;

/**
 * Map screen that hosts the map surface and also receives routing, map surface, metadata, map
 * download and sensor callbacks.
 */
public class MapWorkflowActivity extends BaseActivity implements SKRouteListener, SKMapSurfaceListener,
		SKMetaDataListener, SKMapsDownloadListener, SensorEventListener {

	private SKMapSurfaceView mapView;

	/**
	 * application reference
	 */
	private ForeverMapApplication mapApp;

	// the poi displayed in the popup
	public static Place poiTapped;

	private boolean shouldSelectRoutingPoint;

	private RelativeLayout routingOverlay;

	private List<Place> horizontalTopBarItemList;

	/**
	 * Method called to open/close the map popup
	 * 
	 * @param tappedPoi
	 *            poi displayed in the popups
	 * @param shouldShowPlaces
	 *            true if the map should be centered on the place
	 * @param popUpShoudBeUp
	 *            true if the popup should be up(white image below) or down
	 *            image
	 * @param fromCluster
	 *            true if the poi was teppded form a cluster
	 */
	private void tapOnPOI(Place tappedPoi, boolean shouldShowPlaces, boolean popUpShoudBeUp, boolean fromCluster,
			boolean shouldPerformReverseGeocode) {
		// The popup is forced up when the tapped point matches the routing start, the destination
		// or the application's place, whatever the caller asked.
		shouldBeUp = popUpShoudBeUp;
		if (tappedPoi.isInSameLocation(mapApp.getStartRoutingPlace())
				|| tappedPoi.isInSameLocation(mapApp.getDestinationRoutingPlace())
				|| tappedPoi.isInSameLocation(mapApp.getPlace())) {
			shouldBeUp = true;
		}

		if (shouldShowPlaces) {

			// Both branches center on the point at zoom 17. Only outside the onboard address
			// browser mode is a render requested explicitly.
			if (!mapApp.isInOnboardAddressBrowserMode()) {

				mapView.centerMapOnPosition(tappedPoi.getLongitude(), tappedPoi.getLatitude());
				mapView.setZoom(17f);
				refreshScaleView();
				mapView.requestRender();
			} else {
				mapView.centerMapOnPosition(tappedPoi.getLongitude(), tappedPoi.getLatitude());
				mapView.setZoom(17f);
				refreshScaleView();
			}
		}
		// Stored before positioning, because the non-cluster branch below reads this static field.
		poiTapped = tappedPoi;
		// A tap that is not from a cluster closes the horizontal list and drops its items. In
		// browser mode this happens even when the list is already hidden.
		if (!fromCluster && (horizontalListLayout.getVisibility() == View.VISIBLE || mapApp.isInOnboardAddressBrowserMode())) {
			horizontalListLayout.setVisibility(View.GONE);
			horizontalTopBarItemList = null;
		}

		if (tappedPoi != null) {

			if (mapApp.isInOnboardAddressBrowserMode()) {
				// Index into addressPlaces; -1 when the place is not in that list.
				currentItem = addressPlaces.indexOf(tappedPoi);
				mapPopup.setPopUpImages(false, getTappedSearchResultType());
				updateBrowserModeBar();
			} else {
				// While a routing point is being chosen, or for the listed map actions, the popup
				// gets the routing images and a "click to select for route" prompt instead of the
				// address.
				if (shouldSelectRoutingPoint
						|| (ForeverMapApplication.connectActivitiesToMapAction == 14)
						|| (ForeverMapApplication.connectActivitiesToMapAction == 15)
						|| (ForeverMapApplication.connectActivitiesToMapAction == 25)
						|| (ForeverMapApplication.connectActivitiesToMapAction == 16)
						|| (ForeverMapApplication.connectActivitiesToMapAction == 27)
						|| (ForeverMapApplication.connectActivitiesToMapAction == 17)
						|| (ForeverMapApplication.connectActivitiesToMapAction == 18)) {
					mapPopup.setPopUpImages(false, getTappedSearchResultType());
				} else {
					mapPopup.setPopUpImages(true, getTappedSearchResultType());
				}
			}

			// The popup is hidden while its text and position change and is shown again once both
			// are set.
			if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
				mapPopup.setVisibility(View.GONE);
				mapPopup.setInflated(false);
			}
			if (mapApp.isInOnboardAddressBrowserMode()) {
				if (tappedPoi.getName() != null) {
					mapPopup.setText(tappedPoi.getName(), "", getTappedSearchResultType());
				} else {
					if (tappedPoi.getFormattedAddress().equals("")) {
						mapPopup.setText(tappedPoi.getDisplayedName(), "", getTappedSearchResultType());
					} else {
						// Only the first line break and the line after it are removed, e.g.
						// "Street 1\nCity" becomes "Street 1".
						mapPopup.setText(tappedPoi.getDisplayedName(), tappedPoi.getFormattedAddress().replaceFirst(
								"\n.*", ""), getTappedSearchResultType());
					}
				}

			} else {
				if (shouldSelectRoutingPoint || ForeverMapApplication.connectActivitiesToMapAction == 14
						|| ForeverMapApplication.connectActivitiesToMapAction == 15
						|| ForeverMapApplication.connectActivitiesToMapAction == 25
						|| ForeverMapApplication.connectActivitiesToMapAction == 27
						|| ForeverMapApplication.connectActivitiesToMapAction == 16
						|| ForeverMapApplication.connectActivitiesToMapAction == 17
						|| ForeverMapApplication.connectActivitiesToMapAction == 18) {
					mapPopup.setText(tappedPoi.getDisplayedName(), getString(R.string.click_to_select_for_route), getTappedSearchResultType());
				} else {
					if (tappedPoi.getFormattedAddress().equals("") && !reverseGeocodingInProgress) {
						mapPopup.setText(tappedPoi.getDisplayedName(), "", getTappedSearchResultType());
					} else {
						mapPopup.setText(tappedPoi.getDisplayedName(), tappedPoi.getFormattedAddress().replaceFirst(
								"\n.*", ""), getTappedSearchResultType());
					}

				}
			}

			// Cluster taps anchor the popup at the cluster's screen coordinates. Other taps
			// convert the place's GPS position to screen pixels.
			if (fromCluster) {
				double[] clusterCoordScreen = updatePopupFromCluster();
				setPopUpPosition(clusterCoordScreen);
			} else {
				if (poiTapped != null) {
					double[] screenPos = mapView.gpsToScreen(poiTapped.getLongitude(), poiTapped.getLatitude());
					setPopUpPosition(screenPos);
					updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
				}
			}
			mapPopup.setVisibility(View.VISIBLE);
			mapPopup.setInflated(true);

			// A lookup starts only when asked for, when the address is empty, when none is running
			// and when not in browser mode. It is also skipped when a search result sits at the
			// same position and the results source is 1.
			if (shouldPerformReverseGeocode && tappedPoi.getFormattedAddress().equals("") && !reverseGeocodingInProgress) {
				if (!mapApp.isInOnboardAddressBrowserMode()) {
					if (mapApp.getSearchResultOnSamePosition(poiTapped) == null || mapApp.getResultsSource() != 1) {
						beginReverseGeocoding(tappedPoi, fromCluster, false);
					}

				}
			}

		}
	}

	/**
	 * Can be called from worker threads, so all view work is posted to the UI thread. For a long
	 * tap the temporary place is updated and its popup reopened with reverse geocoding off, so
	 * this does not start another lookup. The in-progress flag is cleared here for every path that
	 * ends through this method.
	 */
	private void updateAfterReverseGeocoding(final Place place, final boolean fromCluster, final boolean fromLongTap) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (fromLongTap) {
					CustomMapOperations.getInstance().updateAfterReverseGeocoding(place, MapWorkflowActivity.this);
					tapOnPOI(CustomMapOperations.getInstance().getTemporaryPlace(), false, true, false, false);
				} else {
					if (shouldSelectRoutingPoint
							|| ForeverMapApplication.connectActivitiesToMapAction == 14
							|| ForeverMapApplication.connectActivitiesToMapAction == 15
							|| ForeverMapApplication.connectActivitiesToMapAction == 25
							|| ForeverMapApplication.connectActivitiesToMapAction == 16
							|| ForeverMapApplication.connectActivitiesToMapAction == 25
							|| ForeverMapApplication.connectActivitiesToMapAction == 17
							|| ForeverMapApplication.connectActivitiesToMapAction == 18) {
						mapPopup.setText(place.getDisplayedName(), getString(R.string.click_to_select_for_route),
								getTappedSearchResultType());
					} else {
						mapPopup.setText(place.getDisplayedName(), place.getFormattedAddress().replaceFirst("\n.*", ""),
								getTappedSearchResultType());
					}
					if (fromCluster) {

						double[] clusterCoordScreen = updatePopupFromCluster();
						setPopUpPosition(clusterCoordScreen);
					} else {
						double[] screenPos = mapView.gpsToScreen(place.getLongitude(), place.getLatitude());
						setPopUpPosition(screenPos);

						updateMapPoiPopup(shouldBeUp, (float) screenPos[0], (float) screenPos[1]);
					}
				}
			}
		});

		reverseGeocodingInProgress = false;
	}

	/**
	 * Starts reverse geocoding on a new thread. The on-device lookup runs first. If it finds
	 * nothing, a remote lookup runs, but only when the app is in online status and Internet is
	 * available. With neither, the place is passed on unchanged. The in-progress flag is set on
	 * the caller's thread before the worker starts, so a tap that arrives meanwhile sees it. Each
	 * finishing branch clears the flag, either directly or through updateAfterReverseGeocoding.
	 */
	public void beginReverseGeocoding(final Place place, final boolean fromCluster, final boolean fromLongTap) {
		reverseGeocodingInProgress = true;
		// Captured before any result replaces the address object, so the country code survives the
		// new address.
		final String countryCode = place.getAddress() == null ? null : place.getAddress().getCountryCode();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				{
					SKPlace revGeocodedPlace;
					revGeocodedPlace = mapView.reverseGeocodePosition((float) place.getLongitude(), (float) place
							.getLatitude());
					if (revGeocodedPlace != null) {
						place.setAddress(revGeocodedPlace.getAddress());
						place.getAddress().setCountryCode(countryCode);
						// In drive mode a plain tap (not from a cluster or long tap) opens route
						// info for the result instead of refreshing the popup.
						if (NavigationWorkflow.DRIVE_MODE && !fromCluster && !fromLongTap) {
							reverseGeocodingInProgress = false;
							NavigationWorkflow.getInstance().startRouteInfoMode(
									ForeverMapUtils.convertToPlace(revGeocodedPlace));
						} else {

							updateAfterReverseGeocoding(place, fromCluster, fromLongTap);
						}
					}
					// no result was found on device, try to get it remotely if
					// there is Internet access
					else {

						if (NetworkUtils.isApplicationInOnlineStatus(MapWorkflowActivity.this)
								&& NetworkUtils.isInternetAvailable(MapWorkflowActivity.this)) {
							GeocoderListener o = new GeocoderListener() {

								@Override
								public void onNoResultFound() {
									if (!NavigationWorkflow.DRIVE_MODE) {
										updateAfterReverseGeocoding(place, fromCluster, fromLongTap);
									} else {
										reverseGeocodingInProgress = false;
									}
								}

								@Override
								public void onGeoCoderResult(Place... data) {

									if (NavigationWorkflow.DRIVE_MODE && !fromCluster && !fromLongTap) {
										reverseGeocodingInProgress = false;
										NavigationWorkflow.getInstance().startRouteInfoMode(data[0]);
									} else if (!fromLongTap) {

										// The remote address is applied only when the first result
										// has one; otherwise the popup is refreshed with the place
										// as it was.
										if (data != null && data.length > 0 && data[0] != null && data[0].getAddress() != null) {
											place.setAddress(data[0].getAddress());
											place.getAddress().setCountryCode(countryCode);
										}

										updateAfterReverseGeocoding(place, fromCluster, fromLongTap);
									} else {
										if (data != null && data.length > 0 && data[0] != null) {
											updateAfterReverseGeocoding(data[0], fromCluster, fromLongTap);
										}
									}

								}

								@Override
								public void onErrorOccured() {

									if (!NavigationWorkflow.DRIVE_MODE) {
										updateAfterReverseGeocoding(place, fromCluster, fromLongTap);
									} else {
										reverseGeocodingInProgress = false;
									}
								}
							};

							SkbGeocoder geocoder = new SkbGeocoder(MapWorkflowActivity.this, o);
							geocoder.getReverseGeocodedPlace(place.getLatitude(), place.getLongitude());
						} else {
							if (!NavigationWorkflow.DRIVE_MODE) {
								updateAfterReverseGeocoding(place, fromCluster, fromLongTap);
							} else {
								reverseGeocodingInProgress = false;
								numberOfSettingsOptionsPressed--;
							}
						}
					}
				}
			}
		});
		thread.start();
	}

	private int routeLength;

	/**
	 * Draws route and updates the initial view of the button states
	 */
	private void drawRoute(boolean shouldSelectDest) {

		// Local reference that shadows the field of the same name.
		ForeverMapApplication mapApp = ((ForeverMapApplication) getApplicationContext());

		// Endpoints of routing type 0 are refreshed from the current position before drawing.
		if (mapApp.getStartRoutingType() == 0) {
			if (mapApp.getStartRoutingPlace() != null) {

				RoutingActivity.updatePlaceAsCurrentPosition(this, mapApp.getStartRoutingPlace());
			}

		}

		if (mapApp.getEndRoutingType() == 0) {
			if (mapApp.getDestinationRoutingPlace() != null) {
				RoutingActivity.updatePlaceAsCurrentPosition(this, mapApp.getDestinationRoutingPlace());
			}
		}
		
		if (mapApp.getMapMode() != 0) {
			setMapInNormalMode(false);
		}

		RelativeLayout.LayoutParams params = null;

		// Overlay height is 35dp on this model, 50dp on large and xlarge screens and 40dp on the
		// rest.
		if (Build.MODEL.equals("GT-P1000")) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ForeverMapUtils.dipToPix(35, this));
		}

		else {
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE
					&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE) {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ForeverMapUtils.dipToPix(40, this));
			} else {
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ForeverMapUtils.dipToPix(50, this));
			}
		}
		if (mapApp.getStartRoutingPlace() != null && mapApp.getDestinationRoutingPlace() != null
				&& mapApp.getStartRoutingPlace().isCurrentPosition()) {
			findViewById(R.id.start_navigation).setVisibility(View.VISIBLE);
		}

		// In landscape on screens that are not small, the overlay sits left of the zoom buttons
		// with 10dp side margins. Otherwise it goes below the position button with margins chosen
		// by screen size.
		if (ForeverMapUtils.getBasicScreenOrientation() != Configuration.ORIENTATION_PORTRAIT
				&& (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL) {
			params.addRule(RelativeLayout.LEFT_OF, R.id.zoom_buttons_container);
			if (!"google".equals("google")) {
				params.addRule(RelativeLayout.RIGHT_OF, R.id.position_me_layout);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, R.id.start_navigation);
			}

			params.setMargins((int) ForeverMapUtils.dipToPix(10, this), 0, (int) ForeverMapUtils.dipToPix(10, this), 0);
		} else {
			params.addRule(RelativeLayout.BELOW, R.id.position_me_layout);
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				params.setMargins((int) ForeverMapUtils.dipToPix(6, this), (int) ForeverMapUtils.dipToPix(5, this),
						(int) ForeverMapUtils.dipToPix(5, this), (int) ForeverMapUtils.dipToPix(5, this));
			} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				params.setMargins((int) ForeverMapUtils.dipToPix(5, this), (int) ForeverMapUtils.dipToPix(10, this),
						(int) ForeverMapUtils.dipToPix(5, this), (int) ForeverMapUtils.dipToPix(10, this));
			} else {
				params.setMargins((int) ForeverMapUtils.dipToPix(10, this), (int) ForeverMapUtils.dipToPix(20, this),
						(int) ForeverMapUtils.dipToPix(10, this), (int) ForeverMapUtils.dipToPix(10, this));
			}

		}

		routingOverlay.setLayoutParams(params);

		routingOverlay.setVisibility(View.VISIBLE);

		hideScaleView();

		ImageView routeMode = (ImageView) routingOverlay.findViewById(R.id.route_image_mode);

		// Pedestrian (3) and bike (4) modes hide the navigation button, even if it was shown
		// above.
		if (appPrefs.getIntPreference("routingType") == 3) {
			routeMode.setImageDrawable(getResources().getDrawable(R.drawable.icon_pedestrian_darkbg));

			findViewById(R.id.start_navigation).setVisibility(View.GONE);
		} else if (appPrefs.getIntPreference("routingType") == 4) {
			routeMode.setImageDrawable(getResources().getDrawable(R.drawable.icon_bike_darkbg));
			findViewById(R.id.start_navigation).setVisibility(View.GONE);
		} else {
			routeMode.setImageDrawable(getResources().getDrawable(R.drawable.icon_car_darkbg));
		}

		TextView startPoint = (TextView) routingOverlay.findViewById(R.id.textview_route_start);
		TextView destination = (TextView) routingOverlay.findViewById(R.id.textview_route_destination);
		startPoint.setTypeface(((ForeverMapApplication) getApplicationContext()).getTypeFace());
		destination.setTypeface(((ForeverMapApplication) getApplicationContext()).getTypeFace());

		// Selection mode draws only one pin: the start if set, else the destination.
		if (shouldSelectDest) {
			shouldSelectRoutingPoint = true;
			showBackButton(true);
			Toast.makeText(this, getResources().getString(R.string.select_location_map), Toast.LENGTH_LONG).show();
			if (mapApp.getStartRoutingPlace() != null) {
				CustomMapOperations.getInstance().drawStartPoint(mapApp.getStartRoutingPlace().getMercatorX(),
						mapApp.getStartRoutingPlace().getMercatorY());
			} else {
				if (mapApp.getDestinationRoutingPlace() != null) {
					CustomMapOperations.getInstance().drawDestinationPoint(mapApp.getDestinationRoutingPlace().getMercatorX(),
							mapApp.getDestinationRoutingPlace().getMercatorY());
				}
			}
		} else {
			if (!openedActivitiesStack.isEmpty()) {
				openedActivitiesStack.clear();
				startingWorkflow = null;
				showBackButton(false);
			}

			mapApp.setIsStartingPoint(true);
			// Old routes and pins are removed before the new pins are drawn and the route is
			// requested.
			skRouteManager.clearRoutes();

			mapView.deleteCustomPoi(CustomMapOperations.GREEN_PIN_ICON_ID);
			mapView.deleteCustomPoi(CustomMapOperations.RED_PIN_ICON_ID);
			CustomMapOperations.getInstance().drawStartPoint(mapApp.getStartRoutingPlace().getMercatorX(),
					mapApp.getStartRoutingPlace().getMercatorY());
			CustomMapOperations.getInstance().drawDestinationPoint(mapApp.getDestinationRoutingPlace().getMercatorX(),
					mapApp.getDestinationRoutingPlace().getMercatorY());

			mapView.deleteCustomPoi(CustomMapOperations.GREEN_PIN_ICON_ID);
			mapView.deleteCustomPoi(CustomMapOperations.RED_PIN_ICON_ID);
			CustomMapOperations.getInstance().drawStartPoint(mapApp.getStartRoutingPlace().getMercatorX(),
					mapApp.getStartRoutingPlace().getMercatorY());
			CustomMapOperations.getInstance().drawDestinationPoint(mapApp.getDestinationRoutingPlace().getMercatorX(),
					mapApp.getDestinationRoutingPlace().getMercatorY());
			Toast.makeText(this, getResources().getString(R.string.calculating_route), Toast.LENGTH_LONG).show();
			enableDisableRouteLoadingIndicator(true);
			makeRoute();

			// A current-position start with no address gets one by reverse geocoding before it is
			// saved to recents.
			if ((mapApp.getStartRoutingType() == 0)
					&& (mapApp.getStartRoutingPlace().getFormattedAddress().equals(""))) {
				mapApp.getStartRoutingPlace().setReverseGeocodedAddress(mapApp, hasAppAccesToInternet());
			}
			// add the routing points to the recent places
			addOrUpdateRecent(mapApp.getStartRoutingPlace());
			// The destination is added to recents only when its coordinates differ exactly from
			// the start's, so one location is not recorded twice.
			if (!(mapApp.getStartRoutingPlace().getLongitude() == mapApp.getDestinationRoutingPlace().getLongitude() && mapApp
					.getStartRoutingPlace().getLatitude() == mapApp.getDestinationRoutingPlace().getLatitude())) {
				if ((mapApp.getEndRoutingType() == 0)
						&& (mapApp.getDestinationRoutingPlace().getFormattedAddress().equals(""))) {
					mapApp.getDestinationRoutingPlace().setReverseGeocodedAddress(mapApp, hasAppAccesToInternet());
				}
				addOrUpdateRecent(mapApp.getDestinationRoutingPlace());
			}
		}
		if (mapApp.getStartRoutingPlace() != null) {
			if (mapApp.getStartRoutingPlace().isCurrentPosition()) {
				startPoint.setText(getResources().getString(R.string.current_position_label));
			} else {
				startPoint.setText(mapApp.getStartRoutingPlace().getDisplayedName());
			}
		} else {
			startPoint.setText(getResources().getString(R.string.select_start));
		}
		startPoint.setSelected(true);
		if (mapApp.getDestinationRoutingPlace() != null) {

			// One-shot request: the destination popup opens once, then the flag is reset.
			if (shouldOpenPopupOnDestination) {
				// make popup appear
				tapOnPOI(mapApp.getDestinationRoutingPlace(), false, true, false, true);
				shouldOpenPopupOnDestination = false;
			}

			if (mapApp.getDestinationRoutingPlace().isCurrentPosition()) {
				destination.setText(getResources().getString(R.string.current_position_label));
			} else {
				destination.setText(mapApp.getDestinationRoutingPlace().getDisplayedName());
			}
		} else {
			destination.setText(getResources().getString(R.string.select_destination));
		}
		destination.setSelected(true);

		// display the time and distance
		TextView etaTV = (TextView) routingOverlay.findViewById(R.id.route_time_textview);
		// Time and distance show a placeholder until the route is calculated; routeLength starts
		// again from 0.
		etaTV.setText(getString(R.string.routing_details_no_distance));
		routeLength = 0;
		TextView distanceTV = (TextView) routingOverlay.findViewById(R.id.route_distance_textview);
		distanceTV.setText(getString(R.string.routing_details_no_distance));

		if (mapPopup != null && mapPopup.getVisibility() == View.VISIBLE) {
			mapPopup.setVisibility(View.GONE);
			mapPopup.setInflated(false);
		}

		// Static, so the next navigation or free drive session knows that routing elements must be
		// cleared first.
		clearRoutingElementsBeforeNavigationOrFreeDrive = true;
	}

	public static boolean clearRoutingElementsBeforeNavigationOrFreeDrive;

	private boolean shouldBeUp;

	private boolean shouldOpenPopupOnDestination;

	private ApplicationPreferences appPrefs;

	private OverlayItem mapPopup;

	public int numberOfSettingsOptionsPressed;

	/**
	 * Set while a reverse geocode runs. It blocks a second lookup, and in tapOnPOI it sends an
	 * empty address through the address-line branch.
	 */
	private boolean reverseGeocodingInProgress;

	/**
	 * List that currentItem indexes while browsing addresses.
	 */
	private List<Place> addressPlaces;

	private int currentItem;
}
