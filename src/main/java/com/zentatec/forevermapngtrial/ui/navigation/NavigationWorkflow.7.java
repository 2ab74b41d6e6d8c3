package com.zentatec.forevermapngtrial.ui.navigation;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.custom.adapter.SelectListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.VerticalSeekBar;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.navigation.SKNavigationListener;
import com.zentatec.ngx.poitracker.SKPOITrackerListener;
import com.zentatec.ngx.search.SKAddress;

/**
 * Class used to hold all navigation workflows
 */
public class NavigationWorkflow implements SKNavigationListener, SKPOITrackerListener {

	/**
	 * Application map reference
	 */
	public SKMapSurfaceView mapView;

	/**
	 * Clicked Place on navigation
	 */
	public Place naviDestinationPlace;

	/**
	 * Place of the current user position
	 */
	private Place currentUserPlace;

	/**
	 * Preferences reference
	 */
	private ApplicationPreferences preferences;

	/**
	 * These flags are static and shared by every instance. They are set on the calling thread and
	 * read inside runnables on the UI thread.
	 */
	public static boolean FREE_DRIVE_MODE;
	public static boolean TAPPING_MODE;
	public static boolean PANNING_MODE;
	public static boolean SETTINGS_MODE;
	public static boolean ROUTE_INFO_MODE;
	public static boolean NAVIGATION_DESTINATION_REACHED;
	public static boolean ROADBLOCK_MODE;

	/**
	 * Current map type ,day or night
	 */
	public byte currentMapType;

	/**
	 * Audio settings volume level
	 */
	private int volumeLevelForAudioOn;
	/**
	 * Previous map type day/night
	 */
	public byte previousMapType;

	/**
	 * Previous map style
	 */
	public byte previousMapStyle;

	/**
	 * Default top panel background color
	 */
	public boolean isDefaultTopPanelBackgroundColor;

	/**
	 * Map style set on startup
	 */
	private String initialMapDayStyle;

	/**
	 * Top switcher reference
	 */
	private ViewSwitcher topSwitcher;

	/**
	 * Bottom switcher reference
	 */
	private ViewSwitcher bottomSwitcher;

	/**
	 * Boolean which keeps the information of from panning screen or from
	 * navigation screen
	 */
	public boolean fromPanning;

	/**
	 * Whether the map is in the speed cam style
	 */
	public boolean mapModeInSpeedCamStyle;

	/**
	 * Application reference
	 */
	private ForeverMapApplication mapApp;

	/**
	 * Resources reference
	 */
	private Resources res;

	/**
	 * TextView fields used for edit
	 */
	private EditText editCurrentPosition;
	private TextView editDestinationPosition;

	private ImageView currentPositionFavIcon;
	private ImageView currentPositionEditIcon;
	private TextView currentPositionFavText;
	private ImageView destinationPositionFavIcon;
	private TextView destinationPositionFavTitle;
	private ImageView destinationPositionEditIcon;
	private TextView currentAddress;
	private TextView currentCityAndCountry;
	private TextView destinationCityAndCountry;
	private TextView destinationAddress;
	private ViewGroup routeInfoScreen;
	private ViewGroup navigationSettings;
	private ViewGroup mapControls;
	private ViewGroup roadBlockScreen;
	private ViewGroup topBar;
	private RelativeLayout panningSettingsButton;
	private RelativeLayout postNavigationScreen;
	private ImageView topBarDropShadow;
	/**
	 * 0 means the first child of the switcher is shown and 1 the second.
	 */
	private byte topSwitcherPosition;
	private byte bottomSwitcherPosition;

