/*
 * Collects an address field by field (a state for the US, then city, street and house number),
 * queries the map engine's autocomplete as the user types, and opens a result list for the
 * assembled address. onCreate registers the screen in the shared activity stack and may forward a
 * received "dataArray" to the activity below it; initializeScreen then builds the views, restores
 * the last entries from preferences and wires the listeners. The focus listener sets currentList
 * (1 state, 2 city, 3 street, 4 house number), which decides which text watcher triggers a search
 * and which address level startAutoCompleteSearch queries. Results return through a listener, are
 * posted to the UI thread and fill one adapter shared by the city, street and house fields.
 * performSearch validates the fields, saves them and starts GeneralListActivity for a result,
 * which onActivityResult either acts on or relays to the caller.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.adapter.AutoCompleteAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.InstantAutoCompleteTextView;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.ngx.search.SKAddress;
import com.zentatec.ngx.search.SKPlace;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.search.SKSearchManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Screen for searching an address by country, state (for the US), city, street
 * and house number, with auto-complete suggestions for each field.
 */
public class AddressSearchActivity extends AddressSearchBaseActivity {

	/**
	 * Extra keys that onActivityResult reads from the country picker's result Intent.
	 */
	public static final String K_COUNTRY_CODE_RESULT = "countryCode";
	public static final String K_COUNTRY_NAME_RESULT = "countryName";


	/**
	 * Country maps loaded and sorted by the element type's natural order in initializeScreen.
	 * Static, so every instance shares it; it stays null when the DAO returns null.
	 */
	public static List<DownloadResource> listOfAllMaps;
	/** The auto complete adapter. */
	private AutoCompleteAdapter autoCompleteAdapter;
	/** The us info HashMAp that is used for United States of America country option. It is used to be filled with states and names. */
	private HashMap<String, String> usInfo;

	/** Shows whether can be done the auto complete search. */
	private boolean canMakeSearch;
	/**
	 * Before/after snapshots written by the text watchers. showAutoCompleteList compares each pair
	 * and drops the suggestions when both are non-blank and equal, meaning the last text event
	 * left the field unchanged.
	 */
	private String beforeCityText;
	private String afterCityText;
	private String beforeStreetText;
	private String afterStreetText;
	private String beforeHouseText;
	private String afterHouseText;

	/**
	 * Each row icon switches between add, delete and inactive-delete images, depending on focus
	 * and whether its field is empty.
	 */
	private ImageView streetIcon;
	private ImageView houseIcon;

	private ImageView cityIcon;

	private ImageView stateIcon;

	private InstantAutoCompleteTextView streetEditText;

	private InstantAutoCompleteTextView houseEditText;

	private InstantAutoCompleteTextView stateEditText;

