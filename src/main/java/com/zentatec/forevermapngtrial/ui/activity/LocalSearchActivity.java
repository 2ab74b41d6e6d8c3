/*
 * Runs the local search screen: the user types a term, picks a search center (current position,
 * map, address, recents or favorites) and opens a results list around it. It shares static
 * navigation state with its base classes, mainly the openedActivitiesStack of screen classes,
 * startingWorkflow and the map-related flags. onCreate registers the screen on that stack and
 * probes whether map data exists at the search center. handleSearchButton packs the term, center
 * and radius into a bundle and opens GeneralListActivity for a result. onActivityResult then
 * either forwards that result or applies a newly picked center, and the back handlers rebuild
 * navigation from the same stack.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.ngx.SKPosition;
import com.zentatec.ngx.search.SKPlace;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.search.SKSearchManager;

import java.util.List;

/**
 * Activity which represents the local search screen.
 */
public class LocalSearchActivity extends SearchActivity {

	/**
	 * Passed as the result limit to the nearby search that onCreate runs to probe map data.
	 */
	public static final int MAX_SEARCH_RESULTS = 21;

	// check if the user went through the map step before displaying the results
	private static boolean wentThroughMapBeforeDisplayingResults = false;

	/**
	 * Query field, looked up again by initialize and clearFocusEditText because the layout is
	 * re-inflated on configuration changes.
	 */
	private EditText hintEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_search_activity);
		// When a forced exit is pending, none of the setup below runs: the screen either closes or
		// first shows the SD card dialog.
		if (mustCloseAllActivities) {
			if (sdCardDialogAlreadyShown)
				finish();
			else
				showSDCardMountedDialog();
		} else {
			currentActivity = this;
			addActivity(this, LocalSearchActivity.class);
			showBackButton(true);

			// Pushes this class only when it is not already on top, so a recreated screen is not
			// stacked twice. If the stack was empty, this screen also becomes the start of the
			// workflow.
			if (openedActivitiesStack.isEmpty()
					|| (!openedActivitiesStack.isEmpty() && openedActivitiesStack
							.peek() != LocalSearchActivity.class)) {
				if (openedActivitiesStack.isEmpty()) {
					startingWorkflow = LocalSearchActivity.class;
				}
				openedActivitiesStack.push(LocalSearchActivity.class);
			}
			// Without a map view the screen cannot search, so it closes.
			if (mapApp.getMapView() == null) {
				finish();
			} else {

				setActivityTitle(getResources().getString(
						R.string.local_search_label));

				mapApp.setReceivedLocalSearchGeocoderResults(false);
				initialize(false);
				setSearchLocationStartup(0);
				// clear app search results
				CustomMapOperations.getInstance().clearSearchResults(true);
				// The probe needs a center; when none is available a toast is shown instead.
				SKPosition searchCenter = getSearchCenterPosition();
				if (searchCenter != null) {
					// check map data availability
					SKSearchManager skSearchManager = new SKSearchManager(
							new SKSearchListener() {

								// Results are ignored; only the status returned by
								// startNearbySearch is checked.
								@Override
								public void onReceivedSearchResults(
										List<SKPlace> places) {

								}
							});
					// A search for a fixed term at the center, used only to learn whether map data
					// covers this area.
					int searchResultStatus = skSearchManager
							.startNearbySearch(
									"checking",
									searchCenter.getLongitude(),
									searchCenter.getLatitude(),
									getRadius(),
									1,
									1,
									MAX_SEARCH_RESULTS, false, null);
					// A no-data status opens the popup so the user learns that this area has no
					// map data.
					if (searchResultStatus == NO_MAP_DATA_RESPONSE) {
						openNoMapDataPopup();
					}
				} else {
					Toast.makeText(
							this,
							getResources()
									.getString(R.string.no_position_found),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	protected void onResume() {

		// show keyboard on devices with screen size bigger than 3.5'' in
		// portrait orientation
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is toggled before super.onResume runs, and only when all three conditions
		// hold.
		if (Build.VERSION.SDK_INT >= 14
				&& ForeverMapUtils.getDisplaySizeInches(this) > 3.5
				&& ForeverMapUtils.getBasicScreenOrientation() == 1)
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		super.onResume();
		// if the forcedExit is true, finish all the parent activities
		// (including this one)
		mustCloseAllActivities = appPrefs.getBooleanPreference("forcedExit");
		if (mustCloseAllActivities) {
			if (sdCardDialogAlreadyShown)
				finish();
			else
				showSDCardMountedDialog();
		}

		startDownloadStatusesActivityWhenFromNotification();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		currentActivity = this;
		// The distance dropdown is collapsed and redrawn after any returning activity.
		isDistanceDropdownExtended = false;
		initDistanceButton();
		switch (requestCode) {
		// handleSearchButton always uses this request code, so every return from the results list
		// arrives here.
		case ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS:
			// if we won't come through this activity coming through the map
			// before displaying the results and we should display the results
			// on the map
			if (resultCode == RESULT_OK) {
				// Restores the map flag that handleSearchButton saved before the flag was reset.
				wentThroughMapWhileSelectingSearchCenter = wentThroughMapBeforeDisplayingResults;
				if (openedActivitiesStack.peek() != null) {
					// remove the previous opened activity from activities stack
					openedActivitiesStack.pop();
					// When the screen below is ShareActivity and a home or work address is being
					// picked for another workflow, the chosen place is sent straight to that
					// screen with the matching request code.
					if (openedActivitiesStack.peek() == ShareActivity.class
							&& (mapApp.isSelectHomeAddressFromAnotherWorkflow() || mapApp
									.isSelectWorkAddressFromAnotherWorkflow())) {
						Intent intent = new Intent(this,
								openedActivitiesStack.peek());
						intent.putExtra("dataArray",
								(Parcelable) data.getParcelableExtra("dataArray"));
						if (mapApp.isSelectHomeAddressFromAnotherWorkflow()) {
							intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);
						} else {
							intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);
						}
						startActivity(intent);
						finish();
					} else {
						// Otherwise the result is passed back to whichever activity started this
						// one.
						setResult(RESULT_OK, data);
						finish();
					}
				}
			}
			break;
		case ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION:
			switch (resultCode) {
			// A picked place becomes the new search center; the early return skips the shared
			// cleanup at the end of the method.
			case RESULT_OK:
				if (data != null) {
					selectedPlace = (Place) data
							.getParcelableExtra("dataArray");
					setSearchLocation(0);
				}
				positionSelector.setVisibility(View.GONE);
				mapApp.setLocalSearchPerforming(false);
				return;
			case RESULT_CANCELED:
				break;
			// Result code 2 pops the top of the stack, passes the same code up to the caller and
			// closes this screen.
			case 2:
				if (!openedActivitiesStack.isEmpty()) {
					// remove unified search activity from activities stack
					openedActivitiesStack.pop();
				}
				setResult(2);
				finish();
				break;
			default:
				break;
			}
			// With no center chosen, the pending target activity is cleared.
			if (selectedPlace == null) {
				calledActivity = null;
			}
			break;
		default:
			// An unknown request code closes the screen.
			finish();
			break;
		}
		// Any search in progress is reset here after every branch that did not return early.
		mapApp.setLocalSearchPerforming(false);
	}

	@Override
	public void handleItemsClick(View view) {

		// Links to the map are reset before dispatching, so an earlier map action does not carry
		// over to this click.
		hideKeyboard();
		super.handleItemsClicked(view);
		mapApp.connectActivitiesToMap = null;
		ForeverMapApplication.connectActivitiesToMapAction = 0;
		switch (view.getId()) {
		case R.id.search_button:
			// search button
			handleSearchButton();
			break;
		case R.id.current_button:
			// current position item was clicked
			calledActivity = BaseActivity.class;
			animateUpDownPositionSelector(false, positionSelector, null);
			geocodeCurrentPosition();
			break;
		case R.id.from_map_button:
			// from map item was clicked
			if (startingWorkflow != LocalSearchActivity.class) {
				wentThroughMapWhileSelectingSearchCenter = true;
			}
			// The map screen reads this action to know it serves local search; this screen
			// finishes, so the choice returns through a new instance.
			ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_LOCAL_SEARCH_TO_MAP;
			calledActivity = MapWorkflowActivity.class;
			startActivity(new Intent(this, calledActivity));
			finish();
			break;
		case R.id.address_button:
			// from address item was clicked
			if (NetworkUtils.isApplicationInOnlineStatus(this)
					&& NetworkUtils.isInternetAvailable(this)) {
				calledActivity = AddressSearchActivity.class;
			} else {
				calledActivity = OnboardAddressSearchActivity.class;
			}
			goToNextIntent();
			break;
		case R.id.recents_button:
			// from recents item was clicked
			calledActivity = RecentsActivity.class;
			goToNextIntent();
			break;
		case R.id.favorites_button:
			// from favorites item was clicked
			calledActivity = FavoritesActivity.class;
			goToNextIntent();
			break;
		// Tapping the selected position shows or hides the source selector.
		case R.id.selected_position_layout:
			clearFocusEditText();
			if (positionSelector.getVisibility() == View.GONE) {
				animateUpDownPositionSelector(true, positionSelector, null);
			} else {
				animateUpDownPositionSelector(false, positionSelector, null);
			}
			break;
		default:
			break;
		}
	}

	// clear focus on edit text
	public void clearFocusEditText() {
		// Looked up again because the layout may have been replaced by onConfigurationChanged.
		hintEditText = (EditText) findViewById(R.id.txt_query_appdata);
		hintEditText.clearFocus();
		hintEditText.requestFocus();
	}

	// handle search button
	private void handleSearchButton() {
		mapApp.connectActivitiesToMap = null;
		ForeverMapApplication.connectActivitiesToMapAction = 0;
		// check if a local search is performed ( to have a flag for the option
		// menu to know if it can open dialog or not )
		mapApp.setLocalSearchPerforming(true);
		// Only an empty string is rejected; a query of spaces still goes ahead.
		if (!hintEditText.getText().toString()
				.equals("")) {
			// manually hide keyboard - the keyboard will close even in basic
			// phones
			hideKeyboard();
			int searchRadius = getRadius();

			// Without a selected center no search can run, so the in-progress flag is cleared
			// again.
			if (selectedPlace == null) {
				Toast.makeText(this,
						getResources().getString(R.string.no_position_found),
						Toast.LENGTH_LONG).show();
				mapApp.setLocalSearchPerforming(false);
			} else {
				// The list screen receives the term, the center coordinates and the radius in one
				// bundle under "dataArray".
				Intent intent = new Intent(this, GeneralListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("searchTerm",
						hintEditText.getText().toString());
				bundle.putDouble("longitude",
						selectedPlace.getLongitude());
				bundle.putDouble("latitude",
						selectedPlace.getLatitude());
				bundle.putInt("searchRadius", searchRadius);
				// remember whether the map was used before displaying the results
				wentThroughMapBeforeDisplayingResults = wentThroughMapWhileSelectingSearchCenter;
				// reset the flag for searching first in input box
				wentThroughMapWhileSelectingSearchCenter = false;
				intent.putExtra("dataArray", bundle);
				intent.putExtra("activityTitleKey",
						getResources().getString(R.string.search_result_label));
				int requestCode;
				// The extra tells the list how to behave: with UnifiedSearchActivity as the start
				// of the workflow it gets the display-results code, otherwise the select-position
				// code.
				if (startingWorkflow != UnifiedSearchActivity.class) {
					requestCode = ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION;
				} else {
					requestCode = ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS;
				}
				intent.putExtra("requestCode", requestCode);
				intent.putExtra("callingActivity", 0);
				mapApp.setResultsSource(ForeverMapApplication.SOURCE_LOCAL_SEARCH);
				// The request code used for the result is always display-results, whatever the
				// extra says.
				startActivityForResult(intent, ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS);
			}
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.empty_search_center),
					Toast.LENGTH_LONG).show();
			mapApp.setLocalSearchPerforming(false);
		}
		// Runs on every path, including an empty query or a missing center.
		closeAllActivitiesExceptMap(this);
	}

	@Override
	protected void onDestroy() {
		// Unregisters this screen, and clears the menu-pressed flag when it was set for local
		// search.
		BaseActivity.removeActivity(LocalSearchActivity.class);
		if (BaseActivity.hardCodeMenuPressedContext != null
				&& BaseActivity.hardCodeMenuPressedContext
						.equalsIgnoreCase("localSearch")) {
			BaseActivity.hardCodeMenuPressed = false;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Pops only when more entries remain, so peek still finds a class. Example: a stack of
		// UnifiedSearch then LocalSearch pops to UnifiedSearch and starts it; a stack holding only
		// LocalSearch is not popped and starts this screen again.
		if (!openedActivitiesStack.isEmpty()) {
			if (openedActivitiesStack.size() > 1) {
				// remove the current activity from the stack
				openedActivitiesStack.pop();
			}
			finish();
			Intent intent = new Intent(this, openedActivitiesStack.peek());
			// Returning to ShareActivity during a home or work selection passes the matching
			// request code so that screen resumes the selection.
			if (openedActivitiesStack.peek() == ShareActivity.class
					&& mapApp.isSelectHomeAddressFromAnotherWorkflow()) {
				intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);
			} else if (openedActivitiesStack.peek() == ShareActivity.class
					&& mapApp.isSelectWorkAddressFromAnotherWorkflow()) {
				intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);
			}
			startActivity(intent);
		} else if (getCallingActivity() == null) {
			finish();
			Intent intent = new Intent(this, UnifiedSearchActivity.class);
			startActivity(intent);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void backButtonHandler(View v) {
		// The on-screen back button follows the same steps as onBackPressed.
		if (!openedActivitiesStack.isEmpty()) {
			if (openedActivitiesStack.size() > 1) {
				// remove the current activity from the stack
				openedActivitiesStack.pop();
			}
			finish();
			Intent intent = new Intent(this, openedActivitiesStack.peek());
			if (openedActivitiesStack.peek() == ShareActivity.class
					&& mapApp.isSelectHomeAddressFromAnotherWorkflow()) {
				intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);
			} else if (openedActivitiesStack.peek() == ShareActivity.class
					&& mapApp.isSelectWorkAddressFromAnotherWorkflow()) {
				intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);
			}
			startActivity(intent);
		} else if (getCallingActivity() == null) {
			finish();
			Intent intent = new Intent(this, UnifiedSearchActivity.class);
			startActivity(intent);
		} else {
			super.backButtonHandler(v);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes the menu bar first, then the search modes dialog, and only then navigates
		// away.
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
				scrollY = menuBarScrollView.getScrollY();
				handleMenuAnimation(false);
			} else {
				// check if the search modes dialog is shown and hide the dialog
				// when the back button is pressed
				if (searchDialog != null
						&& searchDialog.getVisibility() == View.VISIBLE) {
					dismissSearchDialog();
				} else {
					onBackPressed();
					// Navigation has already been handled by onBackPressed, yet false is returned
					// so the event is not reported as consumed.
					consumed = false;
				}
			}
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The query text, menu scroll position and selector visibility are saved before the layout
		// is rebuilt and restored afterwards.
		if (!mustCloseAllActivities) {
			// The menu bar may not be built yet, and its scroll view is read just below.
			if (menuBarScrollView == null) {
				initializeMenuBar();
			}
			int menuBarLastPositionY = menuBarScrollView.getScrollY();
			String savedSearch = hintEditText.getText().toString();
			int posVisibility = positionSelector.getVisibility();
			super.onConfigurationChanged(newConfig);
			// set local search activity content view
			setContentView(R.layout.local_search_activity);
			setActivityTitle(getResources().getString(
					R.string.local_search_label));
			initialize(false);
			initDistanceButton();
			// set the selected place
			if (selectedPlace != null) {
				currentPosTextView.setText(selectedPlace.getDisplayedName());
				setAddressField(selectedPlace, currentPosAddress);
				currentPosTextView.setSelected(true);
			} else {
				currentPosTextView.setText(getString(R.string.current_position_label));
				currentPosAddress.setVisibility(View.GONE);
			}
			// The text is restored only when it is not empty, so the hint stays visible.
			if (!savedSearch.equals(""))
				hintEditText.setText(savedSearch);
			adjustDropDownState();
			showBackButton(true);
			if (posVisibility == View.VISIBLE) {
				positionSelector.setVisibility(View.VISIBLE);
			} else {
				positionSelector.setVisibility(View.GONE);
			}
			reinitializeTheMenuAfterConfigurationChanged(menuBarLastPositionY);
		} else {
			super.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any open dialog is closed when the screen leaves the foreground.
		if (dialogView != null && dialogView.isShown()) {
			dialogView.dismiss();
		}
	}

	@Override
	protected void initialize(boolean isDistanceButtonClicked) {

		// Always passes false to the parent, whatever value this method received.
		super.initialize(false);
		// disable the delete button
		((ImageButton) findViewById(R.id.delete_button_right))
				.setImageResource(R.drawable.icon_delete_inact);
		// get the hint edit text

		hintEditText = (EditText) findViewById(R.id.txt_query_appdata);
		hintEditText.setHint(R.string.search_bar_label);
		// hide the position selector when the edit text is clicked
		hintEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (positionSelector.getVisibility() == View.VISIBLE) {
					positionSelector.setVisibility(View.GONE);
				}
			}
		});
		// Only the key-down event of Enter starts a search, so one press runs one search.
		hintEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consume = false;
				// If the event is a key-down event on the "enter" button
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					handleSearchButton();
					consume = true;
				}
				return consume;
			}
		});

		hintEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The delete icon is shown inactive when the field is empty and active otherwise.
				ImageButton deleteButton = (ImageButton) findViewById(R.id.delete_button_right);
				if (s.length() == 0) {
					deleteButton.setImageResource(R.drawable.icon_delete_inact);
				} else {
					deleteButton.setImageResource(R.drawable.icon_delete);
				}
			}
		});
		hintEditText.requestFocus();
		// Kindle models get their own text sizes: 16 dip for KFTT, 20 dip for KFJWI or KFJWA, 29
		// dip for the rest, each converted to pixels.
		if (ForeverMapUtils.isKindleDevice()) {
			if (android.os.Build.MODEL.equals("KFTT")) {
				hintEditText.setTextSize(ForeverMapUtils.dipToPix(16, this));
			} else if (android.os.Build.MODEL.equals("KFJWI")
					|| android.os.Build.MODEL.equals("KFJWA")) {
				hintEditText.setTextSize(ForeverMapUtils.dipToPix(20, this));
			} else {
				hintEditText.setTextSize(ForeverMapUtils.dipToPix(29, this));
			}
		}
		// This model check runs apart from the Kindle check and sets 12 dip converted to pixels.
		if (android.os.Build.MODEL.equals("GT-P1000")) {
			hintEditText.setTextSize(ForeverMapUtils.dipToPix(12, this));
		}
	}

	/**
	 * Sets the selected place
	 * 
	 * @param place
	 *            the selected place to be set
	 */
	public void setSelectedPlace(Place place) {
		// Lets other code set the search center; a null place makes handleSearchButton show the
		// no-position toast.
		this.selectedPlace = place;
	}

}