	@SuppressWarnings("deprecation")
	public void cancelSettingsMode(final boolean fromPanning) {
		// The flag is cleared at once on the calling thread, while the views are changed later on
		// the UI thread. logToNaviFile can run before the runnable.
		SETTINGS_MODE = false;

		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((MapWorkflowActivity) BaseActivity.currentActivity).numberOfTappingOptionsPressed = 0;

				if (!FREE_DRIVE_MODE) {
					((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
							.getString(R.string.route_calculating_label));
				} else {
					((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
							.getString(R.string.menu_bar_item_free_drive));
				}
				if (!fromPanning) {
					TAPPING_MODE = true;
					fadeOutWithoutListener(navigationSettings);
					startCounterForNavigationScreen((byte) 1);
					inflateTappingMode();
					setMenuOptionsHeight();
					if (!FREE_DRIVE_MODE) {
						showBottomNavigationPanels();
					}
					showBottomAndLeftNavigationFreeDrivePanels();
				} else {
					// animate settings from panning. zoom out animation
					Animation scaleAnimation = AnimationUtils.loadAnimation(BaseActivity.currentActivity,
							R.anim.zoom_out);

					if (panningSettingsButton != null) {
						// the panning settings button may not be initialized
						panningSettingsButton.setVisibility(View.VISIBLE);
					}

					Animation.AnimationListener animationListener = new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// The button is not clickable while the zoom-out runs and becomes
							// clickable again in onAnimationEnd.
							if (panningSettingsButton != null) {
								// the panning settings button may not be initialized
								panningSettingsButton.setClickable(false);
							}
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The view is hidden only after the animation ends, so the zoom-out
							// stays visible. clearAnimation drops the finished animation.
							navigationSettings.setVisibility(View.GONE);
							navigationSettings.clearAnimation();

							if (panningSettingsButton != null) {
								// the panning settings button may not be initialized
								panningSettingsButton.setClickable(true);
							}
						}
					};
					scaleAnimation.setAnimationListener(animationListener);
					navigationSettings.startAnimation(scaleAnimation);

					// The parameter hides the field of the same name, so the field is reset
					// through the outer instance.
					NavigationWorkflow.this.fromPanning = false;
					PANNING_MODE = true;
					showDropShadow(true);
					fadeInWithoutListener(mapControls);
				}

				// When the post-navigation screen is showing, the tapping or panning mode just
				// entered above is cancelled again and that screen is kept on top.
				if (postNavigationScreen != null && postNavigationScreen.getVisibility() == View.VISIBLE) {
					if (PANNING_MODE) {
						cancelPanningMode();
					}
					if (TAPPING_MODE) {
						cancelTappingMode();
					}
					postNavigationScreen.bringToFront();
					topBarDropShadow.setVisibility(View.GONE);
				}
			}
		});

		logToNaviFile("cancel settings");
	}

	@SuppressWarnings("deprecation")
	public void loadAudioSettings() {
		((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
		TextView audioText = (TextView) navigationSettings.findViewById(R.id.navigation_settings_audio_text);
		Integer tagObject = (Integer) audioText.getTag();
		Integer resourceId = tagObject == null ? 0 : tagObject.intValue();

		// The tag stores the drawable currently shown on the audio button, so the button
		// advertises the action that is available. A missing tag counts as 0 and takes the default
		// branch, so the first press mutes.
		switch (resourceId) {
		case R.drawable.ic_audio_on:
			if (ForeverMapUtils.getBasicScreenOrientation() == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
				// horizontal seek bar for portrait screen orientation
				SeekBar volumeLevel = (SeekBar) navigationSettings.findViewById(R.id.navigation_settings_volume);
				// Restores the level saved by the last mute. For example, a bar at 7 that was
				// muted goes back to 7.
				volumeLevel.setProgress(volumeLevelForAudioOn);
			} else {
				// vertical seek bar for landscape screen orientation
				VerticalSeekBar volumeLevelVertical = (VerticalSeekBar) navigationSettings
						.findViewById(R.id.navigation_settings_volume_vertical);
				volumeLevelVertical.setProgressAndThumb(volumeLevelForAudioOn);
			}
			audioText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_audio_off, 0, 0);
			audioText.setTag(R.drawable.ic_audio_off);
			audioText.setText(res.getString(R.string.navigate_settings_audio_off));
			break;

		default:
			if (ForeverMapUtils.getBasicScreenOrientation() == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
				// horizontal seek bar for portrait screen orientation
				SeekBar volumeLevel = (SeekBar) navigationSettings.findViewById(R.id.navigation_settings_volume);
				// The current level must be saved before the bar is set to 0, or the next unmute
				// would restore 0.
				volumeLevelForAudioOn = volumeLevel.getProgress();
				volumeLevel.setProgress(0);
			} else {
				// vertical seek bar for landscape screen orientation
				VerticalSeekBar volumeLevelVertical = (VerticalSeekBar) navigationSettings
						.findViewById(R.id.navigation_settings_volume_vertical);
				volumeLevelForAudioOn = volumeLevelVertical.getProgress();
				volumeLevelVertical.setProgressAndThumb(0);
			}
			audioText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_audio_on, 0, 0);
			audioText.setTag(R.drawable.ic_audio_on);
			audioText.setText(res.getString(R.string.navigate_settings_audio_on));
			break;
		}
	}

	/**
	 * Load day/night settings, changes/updates the map style to night/day using the settings screen
	 */
	public void loadDayNightSettings() {
		int fastStyleIndex = 0;
		boolean day = ForeverMapUtils.isMapUsingADayStyle(mapApp);
		boolean shouldBeSetDay = false;
		// This is a toggle: a day map switches to night and a night map switches to day.
		if (!day) {
			// apply day style
			shouldBeSetDay = true;
		}
		if (shouldBeSetDay) {
			// day style
			preferences.setPreference("mapStyles", initialMapDayStyle);
			// A current type of 1 is kept as it is. Any other value is forced to 0 for day or 2
			// for night, while the previous type is always set to 0 or 2.
			if (currentMapType == 1) {
				previousMapType = 0;
			} else {
				previousMapType = 0;
				if (currentMapType != 0) {
					currentMapType = 0;
				}
			}
			fastStyleIndex = 0;
			changePanelsBackgroundAndTextViewsColour(0);
		} else {
			// night style
			preferences.setPreference("mapStyles", "1");
			if (currentMapType == 1) {
				previousMapType = 2;
			} else {
				previousMapType = 2;
				if (currentMapType != 2) {
					currentMapType = 2;
				}
			}
			fastStyleIndex = 1;
			changePanelsBackgroundAndTextViewsColour(2);
		}

		isDefaultTopPanelBackgroundColor = false;
		// A manual day/night choice clears "autoNight" and is saved before getMapStyle reads the
		// preferences, so previousMapStyle reflects the new choice.
		preferences.setPreference("autoNight", false);
		preferences.savePreferences();
		// This only posts the UI work to the UI thread. The style update below may run before that
		// work does.
		cancelSettingsMode(fromPanning);
		previousMapStyle = ForeverMapUtils.getMapStyle(preferences, false);
		mapView.updateMapStyle(new SKMapViewStyle(CustomMapOperations.getMapStyleFilesFolderPath(
				ForeverMapUtils.getFullTexturesPath(BaseActivity.currentActivity), previousMapStyle), CustomMapOperations
				.getStyleFileName(previousMapStyle)));
		// applying fast switch day night map style
		mapView.setFastSwitchStyle(fastStyleIndex);

		mapModeInSpeedCamStyle = false;
	}

	public void startRouteInfoMode(final Place currentPlace) {
		ROUTE_INFO_MODE = true;
		SETTINGS_MODE = false;
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The place must be assigned before updateRouteEnd(false), which reads it.
				currentUserPlace = currentPlace;
				// Only outside free drive is the start place swapped for a POI drawn at the same
				// spot.
				if (!FREE_DRIVE_MODE) {
					((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
							.getString(R.string.navigate_settings_routeinfo));
					updateRouteEnd(false);
				} else {
					((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
							.getString(R.string.info_label));
				}
				inflateRouteInfoScreen();
			}
		});
	}

	/**
	 * Set full name and address fields from address or formatted address
	 * 
	 * @param currentPosition whether the fields of the current position are set
	 * @param place the place whose address is shown
	 */
	@SuppressWarnings("deprecation")
	private void setNameAndAddressFields(boolean currentPosition, Place place) {
		String cityAndCountryValue = null;
		String addressValue = null;
		if (place.getAddress() != null) {
			SKAddress skAddress = place.getAddress();
			if (skAddress.getStreet() != null) {
				if (skAddress.getNumber() != null) {
					// With street "Main St" and number "5" this gives "Main St 5". A missing
					// street gives "", even when a number exists.
					addressValue = skAddress.getStreet() + " " + skAddress.getNumber();
				} else {
					addressValue = skAddress.getStreet();
				}
			} else {
				addressValue = "";
			}
			String postalCode = skAddress.getPostalCode() != null ? skAddress.getPostalCode() + ", " : "";
			String city = skAddress.getCity() != null ? skAddress.getCity() + ", " : "";
			String state = skAddress.getState() != null ? skAddress.getState() + ", " : "";
			String country = skAddress.getCountryName() != null ? skAddress.getCountryName() : "";
			// Every present part except the country carries a trailing ", ". For example, postal
			// code "10115", city "Berlin", no state and country "Germany" give "10115, Berlin,
			// Germany". With no country the text ends in ", ".
			cityAndCountryValue = postalCode + city + state + country;
		} else {
			// Only one or two lines are used. One line fills the address only and leaves the city
			// text null. Three or more lines leave both fields null.
			String[] addressAndCity = place.getFormattedAddress().split("\n");
			if (addressAndCity.length == 2) {
				addressValue = addressAndCity[0];
				cityAndCountryValue = addressAndCity[1];
			} else if (addressAndCity.length == 1) {
				addressValue = addressAndCity[0];
			}
		}

		if (currentPosition) {
			currentAddress.setText(addressValue);
			currentCityAndCountry.setText(cityAndCountryValue);
			// The name is taken from currentUserPlace, not from the place parameter.
			if (currentUserPlace.hasChangedName()) {
				editCurrentPosition.setText(currentUserPlace.getName());
			} else {
				editCurrentPosition.setText(res.getString(R.string.favorite_title));
			}
			editCurrentPosition.setTextColor(res.getColor(R.color.list_distance_text_color));
		} else {
			destinationAddress.setText(addressValue);
			destinationCityAndCountry.setText(cityAndCountryValue);
			// A neutral destination, meaning neither a POI nor renamed, shows the favorite_title
			// placeholder if it has no name or if its displayed name already appears in the
			// address text. Otherwise its own name is shown.
			if (!(naviDestinationPlace.isPoi() || naviDestinationPlace.hasChangedName())
					&& (naviDestinationPlace.getName() == null || (addressValue + cityAndCountryValue)
							.contains(naviDestinationPlace.getDisplayedName()))) {

				editDestinationPosition.setText(res.getString(R.string.favorite_title));
			} else {

				editDestinationPosition.setText(naviDestinationPlace.getName());
			}
			editDestinationPosition.setTextColor(res.getColor(R.color.list_distance_text_color));
		}

	}

	/**
	 * Reset top switcher position according to favorite status
	 */
	private void resetTopSwitcherPosition() {
		// A place that is already a favorite cannot have its name edited.
		if (mapApp.isFavorite(currentUserPlace)) {
			currentPositionFavIcon.setImageResource(R.drawable.icon_fav_rec_delete);
			currentPositionFavText.setText(res.getString(R.string.delete_from_favorites));
			editCurrentPosition.setFocusable(false);
			editCurrentPosition.setFocusableInTouchMode(false);
			currentPositionEditIcon.setVisibility(View.GONE);

		} else {
			currentPositionFavIcon.setImageResource(R.drawable.icon_poi_bookmarked);
			currentPositionFavText.setText(res.getString(R.string.add_to_favorites));
			editCurrentPosition.setFocusable(true);
			editCurrentPosition.setFocusableInTouchMode(true);
			currentPositionEditIcon.setVisibility(View.VISIBLE);
		}
		// Position 1 means the second child is shown. With two children, showNext wraps back to
		// the first, so afterwards the switcher is always at position 0.
		if (topSwitcherPosition == 1) {
			topSwitcher.showNext();
		}
		topSwitcherPosition = 0;
	}

	/**
	 * Reset bottom switcher position according to destination favorite status
	 */
	private void resetBottomSwitcherPosition() {
		if (mapApp.isFavorite(naviDestinationPlace)) {
			destinationPositionFavIcon.setImageResource(R.drawable.icon_fav_rec_delete);
			destinationPositionFavTitle.setText(res.getString(R.string.delete_from_favorites));
			editDestinationPosition.setFocusable(false);
			editDestinationPosition.setFocusableInTouchMode(false);
			destinationPositionEditIcon.setVisibility(View.GONE);
		} else {
			destinationPositionFavIcon.setImageResource(R.drawable.icon_poi_bookmarked);
			destinationPositionFavTitle.setText(res.getString(R.string.add_to_favorites));
			editDestinationPosition.setFocusable(true);
			editDestinationPosition.setFocusableInTouchMode(true);
			destinationPositionEditIcon.setVisibility(View.VISIBLE);
		}
		if (bottomSwitcherPosition == 1) {
			bottomSwitcher.showNext();
		}
		bottomSwitcherPosition = 0;
	}

	public void cancelRouteInfoMode() {
		ROUTE_INFO_MODE = false;
		// Leaving route info returns to settings mode, so the flags swap before the UI is updated.
		SETTINGS_MODE = true;
		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
				((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
						.getString(R.string.settings_label));
				fadeOutWithoutListener(routeInfoScreen);
				inflateSettingsMode();
			}
		});

	}

	/**
	 * Method called on favorite button press in route info
	 * 
	 * @param isCurrentPosition whether the current position or the destination is handled
	 */
	public void addPositionToFavorites(boolean isCurrentPosition) {
		if (isCurrentPosition) {
			// update current position place
			if (!mapApp.isFavorite(currentUserPlace)) {
				// add to favorite
				if (!editCurrentPosition.getText().toString().contentEquals(res.getString(R.string.favorite_title))) {
					if (editCurrentPosition.getText().length() >= 1) {
						currentUserPlace.setName(editCurrentPosition.getText().toString());
						currentUserPlace.setHasChangedName(true);
					}
				}
				currentPositionFavIcon.setImageResource(R.drawable.icon_fav_rec_delete);
				currentPositionFavText.setText(res.getString(R.string.delete_from_favorites));
				((BaseActivity) BaseActivity.currentActivity).addRemoveFavorites(currentUserPlace);
			} else {
				currentPositionFavIcon.setImageResource(R.drawable.icon_poi_bookmarked);
				currentPositionFavText.setText(res.getString(R.string.add_to_favorites));
				// remove from favorite
				((BaseActivity) BaseActivity.currentActivity).addRemoveFavorites(currentUserPlace);
			}
			// After the change, the place is replaced by the custom POI drawn at its coordinates,
			// if there is one.
			updateRouteEnd(false);
		} else {
			if (!mapApp.isFavorite(naviDestinationPlace)) {
				// add to favorite
				if (!editDestinationPosition.getText().toString().contentEquals(res.getString(R.string.favorite_title))) {
					if (editDestinationPosition.getText().length() >= 1) {
						naviDestinationPlace.setName(editDestinationPosition.getText().toString());
						naviDestinationPlace.setHasChangedName(true);
					}
				}
				((BaseActivity) BaseActivity.currentActivity).addRemoveFavorites(naviDestinationPlace);
			} else {
				// remove from favorite
				((BaseActivity) BaseActivity.currentActivity).addRemoveFavorites(naviDestinationPlace);
			}
			updateRouteEnd(true);
		}
		// Resets the edit fields, switchers and keyboard after the change.
		routeInfoCancelButtonPressed();
	}

	private void updateRouteEnd(boolean destination) {
		if (destination) {
			// update route destination
			Place mapPlace = mapApp.getStrongestCustomPoiDrawnAt(naviDestinationPlace.getLatitude(), naviDestinationPlace.getLongitude());
			// The place is kept when no POI is drawn at its coordinates.
			if (mapPlace != null) {
				naviDestinationPlace = mapPlace;
			}
		} else {
			// update route start place
			Place mapPlace = mapApp.getStrongestCustomPoiDrawnAt(currentUserPlace.getLatitude(), currentUserPlace.getLongitude());
			if (mapPlace != null) {
				currentUserPlace = mapPlace;
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void routeInfoCancelButtonPressed() {
		// case when the cancel button is pressed for edit fields
		if (editCurrentPosition.hasFocus()) {
			editCurrentPosition.clearFocus();
			if (currentUserPlace.hasChangedName()) {
				editCurrentPosition.setText(currentUserPlace.getName());
			} else {
				editCurrentPosition.setText(res.getString(R.string.favorite_title));
			}
		}
		// Free drive has no destination, so the destination fields are skipped.
		if (!FREE_DRIVE_MODE) {
			if (editDestinationPosition.hasFocus()) {
				editDestinationPosition.clearFocus();
				// By operator precedence this reads: isPoi, or (name present and category not 0),
				// or renamed.
				if (naviDestinationPlace.isPoi() || naviDestinationPlace.getName() != null
						&& naviDestinationPlace.getCategoryID() != 0 || naviDestinationPlace.hasChangedName()) {
					editDestinationPosition.setText(naviDestinationPlace.getName());
				} else {
					editDestinationPosition.setText(res.getString(R.string.favorite_title));
				}
			}
		}
		editCurrentPosition.setTextColor(res.getColor(R.color.list_distance_text_color));
		resetTopSwitcherPosition();
		if (!FREE_DRIVE_MODE) {
			editDestinationPosition.setTextColor(res.getColor(R.color.list_distance_text_color));
			resetBottomSwitcherPosition();
		}

		// hide the soft keyboard if a view has the focus
		if (BaseActivity.currentActivity.getCurrentFocus() != null) {
			InputMethodManager inputKeypadManager = (InputMethodManager) BaseActivity.currentActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputKeypadManager.hideSoftInputFromWindow(BaseActivity.currentActivity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@SuppressWarnings("deprecation")
	public void startRoadBlocksMode() {
		// Road blocks are not offered after arrival or in free drive. The press counter is reset
		// and no mode flag changes.
		if (NAVIGATION_DESTINATION_REACHED || FREE_DRIVE_MODE) {
			((MapWorkflowActivity) BaseActivity.currentActivity).numberOfSettingsOptionsPressed = 0;
			return;
		}

		ROADBLOCK_MODE = true;
		SETTINGS_MODE = false;

		// The adapter is built on the calling thread and only attached inside the UI runnable.
		final SelectListAdapter adapter = new SelectListAdapter(BaseActivity.currentActivity, (byte) 1);

		BaseActivity.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (roadBlockScreen != null) {
					((BaseActivity) BaseActivity.currentActivity).setActivityTitle(res
							.getString(R.string.block_road));
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					// The screen is placed below the top bar, with a 5 dp margin on the left, top
					// and right and none at the bottom.
					params.addRule(RelativeLayout.BELOW, topBar.getId());
					int margin = (int) ForeverMapUtils.dipToPix(5, BaseActivity.currentActivity);
					params.setMargins(margin, margin, margin, 0);
					roadBlockScreen.setLayoutParams(params);
					ListView list = (ListView) roadBlockScreen.findViewById(android.R.id.list);
					list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					list.setBackgroundColor(res.getColor(R.color.list_bg_color));
					list.setAdapter(adapter);
					fadeInWithoutListener(roadBlockScreen);
					// bringToFront keeps the list above the map and the other panels.
					roadBlockScreen.bringToFront();
				}
			}
		});
	}

}
