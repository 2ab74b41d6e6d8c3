package com.zentatec.forevermapngtrial.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.sync.UserAccountTask;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.ui.custom.view.InstantAutoCompleteTextView;
import com.zentatec.forevermapngtrial.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * This activity implements the account screens: the account options screen, the login screen, the
 * sign up screen and the logout screen. If the user is not logged in, the account options screen is
 * displayed first. Otherwise the logout screen is displayed.
 */
public class AccountActivity extends BaseActivity {

	/**
	 * Constant used to identify the account options screen
	 */
	private static final byte ACCOUNT_OPTIONS_SCREEN = 1;
	/**
	 * Constant used to identify the login screen
	 */
	private static final byte LOGIN_SCREEN = 2;
	/**
	 * Constant used to identify the signup screen
	 */
	private static final byte SIGN_UP_SCREEN = 3;
	/**
	 * Constant used to identify the logout screen
	 */
	private static final byte LOGOUT_SCREEN = 4;
	/**
	 * Constant used to identify the registration successful screen
	 */
	public static final byte REGISTRATION_SUCCESSFUL_SCREEN = 5;
	/**
	 * Constant used to identify the registration unsuccessful screen
	 */
	public static final byte REGISTRATION_UNSUCCESSFUL_SCREEN = 6;
	/**
	 * Constant used to identify the login successful screen
	 */
	public static final byte LOGIN_SUCCESSFUL_SCREEN = 7;
	/**
	 * Constant used to identify the login unsuccessful screen
	 */
	public static final byte LOGIN_UNSUCCESSFUL_SCREEN = 8;
	/**
	 * Constant used when a request to server is made, to close the layout screen and show only
	 * buttons
	 */
	public static final byte BUTTONS = 1;
	/**
	 * Constant used when a request to server is made, to close the layout screen and show only the
	 * loading indicator
	 */
	public static final byte LOADING = 2;
	/**
	 * Constant used to identify the fact that an empty username field exists
	 */
	private static final byte EMPTY_USERNAME_FIELD = 1;
	/**
	 * Constant used to identify the fact that an empty password field exists
	 */
	private static final byte EMPTY_PASSWORD_FIELD = 2;
	/**
	 * Constant used to identify the fact that an empty email field exists
	 */
	private static final byte EMPTY_EMAIL_FIELD = 3;
	/**
	 * Constant used to identify the fact that no empty fields exist
	 */
	private static final byte FIELDS_FILLED = 0;
	/**
	 * Set when the user logs out of his account
	 */
	public static boolean loggedOut;
	/**
	 * Contains the current view
	 */
	private static byte currentScreen = 1;
	/**
	 * The username of the current account
	 */
	private String username;
	/**
	 * The password of the current account
	 */
	private String password;
	/**
	 * The email of the current account
	 */
	private String email;
	/**
	 * Manages the instance of DialogView
	 */
	private DialogView dialogView = new DialogView();
	/**
	 * The text view used to display the screen name
	 */
	private TextView activityTitle;
	/**
	 * The text view used to display custom texts
	 */
	private TextView activityMessage;
	/**
	 * Container for the image
	 */
	private RelativeLayout imageContainer;
	/**
	 * Container for the account edit texts
	 */
	private RelativeLayout edittextsContainer;
	/**
	 * Container for the account buttons
	 */
	private RelativeLayout accountButtonsContainer;
	/**
	 * Email edit text container
	 */
	private RelativeLayout emailHolder;
	/**
	 * The login (or logout / OK) button
	 */
	private Button firstButton;
	/**
	 * The forgot password (or sign up) button
	 */
	private Button secondButton;
	/**
	 * The username edit text
	 */
	public EditText usernameEditText;
	/**
	 * The password edit text
	 */
	public EditText passwordEditText;
	/**
	 * The email edit text
	 */
	public InstantAutoCompleteTextView emailEditText;
	/**
	 * The image view used for the username to delete or add new text
	 */
	private ImageView usernameIcon;
	/**
	 * The image view used for the email to delete or add new text
	 */
	private ImageView emailIcon;
	/**
	 * The image view used for the password to delete or add new text
	 */
	private ImageView passwordIcon;
	/**
	 * Holds the user saved preferences
	 */
	private ApplicationPreferences preferences;
	/**
	 * The timer that makes the spinner to disappear in order to display the error accordingly
	 */
	private Timer stopSpinnerTimer;
	/**
	 * The account task, which performs the login or creates the zentatec account
	 */
	private UserAccountTask accountTask;

