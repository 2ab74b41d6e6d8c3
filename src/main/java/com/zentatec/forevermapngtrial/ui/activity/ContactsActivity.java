package com.zentatec.forevermapngtrial.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.map.CustomMapOperations;
import com.zentatec.forevermapngtrial.model.Contact;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.custom.adapter.ContactsListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.adapter.GenericListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.GeocoderListener;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.SkbGeocoder;
import com.zentatec.ngx.search.SKPlace;
import com.zentatec.ngx.search.SKSearchListener;
import com.zentatec.ngx.search.SKSearchManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class display all contacts that the android device has
 *
 */
public class ContactsActivity extends BaseActivity implements GeocoderListener, SKSearchListener {

	public static boolean wasStartedFromMenu;

	public static boolean wasNavigationClicked;

	/**
	 * Application preferences (for forcedExit preference)
	 */
	private ApplicationPreferences appPrefs;

	/**
	 * Instance used for geocoding
	 */
	private SkbGeocoder googleGeocoder;

	/**
	 * Toast shown when no results are found
	 */
	private Toast noAddressFoundToast;

	/**
	 * ListView that will display the contacts
	 */
	private ListView contactsListView;

	/**
	 * Adapter used to display a list of contacts in ListView.
	 * It displays the contact's name on the first line and the address on the second line.
	 */
	private GenericListAdapter contactsItemAdapter;

	/**
	 * Generic application class
	 */
	private ForeverMapApplication mapApp;

	/**
	 * TextView used when there is no contact on the device
	 */
	private TextView emptyContactsText;

	private final static String TAG = "ContactsActivity";

	public final static String SEARCH_COUNTRYCODE_FOR_CONTACTS = "searchCountryCodeForContacts";

	private boolean isNavigationClicked;

	/**
	 * Loading progress dialog
	 */
	private Dialog loadingDialog;

	/**
	 * Current address of the clicked contact
	 */
	private String currentContactAddress;

	/**
	 * Request code received through intent
	 */
	private int requestCode;

	/**
	 * Variable used to prevent multiple calls when a contact is clicked
	 */
	private boolean contactClicked;

	/**
	 * Variables used to know the type of geocoder that was started (google or name browser geocoder)
	 */
	private boolean startedGoogleGeocoder;
	private boolean startedNameBrowserGeocoder;

	private boolean mustStartNamebrowserGeocoderForCurrentCountryCode;