	private InstantAutoCompleteTextView cityEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// During a forced exit the screen either closes at once or shows the SD card dialog, but
		// only if that dialog has not been shown yet. In either case no views are built.
		if (mustCloseAllActivities) {
			if (BaseActivity.sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		} else {
			BaseActivity.addActivity(this, AddressSearchActivity.class);

			// With no map view in the application the screen closes immediately.
			if (((ForeverMapApplication) getApplication()).getMapView() == null) {
				finish();
			} else {
				// Pushes this class only if it is not already on top, so a re-creation does not
				// stack a duplicate. An empty stack means this screen starts the workflow.
				if (openedActivitiesStack.isEmpty() || (!openedActivitiesStack.isEmpty() && openedActivitiesStack.peek() != AddressSearchActivity.class)) {
					if (openedActivitiesStack.isEmpty()) {
						startingWorkflow = AddressSearchActivity.class;
					}
					openedActivitiesStack.push(AddressSearchActivity.class);
				}

				// When the screen is opened with a "dataArray" inside another workflow, it pops
				// itself and hands the payload to the activity now on top. A ShareActivity also
				// gets the home or work request code that the application flags select.
				if (getIntent().getParcelableExtra("dataArray") != null && startingWorkflow != AddressSearchActivity.class && !openedActivitiesStack.isEmpty()) {
					openedActivitiesStack.pop();
					final Intent intent = new Intent(AddressSearchActivity.this, openedActivitiesStack.peek());
					intent.putExtra("dataArray", (Parcelable) getIntent().getParcelableExtra("dataArray"));
					if (openedActivitiesStack.peek() == ShareActivity.class) {
						if (mapApp.isSelectHomeAddressFromAnotherWorkflow()) {
							intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_HOME_PLACE);
						} else if (mapApp.isSelectWorkAddressFromAnotherWorkflow()) {
							intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_WORK_PLACE);
						}
					}
					startActivity(intent);
					finish();
				}
				initializeScreen();
			}
		}
	}

	/**
	 * Is used to initialized the screen, views and other objects.
	 */
	private void initializeScreen() {

		// The content view must be set before initViews and the findViewById calls below, or they
		// find no views.
		setContentView(R.layout.address_search_activity);
		// initializing views
		initViews();
		// setting the activity title
		setActivityTitle(getResources().getString(R.string.address_title));

		// created a adapter for autoCompleteSearch
		// used a custom adapter
		stateEditText = (InstantAutoCompleteTextView) findViewById(R.id.edittext_state);
		stateEditText.setTypeface(mapApp.getTypeFace());
		stateIcon = (ImageView) findViewById(R.id.state_icon_right);

		cityEditText = (InstantAutoCompleteTextView) findViewById(R.id.edittext_city);
		cityEditText.setTypeface(mapApp.getTypeFace());
		// One adapter serves city, street and house. The focus listener clears it, and
		// showAutoCompleteList refills it and reattaches it to the current field.
		autoCompleteAdapter = new AutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line);
		cityEditText.setAdapter(autoCompleteAdapter);
		cityIcon = (ImageView) findViewById(R.id.city_icon_right);

		streetEditText = (InstantAutoCompleteTextView) findViewById(R.id.edittext_street);
		streetEditText.setTypeface(mapApp.getTypeFace());
		streetEditText.setAdapter(autoCompleteAdapter);
		streetIcon = (ImageView) findViewById(R.id.street_icon_right);

		houseEditText = (InstantAutoCompleteTextView) findViewById(R.id.edittext_house_number);
		houseEditText.setTypeface(mapApp.getTypeFace());
		houseEditText.setAdapter(autoCompleteAdapter);
		houseIcon = (ImageView) findViewById(R.id.house_icon_right);

		final MapDAO mapDao = ((ForeverMapApplication) getApplicationContext()).getMapDAO();
		listOfAllMaps = mapDao.getAvailableMapsForACertainType("country");
		if (listOfAllMaps != null) {
			Collections.sort(listOfAllMaps);
		}
		// Drops results left by an earlier search before this screen starts a new one.
		CustomMapOperations.getInstance().clearSearchResults(true);

		// The focus listeners go in before arrangeEditTexts requests focus, so that request
		// already sets currentList.
		setFocusChangeListeners();

		String currentCountryCode;
		// An empty stored country defaults to "US". The same test is repeated at the first-run
		// check below.
		if (preferences.getStringPreference("selectedCountry").equals("")) {
			currentCountryCode = "US";
		} else {
			currentCountryCode = preferences.getStringPreference("selectedCountry");
		}
		// This override clears all four fields, so the stored city, street and number are written
		// back afterwards.
		changeCountryButton(currentCountryCode);
		// The text watchers are attached only after these restores, so restoring saved text does
		// not start autocomplete searches.
		cityEditText.setText(preferences.getStringPreference("selectedCity"));
		cityIcon.setImageResource(cityEditText.length() != 0 ? R.drawable.icon_delete : R.drawable.icon_add);
		streetEditText.setText(preferences.getStringPreference("selectedStreet"));
		streetIcon.setImageResource(streetEditText.length() != 0 ? R.drawable.icon_delete : R.drawable.icon_add);
		houseEditText.setText(preferences.getStringPreference("selectedStreetNo"));
		houseIcon.setImageResource(houseEditText.length() == 0 ? R.drawable.icon_add : R.drawable.icon_delete);

		arrangeEditTexts(currentCountryCode);

		// First run, with no stored country: the US is set up explicitly, passing "US" as both the
		// code and the name.
		if (preferences.getStringPreference("selectedCountry").equals("")) {
			handleCountryChange("US", "US");
		}
		// show the back button when started with flag -1, for adding a favorite, or without a calling activity
		if (getIntent().getIntExtra("flag", 0) == -1 || requestCode == ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION) {
			showBackButton(true);
		}
		if (getCallingActivity() == null) {
			showBackButton(true);
		}

		stateEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The state watcher only updates its icon. State suggestions come from the static
				// ArrayAdapter set in handleUSSelection, not from an engine search.
				stateIcon.setImageResource(s.length() == 0 ? R.drawable.icon_delete_inact : R.drawable.icon_delete);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		cityEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A watcher searches only when its own field is current, so text set on a field
				// that does not have focus (for example by cascading deletes) does not start a
				// query. canMakeSearch is shared and overwritten by whichever watcher fired last.
				canMakeSearch = currentList == 2;
				if (canMakeSearch) {
					startAutoCompleteSearch();
					cityIcon.setImageResource(s.length() == 0 ? R.drawable.icon_delete_inact : R.drawable.icon_delete);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Stored for the unchanged-text check in showAutoCompleteList.
				beforeCityText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				afterCityText = s.toString();
			}
		});
		// Puts the cursor after the restored city text.
		cityEditText.setSelection(cityEditText.getText().length());

		streetEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				canMakeSearch = currentList == 3;
				if (canMakeSearch) {
					startAutoCompleteSearch();
					streetIcon.setImageResource(s.length() == 0 ? R.drawable.icon_delete_inact : R.drawable.icon_delete);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				beforeStreetText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				afterStreetText = s.toString();
			}
		});

		houseEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				canMakeSearch = currentList == 4;
				if (canMakeSearch) {
					startAutoCompleteSearch();
					houseIcon.setImageResource(s.length() == 0 ? R.drawable.icon_delete_inact : R.drawable.icon_delete);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				beforeHouseText = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
				afterHouseText = s.toString();
			}
		});

		// Lets each drop-down size itself to its suggestions instead of a fixed height.
		cityEditText.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		stateEditText.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		if (stateEditText != null) {
			stateEditText.setSelection(stateEditText.getText().length());
		}
		streetEditText.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		houseEditText.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Changes the position and IME actions of the edit texts corresponding to the selected country.
	 *
	 * @param currentCountryCode the current country code
	 */
	private void arrangeEditTexts(String currentCountryCode) {
		// Reorders the rows through RelativeLayout BELOW rules. For the US the order is state,
		// house, street, city, and city is the last field, with a Search IME action. Otherwise the
		// order is city, street, house, and house number is the last field. Only the last field
		// gets a search editor listener.
		RelativeLayout.LayoutParams cityLayoutParams;
		RelativeLayout.LayoutParams streetLayoutParams;
		RelativeLayout.LayoutParams houseLayoutParams;

		// layout user selected the US country
		if (currentCountryCode.equalsIgnoreCase("US")) {
			handleUSSelection();
			stateEditText.requestFocus();
			stateEditText.setText(preferences.getStringPreference("usState"));
			stateIcon.setImageResource(stateEditText.length() != 0 ? R.drawable.icon_delete : R.drawable.icon_add);
			houseLayoutParams = (RelativeLayout.LayoutParams) houseRow.getLayoutParams();
			houseLayoutParams.addRule(RelativeLayout.BELOW, R.id.us_state_row);
			houseRow.setLayoutParams(houseLayoutParams);

			streetLayoutParams = (RelativeLayout.LayoutParams) streetRow.getLayoutParams();
			streetLayoutParams.addRule(RelativeLayout.BELOW, R.id.house_row);
			streetRow.setLayoutParams(streetLayoutParams);

			cityLayoutParams = (RelativeLayout.LayoutParams) cityRow.getLayoutParams();
			cityLayoutParams.addRule(RelativeLayout.BELOW, R.id.street_row);
			cityRow.setLayoutParams(cityLayoutParams);

			houseEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			// Clears any listener left from the other layout, so that Search is handled only by
			// the field that is now last.
			houseEditText.setOnEditorActionListener(null);
			cityEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			cityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// The keyboard action searches only while the search button is enabled, and
					// only for GO or SEARCH. Returning false leaves other actions, such as NEXT,
					// to default handling.
					if (findViewById(R.id.search_button).isEnabled()) {
						if ((actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
							performSearch();
							handled = true;
						}
					}
					return handled;
				}
			});
		} else {
			// layout user selected a country different from US
			cityLayoutParams = (RelativeLayout.LayoutParams) cityRow.getLayoutParams();
			cityLayoutParams.addRule(RelativeLayout.BELOW, R.id.us_state_row);
			cityRow.setLayoutParams(cityLayoutParams);

			streetLayoutParams = (RelativeLayout.LayoutParams) streetRow.getLayoutParams();
			streetLayoutParams.addRule(RelativeLayout.BELOW, R.id.city_row);
			streetRow.setLayoutParams(streetLayoutParams);

			houseLayoutParams = (RelativeLayout.LayoutParams) houseRow.getLayoutParams();
			houseLayoutParams.addRule(RelativeLayout.BELOW, R.id.street_row);
			houseRow.setLayoutParams(houseLayoutParams);

			// Focusing the city field runs the focus listener, which makes city the current list.
			cityEditText.requestFocus();
			cityEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			cityEditText.setOnEditorActionListener(null);

			houseEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			houseEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					if (findViewById(R.id.search_button).isEnabled()) {
						if ((actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
							performSearch();
							handled = true;
						}
					}
					return handled;
				}
			});

		}
	}

	private void setFocusChangeListeners() {
		// One listener is shared by all four fields. It maps the view id to currentList, marks the
		// row selected while it has focus, and rotates the icon of an empty field to
		// inactive-delete on gain or back to add on loss.
		View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Clears the shared adapter so that the previous field's suggestions do not appear
				// under the new one.
				autoCompleteAdapter.clear();
				boolean isEditTextEmpty = ((InstantAutoCompleteTextView) v).length() == 0;
				int animIconRotation = hasFocus ? R.anim.add_remove_icon_rotation : R.anim.add_remove_icon_rotation_back;
				int imageResourceId = hasFocus ? R.drawable.icon_delete_inact : R.drawable.icon_add;
				Animation anim = AnimationUtils.loadAnimation(AddressSearchActivity.this, animIconRotation);
				switch (v.getId()) {
					case R.id.edittext_state:
						currentList = 1;
						stateRow.setSelected(hasFocus);
						if (isEditTextEmpty) {
							stateIcon.startAnimation(anim);
							stateIcon.setImageResource(imageResourceId);
						}
						break;
					case R.id.edittext_city:
						currentList = 2;
						cityRow.setSelected(hasFocus);
						if (isEditTextEmpty) {
							cityIcon.startAnimation(anim);
							cityIcon.setImageResource(imageResourceId);
						}
						break;
					case R.id.edittext_street:
						currentList = 3;
						streetRow.setSelected(hasFocus);
						if (isEditTextEmpty) {
							streetIcon.startAnimation(anim);
							streetIcon.setImageResource(imageResourceId);
						}
						break;
					case R.id.edittext_house_number:
						currentList = 4;
						houseRow.setSelected(hasFocus);
						if (isEditTextEmpty) {
							houseIcon.startAnimation(anim);
							houseIcon.setImageResource(imageResourceId);
						}
						break;
					default:
						break;
				}
				// Runs for every focus change. With currentList 1 (state), startAutoCompleteSearch
				// has no matching case and sends nothing.
				startAutoCompleteSearch();

				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (hasFocus) {
					// The keyboard is forced open only on focus gain. Losing focus does not hide
					// it here.
					inputManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
				}
			}
		};
		cityEditText.setOnFocusChangeListener(onFocusChangeListener);
		streetEditText.setOnFocusChangeListener(onFocusChangeListener);
		houseEditText.setOnFocusChangeListener(onFocusChangeListener);
		stateEditText.setOnFocusChangeListener(onFocusChangeListener);


	}


	@Override
	public void handleItemsClick(View v) {
		super.handleItemsClick(v);
		boolean updateFocus = false;
		// Deleting a field also clears every field after it, through deliberate case fall-through.
		// Example: delete_button_city clears and focuses city, then falls through to clear street
		// and house. Because updateFocus is already true, the later cases do not steal focus.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.add_remove_icon_rotation_back);
		// deleting a field also clears all the fields after it
		switch (v.getId()) {
			case R.id.edittext_state:
				stateEditText.showDropDown();
				break;
			case R.id.delete_button_state:
				stateEditText.setText("");
				if (!updateFocus) {
					stateEditText.requestFocus();
					updateFocus = true;
				}
				// Before the next field is cleared, its icon is rotated back to add, but only if
				// it held text.
				if (cityEditText.length() != 0) {
					cityIcon.startAnimation(anim);
					cityIcon.setImageResource(R.drawable.icon_add);
				}
			case R.id.delete_button_city:
				cityEditText.setText(null);
				if (!updateFocus) {
					cityEditText.requestFocus();
					updateFocus = true;
				}
				if (streetEditText.length() != 0) {
					streetIcon.startAnimation(anim);
					streetIcon.setImageResource(R.drawable.icon_add);
				}
			case R.id.delete_button_street:
				streetEditText.setText(null);
				if (!updateFocus) {
					streetEditText.requestFocus();
					updateFocus = true;
				}
				if (houseEditText.length() != 0) {
					houseIcon.startAnimation(anim);
					houseIcon.setImageResource(R.drawable.icon_add);
				}
			case R.id.delete_button_house_number:
				houseEditText.setText(null);
				if (!updateFocus) {
					houseEditText.requestFocus();
				}
				// This break ends the delete cascade. The house icon itself is not animated.
				break;
			case R.id.search_button:
				performSearch();
				break;
			default:
				break;
		}
	}

	/**
	 * Gets the page's inserted fields and perform the search.
	 */
	private void performSearch() {
		String city = getCity();
		String street = getStreet();
		String houseNumber = getNumber();
		String countryIsoCode = getCountry();
		String state = null;
		// The state is read only while its row is visible, that is, for the US.
		if (stateRow.getVisibility() == View.VISIBLE) {
			state = getState();
		}
		if (city != null) {
			if (stateRow.getVisibility() == View.VISIBLE && state == null) {
				Toast.makeText(this, R.string.no_state_label, Toast.LENGTH_SHORT).show();
			} else {
				// check if the state is not empty and is selected from the auto-complete list
				if ((stateRow.getVisibility() == View.VISIBLE && isStateValid()) || (stateRow.getVisibility() == View.GONE)) {
					// Street and number stay null when empty and are saved and sent as null. A
					// whitespace-only field such as "  " is not null, so it is trimmed to an empty
					// string.
					city = city.trim();
					if (street != null) {
						street = street.trim();
					}
					if (houseNumber != null) {
						houseNumber = houseNumber.trim();
					}
					// Persists the state only when it is non-null, so a non-US search keeps the
					// last US state.
					if (stateEditText.getVisibility() == View.VISIBLE) {
						if (state != null) {
							preferences.setPreference("usState", state);
						}
					}

					// Saved so that initializeScreen restores these values the next time the
					// screen opens.
					preferences.setPreference("selectedCountry", countryIsoCode);
					preferences.setPreference("selectedCity", city);
					preferences.setPreference("selectedStreet", street);
					preferences.setPreference("selectedStreetNo", houseNumber);
					preferences.savePreferences();
					final SKAddress address = new SKAddress();
					address.setCountryCode(countryIsoCode);
					// The country is identified only by its ISO code. The name is sent empty.
					address.setCountryName("");
					address.setCity(city);
					address.setStreet(street);
					address.setNumber(houseNumber);
					final Intent intent = new Intent(this, GeneralListActivity.class);
					intent.putExtra("dataArray", address);
					intent.putExtra("activityTitleKey", getResources().getString(R.string.search_result_label));
					mapApp.setResultsSource(ForeverMapApplication.SOURCE_ADDRESS_SEARCH);
					// The request code sent with the Intent also decides which onActivityResult
					// branch handles the result.
					if (requestCode == ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION) {
						intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
						startActivityForResult(intent, ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION);
					} else {
						intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS);
						startActivityForResult(intent, ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS);
					}
				} else {
					Toast.makeText(this, getString(R.string.invalid_state_error_message), Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			// With no city and an empty visible state, the message asks for both.
			if (stateRow.getVisibility() == View.VISIBLE && getState() == null) {
				Toast.makeText(this, R.string.no_city_state_label, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.no_city_label, Toast.LENGTH_SHORT).show();
			}
		}

		closeAllActivitiesExceptMap(this);
	}

	/**
	 * Gets the content from the street edit text.
	 *
	 * @return the street
	 */
	private String getStreet() {
		// Maps an empty field to null. Whitespace is kept, so "  " returns "  ".
		return streetEditText.getText().toString().equals("") ? null : streetEditText.getText().toString();
	}

	/**
	 * Gets the inserted city in the city edit text.
	 *
	 * @return the city
	 */
	private String getCity() {
		return cityEditText.getText().toString().equals("") ? null : cityEditText.getText().toString();
	}

	/**
	 * Gets the house and number content from the house edit text.
	 *
	 * @return the house content
	 */
	private String getNumber() {
		return houseEditText.getText().toString().equals("") ? null : houseEditText.getText().toString();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

			case ActivitiesRequestCodes.REQUEST_CODE_COUNTRY_SELECT:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						if (!country.equalsIgnoreCase(data.getStringExtra(AddressSearchActivity.K_COUNTRY_CODE_RESULT))) {
							handleCountryChange(data.getStringExtra(AddressSearchActivity.K_COUNTRY_CODE_RESULT), data.getStringExtra(AddressSearchActivity.K_COUNTRY_NAME_RESULT));
							preferences.setPreference("usState", "");
							preferences.setPreference("selectedCity", "");
							preferences.setPreference("selectedStreet", "");
							preferences.setPreference("selectedStreetNo", "");
							preferences.savePreferences();
							// Read back from preferences after handleCountryChange, so the layout
							// follows the stored country value.
							String currentCountryCode = preferences.getStringPreference("selectedCountry").equals("") ? "US" : preferences.getStringPreference("selectedCountry");
							arrangeEditTexts(currentCountryCode);
						}
					}
				}
				break;
			case ActivitiesRequestCodes.REQUEST_CODE_DISPLAY_RESULTS:
				if (resultCode == RESULT_OK) {
					finish();
				}
				break;
			case ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						// This screen's stack entry is popped before it finishes, so the next
						// screen peeks the activity below it.
						openedActivitiesStack.pop();
						Place place = data.getParcelableExtra("dataArray");
						Intent intent = new Intent();
						intent.putExtra("dataArray", place);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
				break;
			default:
				finish();
		}
		findViewById(R.id.search_button).setEnabled(true);
	}

	@Override
	public void handleUSSelection() {
		super.handleUSSelection();
		stateRow.setSelected(true);
		String nameArray[] = null;
		if (mapDao != null) {
			usInfo = mapDao.getUnitedStatesNamesAndCodes();
			if (usInfo != null) {
				nameArray = new String[usInfo.size()];
				Iterator<?> iterator = usInfo.entrySet().iterator();

				int i = 0;
				while (iterator.hasNext()) {
					// The iterator is wildcard-typed, so each entry is cast back to String pairs.
					// Only the keys, the state names, are listed.
					Map.Entry<String, String> pairs = (Map.Entry<String, String>) iterator.next();
					nameArray[i] = pairs.getKey();
					i++;
				}
			}
		}
		List<String> strings = new ArrayList<>();
		if (nameArray != null) {
			Collections.addAll(strings, nameArray);
		}
		Collections.sort(strings);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, strings);
		stateEditText.setAdapter(adapter);
		String lastStateInserted = preferences.getStringPreference("usState");
		// Restores the last state and focuses its field, which sets currentList to 1 through the
		// focus listener.
		if (lastStateInserted != null) {
			stateEditText.setText(lastStateInserted);
		}
		stateEditText.requestFocus();
	}

	@Override
	public void changeCountryButton(String countryCode) {
		// Clears every field after the base class switches country, so no entries from the old
		// country remain.
		super.changeCountryButton(countryCode);
		stateEditText.setText(null);
		cityEditText.setText(null);
		streetEditText.setText(null);
		houseEditText.setText(null);
	}

	/**
	 * Checks if the state is valid.
	 *
	 * @return true, if  state is valid
	 */
	private boolean isStateValid() {
		String selectedState = stateEditText.getText().toString();
		String states[] = mapDao.getUnitedStatesNames();
		boolean isValid = false;
		for (String state : states) {
			if ((selectedState.equalsIgnoreCase(state))) {
				isValid = true;
				break;
			}
		}
		return isValid;
	}

	/**
	 * Gets the state from the state edit text.
	 *
	 * @return the state
	 */
	private String getState() {
		// Same empty-to-null rule as the other getters.
		return stateEditText.getText().toString().equals("") ? null : stateEditText.getText().toString();
	}

	@Override
	public void onBackPressed() {
		handleBackAction(null);
	}

	@Override
	public void backButtonHandler(View view) {
		handleBackAction(view);
	}

	/**
	 * Used to handle the back action of the back button, depending on the calling activity.
	 *
	 * @param view the view
	 */
	private void handleBackAction(View view) {
		if (getCallingActivity() == null) {
			finish();
			startActivity(new Intent(AddressSearchActivity.this, UnifiedSearchActivity.class));
		} else {
			super.backButtonHandler(view);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (menuBar != null && menuBar.getVisibility() == View.VISIBLE) {
				scrollY = menuBarScrollView.getScrollY();
				handleMenuAnimation(false);
			} else if (searchDialog != null && searchDialog.getVisibility() == View.VISIBLE) {
				dismissSearchDialog();
			} else {
				handleBackAction(null);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onResume() {
		InputMethodManager imm;

		// On API 14 and later, on displays larger than 3.5 inches in portrait, the soft keyboard
		// is toggled on, before super.onResume.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (ForeverMapUtils.getDisplaySizeInches(this) > 3.5) {
				imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (ForeverMapUtils.getBasicScreenOrientation() == Configuration.ORIENTATION_PORTRAIT) {
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		}
		super.onResume();
		// The application and preferences are reloaded, and the forced-exit flag is re-read, on
		// every resume, so an exit requested while paused is honoured here.
		mapApp = (ForeverMapApplication) getApplicationContext();
		preferences = mapApp.getApplicationPreferences();
		mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");
		if (mustCloseAllActivities) {
			if (BaseActivity.sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		} else {
			currentActivity = this;
		}
		// Runs on every resume, including one during a forced exit.
		startDownloadStatusesActivityWhenFromNotification();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the screen and resets the hardware-menu flag only when "address" set it.
		BaseActivity.removeActivity(AddressSearchActivity.class);
		if (hardCodeMenuPressedContext != null && hardCodeMenuPressedContext.equalsIgnoreCase("address")) {
			hardCodeMenuPressed = false;
		}
		super.onDestroy();
	}

	@Override
	public void handleCountryChange(String countryCode, String countryName) {
		// For the US, the state list is set up. Otherwise the state row is hidden, city becomes
		// the current list and gains focus, and a fresh city-level search is started with the
		// adapter cleared first.
		super.handleCountryChange(countryCode, countryName);

		if (country.equals("US")) {
			handleUSSelection();
		} else {
			stateRow.setVisibility(View.GONE);
			currentList = 2;
			cityEditText.setFocusable(true);
			cityEditText.setFocusableInTouchMode(true);
			cityEditText.requestFocus();
			autoCompleteAdapter.clear();
			startAutoCompleteSearch();
		}
	}


	/**
	 * Shows the auto complete list depending on current selection.
	 *
	 * @param places the places retrieved by the SKMaps auto complete search.
	 */
	private void showAutoCompleteList(final List<SKPlace> places) {
		final ArrayList<String> uniquePlaces = new ArrayList<>();
		for (SKPlace p : places) {
			if (!uniquePlaces.contains(p.getName())) {
				uniquePlaces.add(p.getName());
			}
		}
		autoCompleteAdapter.clear();
		if (uniquePlaces.size() > 0) {
			for (String place : uniquePlaces) {
				autoCompleteAdapter.add(place);
			}
		}

		// Case 1 (state) is absent, so the state field's static list is never filtered here.
		switch (currentList) {
			case 2:
				if (uniquePlaces.size() == 1) {
					String cityString = getCity();
					if (cityString != null && !"".equals(cityString)) {
						if (uniquePlaces.get(0).trim().equals(cityString.trim())) {
							autoCompleteAdapter.clear();
						}
					}
					break;
				}
				if (beforeCityText != null && !"".equals(beforeCityText.trim())) {
					if (afterCityText != null && !"".equals(afterCityText.trim())) {
						if (beforeCityText.equals(afterCityText)) {
							autoCompleteAdapter.clear();
						}
					}
				}
				break;
			case 3:
				if (uniquePlaces.size() == 1) {
					String streetString = getStreet();
					if (streetString != null && !"".equals(streetString)) {
						if (uniquePlaces.get(0).trim().equals(streetString.trim())) {
							autoCompleteAdapter.clear();
						}
					}
					break;
				}
				if (beforeStreetText != null && !"".equals(beforeStreetText.trim())) {
					if (afterStreetText != null && !"".equals(afterStreetText.trim())) {
						if (beforeStreetText.equals(afterStreetText)) {
							autoCompleteAdapter.clear();
						}
					}
				}
				break;

			case 4:
				if (uniquePlaces.size() == 1) {
					String houseString = getNumber();
					if (houseString != null && !"".equals(houseString)) {
						if (uniquePlaces.get(0).trim().equals(houseString.trim())) {
							autoCompleteAdapter.clear();
						}
					}
					break;
				}
				if (beforeHouseText != null && !"".equals(beforeHouseText.trim())) {
					if (afterHouseText != null && !"".equals(afterHouseText.trim())) {
						if (beforeHouseText.equals(afterHouseText)) {
							autoCompleteAdapter.clear();
						}
					}
				}
				break;
			default:
				break;
		}
		// Notifies the adapter after every change so that the open drop-down redraws.
		autoCompleteAdapter.notifyDataSetChanged();

		// Reattaching the adapter and requesting focus keeps the suggestions showing under the
		// field that is current when the results arrive.
		switch (currentList) {
			case 2:
				cityEditText.setAdapter(autoCompleteAdapter);
				cityRow.setSelected(true);
				cityEditText.requestFocus();
				break;
			case 3:
				streetRow.setSelected(true);
				streetEditText.requestFocus();
				streetEditText.setAdapter(autoCompleteAdapter);
				break;
			case 4:
				houseRow.setSelected(true);
				houseEditText.requestFocus();
				houseEditText.setAdapter(autoCompleteAdapter);
				break;
			default:
				break;
		}
	}


	/**
	 * Starts the auto complete search.
	 */
	private void startAutoCompleteSearch() {

		String countryCode;
		if (country.equals("US")) {
			// usInfo is loaded lazily here in case handleUSSelection has not filled it yet.
			if (usInfo == null) {
				usInfo = mapDao.getUnitedStatesNamesAndCodes();
			}

			// for the US the search is done in the selected state
			countryCode = usInfo.get(stateEditText.getText().toString());
		} else {
			countryCode = country;
		}
		if (countryCode != null) {
			SKSearchManager skSearchManager = new SKSearchManager(new SKSearchListener() {
				@Override
				public void onReceivedSearchResults(final List<SKPlace> places) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showAutoCompleteList(places);
						}
					});
				}
			});

			// Each level adds one field to the query and passes the level number equal to
			// currentList. Example: with currentList 3, city "X" and street "Ma", the address is
			// ("", "", "X", "Ma", "") at level 3.
			switch (currentList) {
				case 2:
					SKAddress currentAddress = new SKAddress("", "", cityEditText.getText().toString(), "", "");
					currentAddress.setCountryCode(countryCode);
					skSearchManager.startAutocompleteSearch(currentAddress, 2, 10);
					break;
				case 3:
					currentAddress = new SKAddress("", "", cityEditText.getText().toString(), streetEditText.getText().toString(), "");
					currentAddress.setCountryCode(countryCode);
					skSearchManager.startAutocompleteSearch(currentAddress, 3, 10);
					break;
				case 4:
					currentAddress = new SKAddress("", "", cityEditText.getText().toString(), streetEditText.getText().toString(), houseEditText.getText().toString());
					currentAddress.setCountryCode(countryCode);
					skSearchManager.startAutocompleteSearch(currentAddress, 4, 10);
					break;
				default:
					break;
			}
		}

	}
}