	// the flag that signals the reset password pressed - to handle the popup
	private boolean resetPasswordPressed = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_activity);
		// When a forced exit is pending, initalize is skipped, so the view fields stay null.
		// Either the activity closes or only the SD card dialog is shown.
		if (mustCloseAllActivities) {
			if (BaseActivity.sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		} else {
			initalize();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
		preferences = mapApp.getApplicationPreferences();
		// The forced-exit flag is read again on each resume, so an exit requested while the
		// activity was paused is honoured.
		mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");
		if (mustCloseAllActivities) {
			if (BaseActivity.sdCardDialogAlreadyShown) {
				finish();
			} else {
				showSDCardMountedDialog();
			}
		}
		startDownloadStatusesActivityWhenFromNotification();

	}


	/**
	 * Initializes the text views, image views, edit texts and buttons
	 */
	public void initalize() {
		activityTitle = (TextView) findViewById(R.id.account_activity_title);
		activityMessage = (TextView) findViewById(R.id.account_activity_message);
		imageContainer = (RelativeLayout) findViewById(R.id.image_container);
		emailHolder = (RelativeLayout) findViewById(R.id.email_holder);
		edittextsContainer = (RelativeLayout) findViewById(R.id.edittexts_container);
		accountButtonsContainer = (RelativeLayout) findViewById(R.id.account_buttons_container);
		firstButton = (Button) findViewById(R.id.log_into_zentatec_button);
		secondButton = (Button) findViewById(R.id.forgot_password_button);
		preferences = ((ForeverMapApplication) getApplication()).getApplicationPreferences();
		currentActivity = this;
		addActivity(this, AccountActivity.class);
		checkInternetConnection();
		// An empty stored username means no one is logged in.
		if (preferences.getStringPreference("username").equals("")) {
			// The screen is chosen before the edit texts are looked up below. The options and
			// logout screens do not touch those fields, but showing the login or sign-up screen
			// here would dereference null fields.
			displayAccountScreens(ACCOUNT_OPTIONS_SCREEN);
		} else {
			displayAccountScreens(LOGOUT_SCREEN);
		}
		usernameIcon = (ImageView) findViewById(R.id.delete_button_user);
		passwordIcon = (ImageView) findViewById(R.id.delete_button_pass);
		emailIcon = (ImageView) findViewById(R.id.delete_button_email);
		usernameEditText = (EditText) findViewById(R.id.username_field);
		passwordEditText = (EditText) findViewById(R.id.password_field);
		emailEditText = (InstantAutoCompleteTextView) findViewById(R.id.email_field);

		usernameEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The delete icon looks inactive while the field is empty and active once it holds
				// text.
				usernameIcon.setImageResource(s.length() == 0 ? R.drawable.icon_delete_inact : R.drawable.icon_delete);
			}


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


			@Override
			public void afterTextChanged(Editable s) {}
		});

		passwordEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				passwordIcon.setImageResource(s.length() == 0 ? R.drawable.icon_delete_inact : R.drawable.icon_delete);
			}


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


			@Override
			public void afterTextChanged(Editable s) {}
		});

		emailEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				emailIcon.setImageResource(s.length() == 0 ? R.drawable.icon_delete_inact : R.drawable.icon_delete);
			}


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


			@Override
			public void afterTextChanged(Editable s) {}
		});
		setAutoCompleteEmailTextField();
		// Password fields otherwise get a monospace font. Setting the default typeface keeps it in
		// line with the other fields, while the transformation still masks the characters.
		passwordEditText.setTypeface(Typeface.DEFAULT);
		passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
		setFocusChangeListeners();

		passwordEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isKeyHandled = false;

				// Enter in the password field acts like pressing the first button on the current
				// screen.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					handleItemsClick(findViewById(R.id.log_into_zentatec_button));
					isKeyHandled = true;
				}
				return isKeyHandled;
			}
		});
	}


	/**
	 * Sets the focus change listeners to all the edit texts
	 */
	private void setFocusChangeListeners() {
		android.view.View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				boolean textFieldEmpty = true;
				// The exact class is compared, not instanceof. Any view that is not a plain
				// EditText is cast to InstantAutoCompleteTextView, so this listener must only be
				// attached to those two kinds of field.
				if (v.getClass().equals(EditText.class)) {
					textFieldEmpty = ((EditText) v).length() != 0 ? false : true;
				} else {
					textFieldEmpty = ((InstantAutoCompleteTextView) v).length() != 0 ? false : true;
				}

				int animId = hasFocus ? R.anim.add_remove_icon_rotation : R.anim.add_remove_icon_rotation_back;
				int iconImageId = hasFocus ? R.drawable.icon_delete_inact : R.drawable.icon_add;
				Animation anim = AnimationUtils.loadAnimation(AccountActivity.this, animId);

				switch (v.getId()) {
					case R.id.username_field:
						usernameEditText.setSelected(hasFocus);
						// The icon is swapped only while the field is empty. A field with text
						// keeps the active delete icon set by its TextWatcher.
						if (textFieldEmpty) {
							usernameIcon.startAnimation(anim);
							usernameIcon.setImageResource(iconImageId);
						}
						break;
					case R.id.password_field:
						passwordEditText.setSelected(hasFocus);
						if (textFieldEmpty) {
							passwordIcon.startAnimation(anim);
							passwordIcon.setImageResource(iconImageId);
						}
						break;
					case R.id.email_field:
						emailEditText.setSelected(hasFocus);
						if (textFieldEmpty) {
							emailIcon.startAnimation(anim);
							emailIcon.setImageResource(iconImageId);
						}
						break;
					default:
						break;
				}
			}
		};

		emailEditText.setOnFocusChangeListener(focusChangeListener);
		usernameEditText.setOnFocusChangeListener(focusChangeListener);
		passwordEditText.setOnFocusChangeListener(focusChangeListener);

	}


	/**
	 * Sets auto complete email addresses for email edit text
	 */
	private void setAutoCompleteEmailTextField() {
		// auto complete email field
		List<String> emailList = new ArrayList<String>();
		Pattern emailMatch = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts) {
			if (emailMatch.matcher(account.name).matches()) {
				emailList.add(account.name);
				// The loop stops at the first device account whose name is an email address, so
				// the drop-down offers at most one suggestion.
				break;
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, emailList);
		emailEditText.setAdapter(adapter);
	}


	/**
	 * Handles the clicks on buttons
	 * 
	 * @param view
	 *            the view of the clicked button
	 */
	public void handleItemsClick(View view) {
		switch (view.getId()) {

			// Tapping the email field opens the suggestion list even when it holds no text.
			case R.id.email_field:
				emailEditText.showDropDown();
				break;
			case R.id.log_into_zentatec_button:

				switch (currentScreen) {
					case ACCOUNT_OPTIONS_SCREEN:
						displayAccountScreens(LOGIN_SCREEN);
						break;
					case LOGIN_SCREEN:
						hideKeyboard();
						tryToLogin();
						break;
					case SIGN_UP_SCREEN:
						hideKeyboard();
						createZentatecAccount();
						break;
					case LOGOUT_SCREEN:
						logoutOfZentatecAccount();
						break;
					case REGISTRATION_SUCCESSFUL_SCREEN:
						finish();
						break;
					default:
						break;
				}
				break;
			case R.id.forgot_password_button:

				// On the options screen the second button means sign up. On the login screen it
				// means forgot password.
				if (currentScreen == ACCOUNT_OPTIONS_SCREEN) {
					displayAccountScreens(SIGN_UP_SCREEN);
				} else if (currentScreen == LOGIN_SCREEN) {
					resetZentatecPassword();
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Checks if there are text fields or edit texts which are empty
	 * 
	 * @return EMPTY_EMAIL_FIELD if the email field is empty, EMPTY_USERNAME_FIELD if the username
	 *         field is empty, EMPTY_PASSWORD_FIELD if the password field is empty or FIELDS_FILLED
	 *         if no empty fields exist
	 */
	private int areTextFieldsEmpty() {
		// The email field is checked only on the sign-up screen, because it is hidden on the login
		// screen. The checks run in on-screen order, so the first empty field is reported.
		if (currentScreen == SIGN_UP_SCREEN && emailEditText.getText().toString().equals("")) {
			return EMPTY_EMAIL_FIELD;
		}
		if (usernameEditText.getText().toString().equals("")) {
			return EMPTY_USERNAME_FIELD;
		}
		if (passwordEditText.getText().toString().equals("")) {
			return EMPTY_PASSWORD_FIELD;
		}
		return FIELDS_FILLED;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The keyboard opened with SHOW_FORCED is closed when the activity is destroyed.
		hideKeyboard();
		if (stopSpinnerTimer != null) {
			stopSpinnerTimer.cancel();
		}
	}


	/**
	 * Executed after the connection and offline popup are shown
	 */
	public void executeLoginOrSignUpAfterPopups() {
		switch (currentScreen) {
			case LOGIN_SCREEN:
				// The flag is cleared before the dialog is built, so a later call on the login
				// screen logs in instead of reopening the reset dialog.
				if (resetPasswordPressed) {
					resetPasswordPressed = false;
					createResetPasswordDialog();
				} else {
					hideKeyboard();
					tryToLogin();
				}
				break;
			case SIGN_UP_SCREEN:
				hideKeyboard();
				createZentatecAccount();
				break;
		}

	}


	/**
	 * Tries to login in a zentatec account with the credentials specified in the text fields
	 */
	private void tryToLogin() {
		// we need to do this two times because when a popup sticks out and the button for it
		// is pressed, the current activity gets changed(and that's why there's the check again)
		checkInternetConnection();
		// If the fields are filled but there is no connection, no toast is shown. The dialog from
		// checkInternetConnection is the only feedback.
		if (areTextFieldsEmpty() == FIELDS_FILLED && NetworkUtils.isInternetAvailable(this)) {
			username = usernameEditText.getText().toString();
			password = passwordEditText.getText().toString();
			toggleButtonsLoading(LOADING);
			// Within this class the last argument is 3 for login, 2 for sign-up and 1 for password
			// reset.
			accountTask = new UserAccountTask(username, email, password, 3);
			accountTask.execute();
		} else {
			// Only one toast is shown, for the first empty field in the order used by
			// areTextFieldsEmpty.
			if (areTextFieldsEmpty() == EMPTY_USERNAME_FIELD) {
				// Duration 0 equals Toast.LENGTH_SHORT.
				Toast.makeText(this, getResources().getString(R.string.username_missing), Toast.LENGTH_SHORT).show();
			} else if (areTextFieldsEmpty() == EMPTY_PASSWORD_FIELD) {
				Toast.makeText(this, getResources().getString(R.string.password_missing), Toast.LENGTH_SHORT).show();
			}
		}
	}


	private void checkInternetConnection() {
		if (!NetworkUtils.isInternetAvailable(this)) {
			toggleButtonsLoading(BUTTONS);
			createNoInternetConnectionDialog(false, false);
		} else {
			if (!NetworkUtils.isApplicationInOnlineStatus(BaseActivity.currentActivity)) {
				((BaseActivity) BaseActivity.currentActivity).showOfflineModeDialog(false, false, false);
			} else {
				dialogView.dismiss();
				// A pending reset request opens its dialog only once the device is both connected
				// and in online status.
				if (resetPasswordPressed) {
					resetPasswordPressed = false;
					createResetPasswordDialog();
				}

			}
		}
	}


	@Override
	public void onBackPressed() {

		// Any pending spinner is replaced by the buttons first, so its timer is cancelled before
		// the screen changes.
		toggleButtonsLoading(BUTTONS);
		switch (currentScreen) {
			// The login and sign-up screens return to the options screen instead of closing the
			// activity.
			case LOGIN_SCREEN:
			case SIGN_UP_SCREEN:
				displayAccountScreens(ACCOUNT_OPTIONS_SCREEN);
				break;
			case LOGOUT_SCREEN:
				findViewById(R.id.forgot_password_button).setVisibility(View.GONE);
				finish();
				break;
			default:
				finish();
				break;
		}
	}


	@Override
	public void backButtonHandler(View view) {
		onBackPressed();
	}


	/**
	 * Performs the request to the server for the creation of a zentatec account
	 */
	private void createZentatecAccount() {
		checkInternetConnection();
		if (areTextFieldsEmpty() == FIELDS_FILLED && NetworkUtils.isInternetAvailable(this)) {
			username = usernameEditText.getText().toString();
			password = passwordEditText.getText().toString();
			email = emailEditText.getText().toString();
			if (isEmailValid(email)) {
				toggleButtonsLoading(LOADING);
				accountTask = new UserAccountTask(username, email, password, 2);
				accountTask.execute();
			} else {
				Toast.makeText(this, getResources().getString(R.string.email_invalid_message), Toast.LENGTH_SHORT).show();
			}
		} else {
			if (areTextFieldsEmpty() == EMPTY_EMAIL_FIELD) {
				Toast.makeText(this, getResources().getString(R.string.email_missing), Toast.LENGTH_SHORT).show();
			} else if (areTextFieldsEmpty() == EMPTY_USERNAME_FIELD) {
				Toast.makeText(this, getResources().getString(R.string.username_missing), Toast.LENGTH_SHORT).show();
			} else if (areTextFieldsEmpty() == EMPTY_PASSWORD_FIELD) {
				Toast.makeText(this, getResources().getString(R.string.password_missing), Toast.LENGTH_SHORT).show();
			}
		}
	}


	/**
	 * checks if the email entered into the email edit text is valid
	 * 
	 * @param email
	 *            the email address to check
	 * @return true if the email address has a valid format
	 */
	private boolean isEmailValid(String email) {
		if (email
				.matches("[A-Za-z0-9_-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?")) {
			return true;
		}

		return false;
	}


	/**
	 * Starts the reset of the password of a zentatec account (the reset password popup is shown
	 * once the connection is checked)
	 */
	public void resetZentatecPassword() {
		// The flag must be set before the connection check, which is where the reset dialog is
		// actually opened.
		resetPasswordPressed = true;
		checkInternetConnection();
	}


	private void createResetPasswordDialog() {
		dialogView.createDialog(this, (byte) 5, getString(R.string.reset_password_label), getString(R.string.reset_password_description),
				new DialogHandler() {

					@Override
					public void handleDialog(byte customDialogType, byte actionType, int... indexOfItem) {

						if (actionType == 11) {
							// The reset request carries only the text typed in the dialog.
							// Username and password are sent as null.
							UserAccountTask uat = new UserAccountTask(null, dialogView.getTextBoxContent(), null, 1);
							uat.execute();

						} else {
							dialogView.dismiss();
						}
					}
				}, null, null, true, getString(R.string.reset_label), getString(R.string.cancel_label));
	}


	/**
	 * Deletes the saved information for the current user. After this, he's logged out of his account
	 */
	private void logoutOfZentatecAccount() {
		// The next activity is set before finish() so that leaving the screen leads to the map.
		nextActivityIntent = new Intent(this, MapWorkflowActivity.class);
		UserAccountTask.setUserPreferencesToDefault();
		// Pending favorite deletions belong to the account being logged out, so both the in-memory
		// list and the stored marks are cleared.
		FavoritesActivity.deletedFavorites.clear();
		((ForeverMapApplication) getApplicationContext()).getRecentFavoriteDAO().removeFavoritesMarkedForDeletion();
		loggedOut = true;
		toggleButtonsLoading(LOADING);
		finish();
	}


	/**
	 * Displays the required account screens
	 * 
	 * @param screen
	 *            the ID of the screen that has to be displayed
	 */
	public void displayAccountScreens(int screen) {
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		switch (screen) {

			case ACCOUNT_OPTIONS_SCREEN:
				hideKeyboard();
				imageContainer.setVisibility(View.GONE);
				activityTitle.setText(R.string.options_label);
				activityMessage.setTextColor(getResources().getColor(R.color.list_distance_text_color));
				activityMessage.setText(R.string.account_options_message);
				edittextsContainer.setVisibility(View.GONE);
				accountButtonsContainer.setVisibility(View.VISIBLE);
				firstButton.setText(R.string.reported_bug_log_in_label);
				// The sign-up, logout and registration screens hide this button, so it is made
				// visible again here.
				secondButton.setVisibility(View.VISIBLE);
				secondButton.setText(R.string.sign_up_label);
				secondButton.setBackgroundResource(R.drawable.blue_button_selector);
				showBackButton(false);
				currentScreen = ACCOUNT_OPTIONS_SCREEN;
				setActivityTitle(getResources().getString(R.string.menu_bar_item_zentatec_login));
				break;
			case LOGIN_SCREEN:
				usernameEditText.requestFocus();
				imageContainer.setVisibility(View.GONE);
				activityTitle.setText(R.string.acces_data_label);
				activityMessage.setTextColor(getResources().getColor(R.color.list_distance_text_color));
				// The message contains HTML links; the movement method below makes them clickable.
				activityMessage.setText(Html.fromHtml(getResources().getString(R.string.login_layout_message)));
				activityMessage.setMovementMethod(LinkMovementMethod.getInstance());
				edittextsContainer.setVisibility(View.VISIBLE);
				// hides the email holder
				emailHolder.setVisibility(View.GONE);
				accountButtonsContainer.setVisibility(View.VISIBLE);
				firstButton.setText(R.string.login_button_text);
				secondButton.setText(R.string.forgot_password_label);
				secondButton.setBackgroundResource(R.drawable.blue_button_selector);
				showBackButton(true);
				currentScreen = LOGIN_SCREEN;
				emptyTextFields();
				// emptyTextFields sets the add icon. The focused username field gets the inactive
				// delete icon instead, matching the focus listener.
				usernameIcon.setImageResource(R.drawable.icon_delete_inact);
				// SHOW_FORCED opens the keyboard even though the field gained focus from code
				// rather than from a touch.
				keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				break;
			case SIGN_UP_SCREEN:
				emailEditText.requestFocus();
				imageContainer.setVisibility(View.GONE);
				activityTitle.setText(R.string.sign_up_label);
				activityMessage.setText(R.string.create_account_screen_message);
				activityMessage.setTextColor(getResources().getColor(R.color.list_distance_text_color));
				edittextsContainer.setVisibility(View.VISIBLE);
				// displays the email edit text holder
				emailHolder.setVisibility(View.VISIBLE);
				accountButtonsContainer.setVisibility(View.VISIBLE);
				firstButton.setText(R.string.create_account_label);
				secondButton.setVisibility(View.GONE);
				showBackButton(true);
				currentScreen = SIGN_UP_SCREEN;
				emptyTextFields();
				emailIcon.setImageResource(R.drawable.icon_delete_inact);
				keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				break;
			case LOGOUT_SCREEN:
				imageContainer.setVisibility(View.VISIBLE);
				ImageView lockerImage = (ImageView) findViewById(R.id.locker_logout_image);
				lockerImage.setVisibility(View.VISIBLE);
				activityTitle.setText(R.string.logged_in_label);
				String username = preferences.getStringPreference("username");
				activityMessage.setText(username);
				activityMessage.setTextColor(getResources().getColor(R.color.blue_font_username));
				edittextsContainer.setVisibility(View.GONE);
				// hides the email holder
				emailHolder.setVisibility(View.GONE);
				accountButtonsContainer.setVisibility(View.VISIBLE);
				firstButton.setText(R.string.logout_button_text);
				secondButton.setVisibility(View.GONE);
				showBackButton(false);
				setActivityTitle(getResources().getString(R.string.logout_label));
				currentScreen = LOGOUT_SCREEN;
				break;
			case REGISTRATION_SUCCESSFUL_SCREEN:
				toggleButtonsLoading(BUTTONS);
				hideKeyboard();
				// The options layout is reused, and its texts are overridden after it.
				// currentScreen is set last so that the first button finishes the activity.
				displayAccountScreens(ACCOUNT_OPTIONS_SCREEN);
				secondButton.setVisibility(View.GONE);
				firstButton.setText(getString(R.string.ok_label));
				activityTitle.setText(getString(R.string.registration_succesful_label));
				activityMessage.setText(getString(R.string.registration_successful_description));
				currentScreen = REGISTRATION_SUCCESSFUL_SCREEN;
				break;
			case REGISTRATION_UNSUCCESSFUL_SCREEN:
				toggleButtonsLoading(BUTTONS);
				// A failed registration goes back to the sign-up screen, which clears all fields.
				displayAccountScreens(SIGN_UP_SCREEN);
				break;
			case LOGIN_UNSUCCESSFUL_SCREEN:
				toggleButtonsLoading(BUTTONS);
				// A failed login goes back to the login screen, which clears the entered
				// credentials.
				displayAccountScreens(LOGIN_SCREEN);
				break;
			// Only the buttons are restored. currentScreen stays unchanged.
			case LOGIN_SUCCESSFUL_SCREEN:
				toggleButtonsLoading(BUTTONS);
				break;
			default:
				break;
		}
	}


	/**
	 * Removes the text from all the edit texts and toggles the image view icons
	 */
	public void emptyTextFields() {
		// The fields are null when initalize was skipped at creation, so each one is checked
		// first.
		if (usernameEditText != null) {
			usernameEditText.setText(null);
			usernameIcon.setImageResource(R.drawable.icon_add);
		}
		if (emailEditText != null) {
			emailEditText.setText(null);
			emailIcon.setImageResource(R.drawable.icon_add);
		}
		if (passwordEditText != null) {
			passwordEditText.setText(null);
			passwordIcon.setImageResource(R.drawable.icon_add);
		}
	}


	/**
	 * Makes a switch between the loading indicator and the buttons
	 * 
	 * @param layoutContent
	 *            the current content of the account screens (either buttons or loading indicator)
	 */
	public void toggleButtonsLoading(byte layoutContent) {
		// Any value other than LOADING or BUTTONS changes nothing.
		if (layoutContent == LOADING) {
			findViewById(R.id.log_into_zentatec_button).setVisibility(View.GONE);
			findViewById(R.id.forgot_password_button).setVisibility(View.GONE);
			findViewById(R.id.background_loading_indicator).setVisibility(View.VISIBLE);
			stopSpinner();
		} else if (layoutContent == BUTTONS) {
			findViewById(R.id.log_into_zentatec_button).setVisibility(View.VISIBLE);
			findViewById(R.id.forgot_password_button).setVisibility(View.VISIBLE);
			findViewById(R.id.background_loading_indicator).setVisibility(View.GONE);
			// The timer exists only after a LOADING call.
			if (stopSpinnerTimer != null) {
				stopSpinnerTimer.cancel();
			}
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout is rebuilt only on small or normal screens while a user is logged in. In
		// every other case the default handling applies.
		if (((BaseActivity.currentActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL || (BaseActivity.currentActivity
				.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
				&& !preferences.getStringPreference("username").equals("")) {
			// keeps the menu bar scroll position across the layout reload
			if (!mustCloseAllActivities) {
				// The menu bar may not have been set up yet, and its scroll view is read just
				// below.
				if (menuBarScrollView == null) {
					initializeMenuBar();
				}
				// The scroll offset must be read before setContentView replaces the view tree,
				// because the old menu bar is discarded there.
				final int menuBarLastPositionY = menuBarScrollView.getScrollY();
				super.onConfigurationChanged(newConfig);
				setContentView(R.layout.account_activity);
				reinitializeTheMenuAfterConfigurationChanged(menuBarLastPositionY);
				// initalize sets the screen again from the stored username; the call below then
				// forces the logout screen.
				initalize();
				// displays the current screen as before the screen orientation change occurred
				displayAccountScreens(LOGOUT_SCREEN);
			} else {
				super.onConfigurationChanged(newConfig);
			}
		} else {
			super.onConfigurationChanged(newConfig);
		}
	}


	/**
	 * Makes the spinner animation to disappear after 20 seconds and to be replaced by the required
	 * error message
	 */
	private void stopSpinner() {
		// Each LOADING call starts a new one-shot timer that fires after 20000 ms (20 s).
		// Switching back to BUTTONS cancels the timer held in stopSpinnerTimer.
		stopSpinnerTimer = new Timer();
		stopSpinnerTimer.schedule(new TimerTask() {

			public void run() {
				// TimerTask runs on the timer's own thread, so view changes and the popup must be
				// posted to the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// the spinner timer has completed, so the buttons have to be toggled
						toggleButtonsLoading(BUTTONS);
						// cancels the pending account request
						if (accountTask != null) {
							// cancel(false) does not interrupt a request already running. It only
							// marks the task cancelled, so a late result may still arrive.
							accountTask.cancel(false);
						}
						// shows the timeout popup only if this screen is visible and no dialog is shown
						if (BaseActivity.currentActivity instanceof AccountActivity) {
							if (!dialogView.isShown()) {
								displayNoInternetConnectionPopupOnTimeout();
							}
						}
					}
				});

			}
		}, 20000);
	}


	private void displayNoInternetConnectionPopupOnTimeout() {
		final DialogView noInternetConnectionPopup = new DialogView();
		// Connectivity is sampled again when Retry is pressed, so a retry acts on the current
		// state.
		noInternetConnectionPopup.createDialog(this, (byte) 6, getString(R.string.no_Internet_Connection_Label),
				getString(R.string.internet_required_message), new DialogHandler() {

					@Override
					public void handleDialog(byte customDialogType, byte actionType, int... indexOfItem) {

						switch (actionType) {
							// Action 11 matches the first label (cancel) and only closes this
							// popup.
							case 11:
								noInternetConnectionPopup.dismiss();
								break;
							// Action 12 matches the second label (retry). On the sign-up screen the
							// account creation is sent again; otherwise stored user preferences
							// are reset before the login is sent again; without a connection the
							// same popup is rebuilt.
							case 12:
								if (NetworkUtils.isInternetAvailable(AccountActivity.this)) {
									hideKeyboard();
									if (currentScreen == SIGN_UP_SCREEN) {
										createZentatecAccount();
									} else {
										UserAccountTask.setUserPreferencesToDefault();
										tryToLogin();
									}
								} else {
									displayNoInternetConnectionPopupOnTimeout();
								}
								break;
							default:
								break;
						}
					}
				}, null, null, false, getString(R.string.cancel_label), getString(R.string.retry_label));
	}
}