	/**
	 * Called when the activity is first created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contactClicked = false;
		setContentView(R.layout.contacts_activity);
		if (mustCloseAllActivities) {
			if (sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		} else {
			currentActivity = this;
			// add the activity to the activity stack
			addActivity(this, ContactsActivity.class);
			// The class is pushed only if it is not already on top, so recreating the activity
			// adds no duplicate entry.
			if (openedActivitiesStack.isEmpty() || !openedActivitiesStack.isEmpty() && openedActivitiesStack.peek() != ContactsActivity.class) {
				if (openedActivitiesStack.isEmpty()) {
					// the workflow started from current activity
					startingWorkflow = ContactsActivity.class;
				}
				openedActivitiesStack.push(ContactsActivity.class);
			}

			// Without a map view there is nothing to show results on, so the activity closes.
			if (((ForeverMapApplication) getApplicationContext()).getMapView() == null) {
				finish();
			} else {

				setActivityTitle(getResources().getString(R.string.contacts_activity_title));
				requestCode = getIntent().getIntExtra("requestCode", 0);
				mapApp = (ForeverMapApplication) getApplicationContext();
				appPrefs = mapApp.getApplicationPreferences();

				setContactsLayout();

				googleGeocoder = new SkbGeocoder(this, this);

				// the back button is not shown for request code 3
				if (requestCode != 3) {
					showBackButton(true);
				}
				noAddressFoundToast = new Toast(this);

				// if we are from external contacts intent, we have to do the search for current contact address
				if (mapApp.getPlace() != null && mapApp.getPlace().isFromExternalContactsIntent()) {
					// A found index reads the address from the sorted contacts list. Otherwise the
					// intent's place name is used as the address.
					int contactId = getContactFromAndroidPosition();
					String contactAddress;
					// if the contact searched from intent is in our contacts list
					if (contactId != -1) {
						// the address searched will be retrieved from our contacts
						contactAddress = ((Contact) contactsItemAdapter.getSourceList().get(contactId)).getAddress();
					} else {
						// the address searched will be retrieved from external contact intent
						contactAddress = mapApp.getPlace().getName();
					}
					startSearchForOnelineAddress(contactAddress);
					// The flag is cleared so that the search is not started again for the same
					// intent.
					mapApp.getPlace().setFromExternalContactsIntent(false);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		contactClicked = false;
		// forcedExit is read again on each resume, so a forced exit set elsewhere also closes this
		// screen.
		mustCloseAllActivities = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences().getBooleanPreference("forcedExit");
		if (mustCloseAllActivities) {
			if (sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		}
		startDownloadStatusesActivityWhenFromNotification();
	}

	/**
	 * Sets the contacts layout
	 */
	private void setContactsLayout() {
		List<Contact> contactsList = getContacts();
		Collections.sort(contactsList);
		contactsListView = (ListView) findViewById(R.id.list_view_contacts);

		contactsItemAdapter = new ContactsListAdapter(this, 7, contactsList);
		contactsListView.setAdapter(contactsItemAdapter);
		// The list is scrolled to the contact that came from the external intent.
		if (mapApp.getPlace() != null && mapApp.getPlace().isFromExternalContactsIntent()) {
			contactsListView.setSelection(getContactFromAndroidPosition());
		}
		contactsListView.setVerticalFadingEdgeEnabled(true);
		contactsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The first scroll clears the external-intent flag and redraws the list with the
				// flag cleared.
				if (mapApp.getPlace() != null && mapApp.getPlace().isFromExternalContactsIntent()) {
					mapApp.getPlace().setFromExternalContactsIntent(false);
					contactsItemAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		final ImageButton deleteIcon = (ImageButton) findViewById(R.id.delete_button_right);
		final EditText contactsSearchEditText = (EditText) findViewById(R.id.txt_query_appdata);

		contactsSearchEditText.setHint(new StringBuilder(getString(R.string.search_label)).append(" ").append(getString(R.string.in_label)).append(" ").append(getString(R.string.contacts_activity_title)));

		// The adapter itself filters the list as the search text changes.
		contactsSearchEditText.addTextChangedListener(contactsItemAdapter);

		contactsSearchEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					hideKeyboard();
					contactsListView.requestFocus();
					handled = true;
				}
				return handled;
			}
		});

		contactsSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				boolean isFieldEmpty = ((EditText) v).length() == 0;
				int drawableRes;
				int animResource;
				if (hasFocus) {
					animResource = R.anim.add_remove_icon_rotation;
				} else {
					animResource = R.anim.add_remove_icon_rotation_back;
				}
				if (hasFocus) {
					drawableRes = R.drawable.icon_delete_inact;
				} else {
					drawableRes = R.drawable.icon_add;
				}
				Animation anim = AnimationUtils.loadAnimation(ContactsActivity.this, animResource);
				// The delete/add icon changes only while the field is empty, so typed text keeps
				// the current icon.
				if (isFieldEmpty) {
					deleteIcon.startAnimation(anim);
					deleteIcon.setImageResource(drawableRes);
				}
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (hasFocus) {
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				} else {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		emptyContactsText = (TextView) findViewById(R.id.empty_contacts);
		emptyContactsText.setText(getResources().getString(R.string.empty_layout_contacts));
		if (contactsListView.getAdapter().getCount() == 0) {
			emptyContactsText.setVisibility(View.VISIBLE);
		} else {
			emptyContactsText.setVisibility(View.GONE);
		}
	}

	/**
	 * Called when the activity is being destroyed or we stop it manually
	 */
	@Override
	protected void onDestroy() {
		removeActivity(ContactsActivity.class);
		super.onDestroy();
	}

	/**
	 * Gets the phone contacts
	 */
	private List<Contact> getContacts() {
		Logging.writeLog(TAG, "Gets the phone contacts", Logging.LOG_DEBUG);
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = null;
		// Only postal-address rows are read, so a contact appears once per address it has, not
		// once per contact.
		String selection = ContactsContract.Data.MIMETYPE + " = ?";
		String[] selectionArgs = { ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE };
		String sortOrder = ContactsContract.CommonDataKinds.StructuredPostal.TYPE;
		Cursor phoneCursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		List<Contact> contacts = new ArrayList<Contact>();
		// A null or empty cursor yields an empty list, which shows the empty-contacts text.
		if (phoneCursor != null && phoneCursor.getCount() > 0) {
			while (phoneCursor.moveToNext()) {
				int nameId = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME);
				String name = phoneCursor.getString(nameId);
				int addressId = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
				String street = phoneCursor.getString(addressId);
				int cityId = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
				String city = phoneCursor.getString(cityId);
				int regionId = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
				String region = phoneCursor.getString(regionId);
				int countryId = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
				String country = phoneCursor.getString(countryId);
				// Each non-empty part is followed by a comma, and the trailing comma is removed
				// below. Example: street "Main St", city "Berlin", no region, country "Germany"
				// gives "Main St,Berlin,Germany".
				StringBuilder address = new StringBuilder();
				if (street != null && !street.equals("")) {
					address.append(street);
					address.append(",");
				}
				if (city != null && !city.equals("")) {
					address.append(city);
					address.append(",");
				}
				if (region != null && !region.equals("")) {
					address.append(region);
					address.append(",");
				}
				if (country != null && !country.equals("")) {
					address.append(country);
					address.append(",");
				}
				// only the entries with address and name will be displayed in
				// the list
				if (address.length() > 0 && name != null && name.length() > 0) {
					Contact contact = new Contact();
					contact.setName(name);
					// removes the last "," from the address
					if (address.toString().endsWith(",")) {
						contact.setAddress(address.toString().substring(0, address.length() - 1));
					} else {
						contact.setAddress(address.toString());
					}
					// A name is kept at most three times. A fourth or later postal address for the
					// same name is dropped.
					int sameContacts = 0;
					for (Contact contact2 : contacts) {
						if (contact2.getName().equals(contact.getName())) {
							sameContacts++;
						}
					}
					if (sameContacts < 3) {
						contacts.add(contact);
					}
				}
			}
		}
		if (phoneCursor != null) {
			phoneCursor.close();
		}
		return contacts;
	}

	/**
	 * Starts search for current contact address
	 * 
	 * @param contactAddress
	 *            The contact address that must be identified
	 */
	private void startSearchForOnelineAddress(String contactAddress) {

		currentContactAddress = contactAddress;

		if (hasAppAccesToInternet()) {
			Logging.writeLog(TAG, "Starts GOOGLE search", Logging.LOG_DEBUG);
			showLoadingIndicator();
			googleGeocoder.getOnelineGeocodedPlace(currentContactAddress);
			startedGoogleGeocoder = true;
		} else {

			// if no internet connection => start name browser geocoder
			Logging.writeLog(TAG, "Starts NAMEBROWSER search", Logging.LOG_DEBUG);
			startsNamebrowserGeocoder();
		}
	}

	/**
	 * Call google geocoder for current clicked contact
	 * 
	 * @param contactAddress
	 *            The clicked contact address
	 * @param isNavigationClicked
	 *            True if the clicked element is navigation icon
	 */
	public void onContactClick(final String contactAddress, final boolean isNavigationClicked) {
		// contactClicked blocks repeated taps while a lookup is pending. A navigation-icon click
		// always gets through and replaces the pending target. The guard is cleared in onResume,
		// onActivityResult, showNoResultsToast and showNoMapAvailablePopUp.
		if (!contactClicked || isNavigationClicked) {
			contactClicked = true;
			this.isNavigationClicked = isNavigationClicked;
			startSearchForOnelineAddress(contactAddress);
		}
	}

	/**
	 * Called when it receives google geocoder result
	 */
	@Override
	public void onGeoCoderResult(final Place... data) {
		// The geocoder callbacks are moved to the UI thread because they change flags, dialogs and
		// toasts.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Results that arrive after a back press or the 30-second timeout find this flag
				// cleared and are ignored.
				if (startedGoogleGeocoder) {
					startedGoogleGeocoder = false;
					DisableLoadingIndicator();
					// An empty or null result only shows the toast. No name browser search is
					// started from here.
					if (data != null && data.length > 0 && data[0] != null) {

						Logging.writeLog(TAG, "Results were found at GOOGLE SEARCH", Logging.LOG_DEBUG);
						// Only the first place gets Mercator coordinates here, because the
						// requestCode 6 path returns only that place.
						// startContactSearchResultsActivity adds them to every place.
						data[0].addMercatorCoordinates((ForeverMapApplication) getApplicationContext());

						ArrayList<Place> placesList = new ArrayList<Place>();
						for (Place place : data) {
							placesList.add(place);
						}
						selectActionAfterGeocoding(placesList);
					} else {
						Logging.writeLog(TAG, "Results not found at GOOGLE SEARCH, start the NAMEBROWSER SEARCH", Logging.LOG_DEBUG);
						showNoResultsToast();
					}
				}
			}
		});

	}

	/**
	 * Called when no results are found by google geocoder
	 */
	@Override
	public void onNoResultFound() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (startedGoogleGeocoder) {
					Logging.writeLog(TAG, "Results not found at GOOGLE SEARCH, start the NAMEBROWSER SEARCH", Logging.LOG_DEBUG);
					startedGoogleGeocoder = false;
					DisableLoadingIndicator();
					showNoResultsToast();
				}
			}
		});

	}

	/**
	 * Called when an error occured at google geocoder
	 */
	@Override
	public void onErrorOccured() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (startedGoogleGeocoder) {
					Logging.writeLog(TAG, "Results not found at GOOGLE SEARCH, start the NAMEBROWSER SEARCH", Logging.LOG_DEBUG);
					startedGoogleGeocoder = false;
					DisableLoadingIndicator();
					showNoResultsToast();
				}
			}
		});

	}

	/**
	 * Called when the back button is pressed
	 */
	@Override
	public void onBackPressed() {
		// With no search running, back leaves the activity. While a search runs, the first back
		// press only abandons the search, and a second press leaves.
		if (!startedGoogleGeocoder && !startedNameBrowserGeocoder) {
			if (mapApp.getPlace() != null) {
				mapApp.getPlace().setFromExternalContactsIntent(false);
			}
			setResult(RESULT_CANCELED);
			finish();
		} else {
			if (startedGoogleGeocoder) {
				Logging.writeLog(TAG, "Back button pressed: The GOOGLE SEARCH was cancelled", Logging.LOG_DEBUG);
				// cancel the google search (if we started it)
				googleGeocoder.cancelGeocoderTask();
				startedGoogleGeocoder = false;
			} else if (startedNameBrowserGeocoder) {
				Logging.writeLog(TAG, "Request timeout: The NAMEBROWSER SEARCH was cancelled", Logging.LOG_DEBUG);
				// ignore the results of the name browser search (if we started it)
				startedNameBrowserGeocoder = false;
			}
		}
	}

	/**
	 * Calls onBackPressed() when the back button of the activity is clicked
	 */
	@Override
	public void backButtonHandler(View view) {
		// The stack is popped only when back will really finish the activity, not when it only
		// cancels a search.
		if (!startedGoogleGeocoder && !startedNameBrowserGeocoder && !openedActivitiesStack.isEmpty()) {
			openedActivitiesStack.pop();
		}
		onBackPressed();
	}

	/**
	 * Starts name browser geocoder for current contact address
	 */
	private void startsNamebrowserGeocoder() {
		// This runs in two passes. If the flag is false, it reads the saved "selectedCountry".
		// When that is non-null, the flag is set and the search runs in that country. If that
		// search finds nothing, onReceivedSearchResults calls here again with the flag true. The
		// flag is then cleared, countryCode stays null, and the user is sent to the country
		// picker. A null saved country goes straight to the picker.
		String countryCode = null;
		if (mustStartNamebrowserGeocoderForCurrentCountryCode) {
			// this flag becomes false when starting the name browser search
			// one time for current country code
			mustStartNamebrowserGeocoderForCurrentCountryCode = false;
		} else {
			// we must start the name browser search at least one time using the
			// current country code (if available)
			countryCode = appPrefs.getStringPreference("selectedCountry");
			if (countryCode != null) {
				// this flag prevents choosing a country code from list when
				// results are not found at the first name browser search
				mustStartNamebrowserGeocoderForCurrentCountryCode = true;
			}
		}
		MapDAO mapDAO = mapApp.getMapDAO();
		List<DownloadResource> installedMaps = mapDAO.getAllInstalledMaps();
		boolean mapsAreInstalled = false;
		if (installedMaps != null && installedMaps.size() > 0) {
			mapsAreInstalled = true;
		}
		// if no map is installed on the phone the user is asked to add one
		if (mapsAreInstalled) {
			boolean mustChoseACountryCode = false;
			// The flag is true only on the first pass with a saved country code. Every other path
			// ends in the country picker (request code 5).
			if (mustStartNamebrowserGeocoderForCurrentCountryCode) {

				boolean countryIsInstalled = false;
				for (DownloadResource resource : installedMaps) {
					if (resource.getCode().equals(countryCode)) {
						countryIsInstalled = true;
						break;
					}
				}
				if (countryIsInstalled) {
					showLoadingIndicator();
					startedNameBrowserGeocoder = true;
					SKSearchManager skSearchManager = new SKSearchManager(this);
					// A return value of 0 counts as a started request. On any other value, the
					// indicator and flags are reset and the user falls back to choosing a country.
					boolean startRequested = skSearchManager.startOnelineSearch(countryCode, currentContactAddress, false, 21) == 0;
					if (startRequested == false) {
						DisableLoadingIndicator();
						Logging.writeLog(TAG, "The request cannot be made !", Logging.LOG_DEBUG);
						mustStartNamebrowserGeocoderForCurrentCountryCode = false;
						mustChoseACountryCode = true;
						startedNameBrowserGeocoder = false;
					}
				} else {
					Logging.writeLog(TAG, "Current country is not installed !", Logging.LOG_DEBUG);
					mustStartNamebrowserGeocoderForCurrentCountryCode = false;
					mustChoseACountryCode = true;
				}
			} else {
				mustChoseACountryCode = true;
			}
			if (mustChoseACountryCode) {
				// open country switch activity
				Logging.writeLog(TAG, "There are some installed maps => go to select a country code", Logging.LOG_DEBUG);
				Intent intent = new Intent(ContactsActivity.this, GeneralListActivity.class);
				intent.putExtra("requestCode", ActivitiesRequestCodes.REQUEST_CODE_COUNTRY_SELECT);
				intent.putExtra("activityTitleKey", getResources().getString(R.string.select_country));
				intent.putExtra(SEARCH_COUNTRYCODE_FOR_CONTACTS, getResources().getString(R.string.select_country));
				// The result arrives in onActivityResult under request code 5 with a "countryCode"
				// extra.
				startActivityForResult(intent, ActivitiesRequestCodes.REQUEST_CODE_COUNTRY_SELECT);
			}
		} else {
			showNoMapAvailablePopUp();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		currentActivity = this;
		contactClicked = false;
		// Cancelled results are ignored apart from the reset of the click guard above.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				// Request code 9 is the results list opened by startContactSearchResultsActivity.
				// wasNavigationClicked and wasStartedFromMenu were set just before it was started.
				if (requestCode == 9) {
					// there are place data extra; we must check the downloading
					// of
					// sound files for current place, before showing welcome
					// popup
					byte currentSoundFilesStatus = ForeverMapUtils.getCurrentSoundFilesStatus();
					// A plain contact tap opened from the menu hands the chosen place to the map
					// through connectActivitiesToMap and finishes. No sound-file check is made on
					// this path.
					if (wasNavigationClicked == false && wasStartedFromMenu == true) {
						// Search > contacts was opened from menu (not
						// from favorites, history or recents)
						mapApp.connectActivitiesToMap = new ArrayList<Place>();
						mapApp.connectActivitiesToMap.add((Place) data.getParcelableExtra("dataArray"));
						ForeverMapApplication.connectActivitiesToMapAction = ForeverMapApplication.CONNECT_CONTACTS_TO_MAP;
						setResult(RESULT_OK);
						finish();
					} else if (currentSoundFilesStatus == 3) {

						if (wasStartedFromMenu == false) {
							// building of the result intent
							Intent intent = new Intent();
							intent.putExtra("dataArray", (Place) data.getParcelableExtra("dataArray"));
							setResult(RESULT_OK, intent);
							finish();
						} else {

							Intent startWorkFlowActivityIntent = new Intent(ContactsActivity.this, MapWorkflowActivity.class);
							startWorkFlowActivityIntent.putExtra("placeToNavigate", (Parcelable) data.getParcelableExtra("dataArray"));
							MapWorkflowActivity.setMapIntentData(startWorkFlowActivityIntent);
							startActivity(startWorkFlowActivityIntent);
							finish();
						}
					} else {
						contactClicked = false;
						createDownloadSoundFilesDialogOrStartDownloadStatusActivity((Place) data.getParcelableExtra("dataArray"), currentSoundFilesStatus, false);
					}
				} else {
					// Any request code other than 9 is treated as the country picker's answer. A
					// null code ends in the no-results toast.
					String countryCode = data.getStringExtra("countryCode");
					if (countryCode != null) {
						Logging.writeLog(TAG, "The user has chosen the country code = " + countryCode + " ; starts name browser geocoder for it", Logging.LOG_DEBUG);
						showLoadingIndicator();
						startedNameBrowserGeocoder = true;
						SKSearchManager skSearchManager = new SKSearchManager(this);
						boolean startRequested = skSearchManager.startOnelineSearch(countryCode, currentContactAddress, false, 21) == 0;
						if (startRequested == false) {
							DisableLoadingIndicator();
							Logging.writeLog(TAG, "The request cannot be made !", Logging.LOG_DEBUG);
							showNoResultsToast();
							startedNameBrowserGeocoder = false;
						}
					} else {
						Logging.writeLog(TAG, "No country code selected => display no results pop-up", Logging.LOG_DEBUG);
						// show pop up with no result found
						showNoResultsToast();
					}
				}
			} else {
				Logging.writeLog(TAG, "No country code selected => display no results pop-up", Logging.LOG_DEBUG);
				// show pop up with no result found
				showNoResultsToast();
			}
		}
	}

	/**
	 * Shows a toast when no results are found
	 */
	private void showNoResultsToast() {

		// Every no-result path ends here, so the click guard is released and the user can tap a
		// contact again.
		contactClicked = false;

		// The first toast is built with new Toast(this) and has no view, so the first call always
		// shows. Afterwards a new toast is made only when the previous one is no longer on screen,
		// so repeated failures do not queue up several toasts.
		if (noAddressFoundToast.getView() == null || noAddressFoundToast.getView() != null && !noAddressFoundToast.getView().isShown()) {
			noAddressFoundToast = Toast.makeText(this, getResources().getString(R.string.contact_address_not_found), Toast.LENGTH_SHORT);
			noAddressFoundToast.show();
		}
	}

	/**
	 * Dismisses loading indicator when a result is found or request was
	 * canceled
	 */
	@Override
	public void DisableLoadingIndicator() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			// dismiss can throw IllegalArgumentException when the dialog's window is already gone.
			// It is logged instead of crashing.
			try {
				loadingDialog.dismiss();
			} catch (IllegalArgumentException e) {
				Logging.writeLog("DialogView", "Exception message = " + e.getMessage(), Logging.LOG_DEBUG);
			}
		}
	}

	/**
	 * Shows loading indicator
	 */
	private void showLoadingIndicator() {
		// After 30000 ms the pending search is abandoned. For Google the task is also cancelled.
		// For name browser only the flag is cleared, so a late answer is ignored. The timer is
		// passed to the cancelable dialog.
		Timer timer = new Timer();
		// if we don't receive a result and we don't cancel it ourselves we're
		// canceling automatically the request
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (startedGoogleGeocoder) {
							Logging.writeLog(TAG, "Request timeout: The GOOGLE SEARCH was cancelled", Logging.LOG_DEBUG);
							DisableLoadingIndicator();
							googleGeocoder.cancelGeocoderTask();
							startedGoogleGeocoder = false;
						} else if (startedNameBrowserGeocoder) {
							Logging.writeLog(TAG, "Request timeout: The NAMEBROWSER SEARCH was cancelled", Logging.LOG_DEBUG);
							DisableLoadingIndicator();
							startedNameBrowserGeocoder = false;
						}
					}
				});
			}
		}, 30000L);
		// shows loading indicator
		loadingDialog = showCancelableLoadingIndicator(getResources().getString(R.string.search_progress_title), timer);
	}

	/**
	 * Select the next action after getting the geocoding result
	 * 
	 * @param placesArrayList
	 *            Geocoding results
	 */
	private void selectActionAfterGeocoding(ArrayList<Place> placesArrayList) {
		if (isNavigationClicked) {
			startContactSearchResultsActivity(placesArrayList, true);
		} else {
			if (requestCode == ActivitiesRequestCodes.REQUEST_CODE_SELECT_POSITION) {
				
				boolean wasStartedFromNavigateMenu = false;
				
				if(getIntent() != null){
					wasStartedFromNavigateMenu = getIntent().getBooleanExtra("fromNavigateMenu", false);
				}
				
				// From the navigate menu the results list is shown. Otherwise the first place is
				// returned to the caller as "dataArray".
				if(wasStartedFromNavigateMenu){
					startContactSearchResultsActivity(placesArrayList, false);
				} else {
					if (!openedActivitiesStack.isEmpty())
					{
						openedActivitiesStack.pop();
					}
					Intent intent = new Intent();
					
					intent.putExtra("dataArray", placesArrayList.get(0));
					setResult(RESULT_OK, intent);
					this.finish();
				}
			}
			else {
				startContactSearchResultsActivity(placesArrayList, true);
			}
		}
	}

	/**
	 * Starts the next activity (GeneralListActivity) where current contact
	 * location is shown / offer routing to it
	 * 
	 * @param placesArrayList
	 *            ArrayList<Place> containing the first search place at index 0
	 *            followed by the rest of search results
	 * @param startedFromMenu
	 *            Boolean used to check if it was started from menu or from
	 *            favorites,contacts, recents...
	 */
	private void startContactSearchResultsActivity(ArrayList<Place> placesArrayList, boolean startedFromMenu) {
		// These statics are read back in onActivityResult for request code 9.
		wasNavigationClicked = isNavigationClicked;
		wasStartedFromMenu = startedFromMenu;
		Intent intent = new Intent(ContactsActivity.this, GeneralListActivity.class);
		for (Place place : placesArrayList) {
			place.addMercatorCoordinates(mapApp);
			place.setZoomLevel(CustomMapOperations.ZOOM_LEVEL_INDEPENDENT_MARKERS);
		}
		intent.putExtra("activityTitleKey", getResources().getString(R.string.search_result_label));
		intent.putExtra("requestCode", 9);
		intent.putExtra("dataArray", placesArrayList);
		startActivityForResult(intent, 9);
	}

	/**
	 * Returns the request code received through intent
	 */
	public int getRequestCode() {
		return requestCode;
	}

	/**
	 * Shows a pop-up when there is no map available
	 */
	private void showNoMapAvailablePopUp() {
		contactClicked = false;
		// Choosing option 12 sets download entry point 2, opens the download screen and closes
		// this one. Any other choice only logs.
		dialogView.createDialog(this, (byte) 6, getResources().getString(R.string.no_map_dialog_title), getResources().getString(R.string.no_map_dialog_for_contacts),
				new DialogHandler() {
					@Override
					public void handleDialog(byte dialogType, byte id, int... optionCheckedItems) {
						if (id == 12) {
							mapApp.setDownloadEntryPoint(UPGRADES_POINT);
							startActivity(new Intent(ContactsActivity.this, DownloadActivity.class));
							finish();
						} else {
							Logging.writeLog(TAG, "No country code selected => display no results pop-up", Logging.LOG_DEBUG);
						}
					}
				}, null, null, true, getResources().getString(R.string.cancel_label), getResources().getString(R.string.add_map_label));

	}

	/**
	 * Returns the contact from which the app was started (if there is a
	 * contact)
	 * 
	 * @return the position of contact, in case of success, otherwise -1
	 */
	private int getContactFromAndroidPosition() {
		int position = -1;
		// The list is re-read and sorted the same way as in setContactsLayout, so the returned
		// index points at the same entry in the adapter's source list. This requires
		// mapApp.getPlace() to be non-null.
		List<Contact> contactsList = getContacts();
		Collections.sort(contactsList);
		// " ," is stripped from both sides so that an intent name containing " ," can match a
		// stored address. Example: "Main St ,Berlin" becomes "Main StBerlin", and so does "Main St
		// ,Berlin" from the list.
		String externalContactIntentPlace = mapApp.getPlace().getName().replace(" ,", "");
		for (int i = 0; i < contactsList.size(); i++) {
			String contactPlace = contactsList.get(i).getAddress().replace(" ,", "");
			if (contactPlace.equals(externalContactIntentPlace)) {
				position = i;
				break;
			}
		}
		// -1 means no contact has that address.
		return position;
	}

	/**
	 * Called when receiving search results
	 */
	@Override
	public void onReceivedSearchResults(final List<SKPlace> places) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A result arriving after a timeout or back press is dropped, because both clear
				// this flag.
				if (startedNameBrowserGeocoder) {
					startedNameBrowserGeocoder = false;
					DisableLoadingIndicator();
					if (places != null && places.size() > 0) {
						// reset flag value
						mustStartNamebrowserGeocoderForCurrentCountryCode = false;
						Logging.writeLog(TAG, "Results were found at NAMEBROWSER SEARCH", Logging.LOG_DEBUG);
						ArrayList<Place> placesList = new ArrayList<Place>();
						for (SKPlace skPlace : places) {
							Place place = ForeverMapUtils.convertToPlace(skPlace);
							placesList.add(place);
						}
						// Only the first place needs coordinates for the requestCode 6 return
						// path.
						placesList.get(0).addMercatorCoordinates((ForeverMapApplication) getApplicationContext());
						selectActionAfterGeocoding(placesList);
					} else if (mustStartNamebrowserGeocoderForCurrentCountryCode) {
						Logging.writeLog(TAG, "Results were not found at NAMEBROWSER SEARCH with default country code => select a new code", Logging.LOG_DEBUG);
						startsNamebrowserGeocoder();
					} else {
						Logging.writeLog(TAG, "Results were not found at NAMEBROWSER SEARCH with the selected country code => show no results pop-up", Logging.LOG_DEBUG);
						showNoResultsToast();
					}
				}
			}
		});

	}
}
