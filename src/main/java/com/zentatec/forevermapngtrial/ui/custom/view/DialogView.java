package com.zentatec.forevermapngtrial.ui.custom.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.SplashActivity;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;
import com.zentatec.forevermapngtrial.util.Logging;

/**
 * The class which represents the dialog to be displayed
 * 
 */
public class DialogView {

	/**
	 * Each call reuses these fields, so one DialogView holds at most one alert, one progress
	 * dialog and one custom dialog at a time.
	 */
	private ProgressDialog progress;

	private AlertDialog alert;

	private Dialog dialog;

	private EditText textBox;

	/**
	 * A standard alert dialog with a message and up to three buttons
	 */
	public final static byte SIMPLE_DIALOG = 0;

	/**
	 * A dialog which is used for displaying different options
	 */
	public final static byte LIST_DIALOG = 1;

	/**
	 * A dialog used for selecting a specific option from a list
	 */
	public final static byte SIMPLE_CHOICE_DIALOG = 2;

	/**
	 * A dialog with up to two buttons, and with a custom view which contains a check box
	 */
	public final static byte SIMPLE_CHECKBOX_DIALOG = 3;

	/**
	 * A standard indeterminate progress dialog
	 */
	public final static byte PROGRESS_DIALOG = 4;

	/**
	 * A simple dialog with an edit box and up to three buttons
	 */
	public final static byte WHITE_EDIT_TEXT_DIALOG = 5;

	/**
	 * A simple custom dialog with a white theme, with maximum three buttons option
	 */
	public final static byte WHITE_SIMPLE_DIALOG = 6;

	/**
	 * A dialog which contains a title, a message and an animation
	 */
	public final static byte WHITE_PROGRESS_DIALOG = 7;

	/**
	 * A dialog which contains an animation and a message
	 */
	public final static byte WHITE_PROGRESS_DIALOG_NOT_FULL_SCREEN = 8;

	/**
	 * A dialog with three options for buying a specific map
	 */
	public final static byte PURCHASE_PUSHERS_DIALOG = 9;

	/**
	 * Dialog to display the confirmation message at the app start up, if there is available old data on the sdcard
	 */
	public final static byte WHITE_SIMPLE_UPDATE_DIALOG = 10;

	/**
	 * Dialog which displays a message to signal that there is an available update for free map
	 */
	public final static byte WHITE_SIMPLE_DOWNLOAD_FREE_MAP_DIALOG = 11;

	
	// The dialog listener actions
	/**
	 * Updates the values corresponding to selecting the positive button
	 */
	public final static byte POSITIVE_BUTTON_ACTION = 11;
	/**
	 * Updates the values corresponding to selecting the negative button
	 */
	public final static byte NEGATIVE_BUTTON_ACTION = 12;
	/**
	 * Updates the values corresponding to selecting the neutral button
	 */
	public final static byte NEUTRAL_BUTTON_ACTION = 13;
	/**
	 * Updates the values corresponding to selecting an item from the alert dialog list
	 */
	public final static byte LIST_ITEM_ACTION = 14;

	// The type of the dialog
	private byte dialogType;

	// Check if the dialog is displayed on the screen
	private boolean isShown;

	
	/**
	 * Shared across all instances; set when a free map download dialog is shown and cleared by
	 * dismiss().
	 */
	public static Dialog createDownloadFreeMapDialog;

	public static Dialog deleteOldDataDialog;

	/**
	 * Creates a custom dialog using the given parameters
	 * 
	 * @param currentActivity
	 *            - the current activity
	 * @param type
	 *            - the type of the dialog
	 * @param title
	 *            - title message
	 * @param message
	 *            - the main message from the dialog
	 * @param handler listener to be notified when actions are made 
	 * @param listItems
	 *            - the items displayed by the list dialog
	 * @param textBoxContent
	 *            - the text from the edit box(used in case when the dialog has an edit box)
	 * @param cancelable
	 *            - whether the dialog can be cancelled
	 * @param buttons list of strings that contains the buttons texts                          
	 */
	public void createDialog(Activity currentActivity, final byte type, String title, String message, final DialogHandler handler, String[] listItems,
			String textBoxContent, final boolean cancelable, final String... buttons) {
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		final int noOfButtons;
		// A null varargs array gives zero buttons, yet most types read buttons[0] unconditionally,
		// so callers must pass at least one text for every type except LIST_DIALOG,
		// PROGRESS_DIALOG and WHITE_PROGRESS_DIALOG.
		if (buttons != null) {
			noOfButtons = buttons.length;
		} else {
			noOfButtons = 0;
		}
		// A new ProgressDialog is built on every call, whatever the type, and only PROGRESS_DIALOG
		// shows it; dismiss() always calls dismiss() on it.
		progress = new ProgressDialog(currentActivity);
		final ApplicationPreferences preferences = ((ForeverMapApplication) currentActivity.getApplicationContext()).getApplicationPreferences();
		// The last requested type is kept because dismiss() closes createDownloadFreeMapDialog
		// only while dialogType is WHITE_SIMPLE_DOWNLOAD_FREE_MAP_DIALOG.
		dialogType = type;

		switch (type) {


		case SIMPLE_DIALOG:

			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(cancelable);
			// AlertDialog closes itself after any button click, so these listeners only clear the
			// flag and notify the optional handler.
			builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int id) {
					isShown = false;
					if (handler != null) {
						handler.handleDialog(type, POSITIVE_BUTTON_ACTION);
					}
				}
			});
			if (noOfButtons > 1) {
				builder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int id) {
						isShown = false;
						if (handler != null) {
							handler.handleDialog(type, NEGATIVE_BUTTON_ACTION);
						}
					}
				});
			}

			if (noOfButtons > 2) {
				builder.setNeutralButton(buttons[2], new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int id) {
						isShown = false;
						if (handler != null) {
							handler.handleDialog(type, NEUTRAL_BUTTON_ACTION);
						}
					}
				});
			}

			// The previous alert is closed before the field is overwritten, otherwise it would
			// stay on screen with no reference left to dismiss it.
			if (alert != null && alert.isShowing()) {
				dismiss(alert);
			}

			alert = builder.create();

			// Showing a dialog on a finishing activity fails because its window is going away, so
			// the show is skipped; isShown is still set to true below.
			if (!currentActivity.isFinishing()) {
				alert.show();
			}
			isShown = true;

			break;

		case LIST_DIALOG:
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setItems(listItems, new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int item) {
					isShown = false;
					// Here the handler must not be null, and the index of the chosen item is not
					// passed on.
					handler.handleDialog(type, LIST_ITEM_ACTION);
				}
			});

			if (alert != null && alert.isShowing()) {
				dismiss(alert);
			}

			alert = builder.create();
			if (!currentActivity.isFinishing()) {
				alert.show();
			}
			isShown = true;
			break;

		case SIMPLE_CHECKBOX_DIALOG:
			isShown = true;
			if (preferences.getBooleanPreference("displayFullscreen")) {
				dialog = new Dialog(currentActivity, R.style.dialog_style);
			} else {
				dialog = new Dialog(currentActivity, R.style.dialog_style_not_full_screen);
			}
			dialog.setContentView(R.layout.dialog_checkbox);
			// This dialog is always cancelable, whatever the cancelable argument says.
			dialog.setCancelable(true);

			if (message != null && !message.equals("")) {
				TextView messageLabel = ((TextView) dialog.findViewById(R.id.message));
				messageLabel.setText(message);
			} else {
				dialog.findViewById(R.id.message).setVisibility(View.GONE);

			}

			final LinearLayout buttonsHolderCheckBoxDialog = (LinearLayout) dialog.findViewById(R.id.buttons_holder);
			final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.dialog_checkbox);
			Button positiveAction = (Button) dialog.findViewById(R.id.positive_button);

			positiveAction.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					isShown = false;
					// The check box state is passed as 1 when checked and -1 otherwise; this click
					// does not dismiss the dialog, so it stays open unless the handler closes it.
					handler.handleDialog(type, POSITIVE_BUTTON_ACTION, (checkBox.isChecked() ? 1 : -1));
				}
			});
			positiveAction.setText(buttons[0]);
			positiveAction.setVisibility(View.VISIBLE);

			if (noOfButtons > 1) {
				// The weight sum matches the number of visible buttons so each gets an equal
				// share, e.g. 2 buttons take half the width each.
				buttonsHolderCheckBoxDialog.setWeightSum(2f);

				Button negative = (Button) dialog.findViewById(R.id.negative_button);
				(dialog.findViewById(R.id.dialog_positive_button_separator)).setVisibility(View.VISIBLE);
				negative.setVisibility(View.VISIBLE);
				negative.setText(buttons[1]);
				negative.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						isShown = false;
						// The dialog is dismissed before the handler runs, so the handler may open
						// a new dialog on this instance.
						dismiss(DialogView.this.dialog);
						handler.handleDialog(type, NEGATIVE_BUTTON_ACTION, (checkBox.isChecked() ? 1 : -1));
					}
				});
			}

			if (!currentActivity.isFinishing()) {
				dialog.show();
			}
			break;

		case PROGRESS_DIALOG:
			isShown = true;
			progress.setTitle(title);
			progress.setMessage(message);
			progress.setIndeterminate(true);
			progress.setCancelable(cancelable);
			if (!currentActivity.isFinishing()) {
				progress.show();
			}

			break;

		case WHITE_EDIT_TEXT_DIALOG:
			isShown = true;
			if (preferences.getBooleanPreference("displayFullscreen")) {
				dialog = new Dialog(currentActivity, R.style.dialog_style);
			} else {
				dialog = new Dialog(currentActivity, R.style.dialog_style_not_full_screen);
			}
			dialog.setContentView(R.layout.dialog_white_edit_box);
			dialog.setCancelable(true);

			if (title != null && !title.equals("")) {
				((TextView) dialog.findViewById(R.id.title)).setText(title);
				dialog.findViewById(R.id.title).setSelected(true);
			} else {
				dialog.findViewById(R.id.title).setVisibility(View.GONE);
				dialog.findViewById(R.id.dialog_blue_separator).setVisibility(View.GONE);
			}

			if (message != null && !message.equals("")) {
				TextView messageLabel = ((TextView) dialog.findViewById(R.id.message));
				messageLabel.setText(message);
			} else {
				dialog.findViewById(R.id.message).setVisibility(View.GONE);
			}

			textBox = (EditText) dialog.findViewById(R.id.dialog_edit_box);
			textBox.setText(textBoxContent);

			// Selecting the preset text lets the first keystroke replace it.
			textBox.selectAll();

			LinearLayout buttonsHolderEditTextDialog = (LinearLayout) dialog.findViewById(R.id.buttons_holder);
			buttonsHolderEditTextDialog.setWeightSum(1.0f);
			Button positiveButton = (Button) dialog.findViewById(R.id.positive_button);
			positiveButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					isShown = false;
					dismiss(DialogView.this.dialog);
					handler.handleDialog(type, POSITIVE_BUTTON_ACTION);
				}
			});
			positiveButton.setText(buttons[0]);
			positiveButton.setVisibility(View.VISIBLE);
			if (noOfButtons > 1) {
				buttonsHolderEditTextDialog.setWeightSum(2.0f);

				Button negative = (Button) dialog.findViewById(R.id.negative_button);
				(dialog.findViewById(R.id.dialog_positive_button_separator)).setVisibility(View.VISIBLE);
				negative.setVisibility(View.VISIBLE);
				negative.setText(buttons[1]);
				negative.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						isShown = false;
						dismiss(DialogView.this.dialog);
						handler.handleDialog(type, NEGATIVE_BUTTON_ACTION);
					}
				});
			}

			if (noOfButtons > 2) {
				buttonsHolderEditTextDialog.setWeightSum(3.0f);

				Button neutral = (Button) dialog.findViewById(R.id.neutral_button);
				(dialog.findViewById(R.id.dialog_neutral_button_separator)).setVisibility(View.VISIBLE);
				neutral.setVisibility(View.VISIBLE);
				neutral.setText(buttons[2]);
				neutral.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						isShown = false;
						dismiss(DialogView.this.dialog);
						handler.handleDialog(type, NEUTRAL_BUTTON_ACTION);
					}
				});
			}
			if (!currentActivity.isFinishing()) {
				dialog.show();
			}
			InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The soft keyboard is forced open so the user can type at once; it is toggled even if
			// the show above was skipped.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

			break;

		case WHITE_SIMPLE_DIALOG:
		case WHITE_SIMPLE_UPDATE_DIALOG:
		case WHITE_SIMPLE_DOWNLOAD_FREE_MAP_DIALOG:

			if (preferences.getBooleanPreference("displayFullscreen")) {
				dialog = new Dialog(currentActivity, R.style.dialog_style);
			} else {
				dialog = new Dialog(currentActivity, R.style.dialog_style_not_full_screen);
			}
			dialog.setContentView(R.layout.dialog_white_buttons);
			dialog.setCancelable(cancelable);
			// This cancel listener exists only for the three white simple types; a back press on
			// the splash screen closes that activity and stops pre-navigation.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					isShown = false;
					// if the dialog is shown over the splash screen, the splash activity is closed

					if (BaseActivity.currentActivity instanceof SplashActivity) {
						// This finishes the activity passed to createDialog, after checking the
						// static BaseActivity.currentActivity.
						currentActivity.finish();
					}

					// if the dialog is cancelled in PRE_NAVIGATION_MODE the navigation has to be
					// also stopped
					if (NavigationWorkflow.PRE_NAVIGATION_MODE) {
						NavigationWorkflow.getInstance().cancelPreNavigation();
					}
				}
			});

			isShown = true;

			if (title != null && !title.equals("")) {
				((TextView) dialog.findViewById(R.id.title)).setText(title);
				dialog.findViewById(R.id.title).setSelected(true);
			} else {
				dialog.findViewById(R.id.title).setVisibility(View.GONE);
				dialog.findViewById(R.id.dialog_blue_separator).setVisibility(View.GONE);
			}

			LinearLayout buttonsHolder = (LinearLayout) dialog.findViewById(R.id.buttons_holder);
			if (message != null && !message.equals("")) {
				TextView messageLabel = ((TextView) dialog.findViewById(R.id.message));
				messageLabel.setText(message);
			} else {
				dialog.findViewById(R.id.message).setVisibility(View.GONE);
				// The separator is hidden also when only the message is empty, not just the title.
				dialog.findViewById(R.id.dialog_blue_separator).setVisibility(View.GONE);
			}
			final Button positive = (Button) dialog.findViewById(R.id.positive_button);

			buttonsHolder.setWeightSum(1f);
			positive.setSelected(true);
			positive.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					isShown = false;
					dismiss(DialogView.this.dialog);
					handler.handleDialog(type, POSITIVE_BUTTON_ACTION);
				}
			});
			positive.setText(buttons[0]);
			positive.setVisibility(View.VISIBLE);
			if (noOfButtons > 1) {
				buttonsHolder.setWeightSum(2.0f);
				(dialog.findViewById(R.id.dialog_positive_button_separator)).setVisibility(View.VISIBLE);
				Button negative = (Button) dialog.findViewById(R.id.negative_button);

				negative.setVisibility(View.VISIBLE);
				negative.setText(buttons[1]);
				negative.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						isShown = false;
						dismiss(DialogView.this.dialog);
						// mark the current dialog as the free map download one, so dismiss() also closes that dialog
						if (DialogView.createDownloadFreeMapDialog != null && dialogType != DialogView.WHITE_SIMPLE_DOWNLOAD_FREE_MAP_DIALOG) {
							dialogType = DialogView.WHITE_SIMPLE_DOWNLOAD_FREE_MAP_DIALOG;
						}
						handler.handleDialog(type, NEGATIVE_BUTTON_ACTION);
					}
				});
			}

			if (noOfButtons > 2) {
				buttonsHolder.setWeightSum(3.0f);

				Button neutral = (Button) dialog.findViewById(R.id.neutral_button);
				(dialog.findViewById(R.id.dialog_neutral_button_separator)).setVisibility(View.VISIBLE);
				neutral.setVisibility(View.VISIBLE);
				neutral.setText(buttons[2]);
				neutral.setSelected(true);
				neutral.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						isShown = false;
						dismiss(DialogView.this.dialog);
						// mark the current dialog as the free map download one, so dismiss() also closes that dialog
						if (DialogView.createDownloadFreeMapDialog != null && dialogType != DialogView.WHITE_SIMPLE_DOWNLOAD_FREE_MAP_DIALOG) {
							dialogType = DialogView.WHITE_SIMPLE_DOWNLOAD_FREE_MAP_DIALOG;
						}
						handler.handleDialog(type, NEUTRAL_BUTTON_ACTION);
					}
				});
			}
			if (!currentActivity.isFinishing()) {
				dialog.show();
			}
			// Static references let other code close these dialogs later; they are shared by all
			// DialogView instances.
			if (type == WHITE_SIMPLE_UPDATE_DIALOG) {
				deleteOldDataDialog = dialog;
			} else if (type == WHITE_SIMPLE_DOWNLOAD_FREE_MAP_DIALOG) {
				createDownloadFreeMapDialog = dialog;
			}

			break;

		case WHITE_PROGRESS_DIALOG:

			if (preferences.getBooleanPreference("displayFullscreen")) {
				dialog = new Dialog(currentActivity, R.style.dialog_style);
			} else {
				dialog = new Dialog(currentActivity, R.style.dialog_style_not_full_screen);
			}
			dialog.setContentView(R.layout.dialog_white_loading);
			// The loading dialog can't be cancelled by the user; it closes only through dismiss(),
			// and its text can change through updateLoadingIndicatorMessage().
			dialog.setCancelable(false);
			isShown = true;

			if (title != null && !title.equals("")) {
				((TextView) dialog.findViewById(R.id.title)).setText(title);
				dialog.findViewById(R.id.title).setSelected(true);
			} else {
				dialog.findViewById(R.id.title).setVisibility(View.GONE);
				dialog.findViewById(R.id.dialog_blue_separator).setVisibility(View.GONE);
			}
			((TextView) dialog.findViewById(R.id.message)).setText(message);
			if (!currentActivity.isFinishing()) {
				dialog.show();
			}

			break;

		case PURCHASE_PUSHERS_DIALOG:

			isShown = true;
			if (preferences.getBooleanPreference("displayFullscreen")) {
				dialog = new Dialog(currentActivity, R.style.dialog_style);
			} else {
				dialog = new Dialog(currentActivity, R.style.dialog_style_not_full_screen);
			}
			dialog.setContentView(R.layout.dialog_purchase_push);
			dialog.setCancelable(false);
			TextView purchaseCountryTitle = (TextView) dialog.findViewById(R.id.purchase_country_title);
			purchaseCountryTitle.setText(message);

			TextView purchaseBrowsingText = (TextView) dialog.findViewById(R.id.purchase_browsing_text);
			// The message is used twice, as the title and after the browsing label.
			purchaseBrowsingText.setText(currentActivity.getResources().getString(R.string.purchase_push_browsing_label) + " " + message);

			final CheckBox checkBoxAskAgain = (CheckBox) dialog.findViewById(R.id.dialog_checkbox);

			Button purchaseCountryButton = (Button) dialog.findViewById(R.id.purchase_country_button);
			purchaseCountryButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					isShown = false;
					handler.handleDialog(type, DialogView.POSITIVE_BUTTON_ACTION, (checkBoxAskAgain.isChecked() ? 1 : -1));
				}
			});
			// The purchase buttons never dismiss the dialog themselves; the handler gets the check
			// box state as 1 or -1.
			purchaseCountryButton.setText(currentActivity.getResources().getString(R.string.purchase_label) + " " + buttons[0]);
			purchaseCountryButton.setVisibility(View.VISIBLE);

			Button purchaseContinentButton = (Button) dialog.findViewById(R.id.purchase_continent_button);
			purchaseContinentButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					isShown = false;
					handler.handleDialog(type, DialogView.NEUTRAL_BUTTON_ACTION, (checkBoxAskAgain.isChecked() ? 1 : -1));
				}
			});
			// The array must hold at least two entries here; a null second entry hides the
			// continent button.
			if (buttons[1] != null) {
				purchaseContinentButton.setText(currentActivity.getResources().getString(R.string.purchase_label) + " " + buttons[1]);
				purchaseContinentButton.setVisibility(View.VISIBLE);
			} else {
				purchaseContinentButton.setVisibility(View.GONE);
			}

			Button noThanksButton = (Button) dialog.findViewById(R.id.purchase_no_thanks_button);
			noThanksButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					isShown = false;
					handler.handleDialog(type, DialogView.NEGATIVE_BUTTON_ACTION, (checkBoxAskAgain.isChecked() ? 1 : -1));
				}
			});
			noThanksButton.setVisibility(View.VISIBLE);

			if (!currentActivity.isFinishing()) {
				dialog.show();
			}

			break;

		default:
			break;
		}
	}

	/**
	 * @return - true if the dialog is shown on the screen
	 */
	public boolean isShown() {
		return isShown;
	}

	/**
	 * Lets callers correct the flag when the dialog was closed by some other means.
	 */
	public void setShown(final boolean isShown) {
		this.isShown = isShown;
	}

	/**
	 * @return - the text from the edit box, if is present at the dialog
	 */
	public String getTextBoxContent() {
		// Null until an edit box dialog has been built on this instance; afterwards the last box's
		// text is returned even once the dialog is closed.
		return textBox == null ? null : textBox.getText().toString();
	}

	public Dialog getDialog() {
		return dialog;
	}

	/**
	 * Closes the dialog
	 */
	public void dismiss() {
		// Android throws IllegalArgumentException when a dialog's window is no longer attached,
		// e.g. after its activity was destroyed; that is only logged.
		try {
			if (alert != null) {
				alert.dismiss();
			}
			if (progress != null) {
				progress.dismiss();
			}

			// All three kinds are closed whatever type was shown last.
			if (dialog != null) {
				dialog.dismiss();
			}

			/* close the free map download dialog too, if it belongs to this dialog */
			if (createDownloadFreeMapDialog != null && dialogType == DialogView.WHITE_SIMPLE_DOWNLOAD_FREE_MAP_DIALOG) {
				createDownloadFreeMapDialog.dismiss();
				createDownloadFreeMapDialog = null;
			}
		} catch (IllegalArgumentException ex) {
			Logging.writeLog(DialogView.class.getSimpleName(), "Exception message = " + ex.getMessage(), Logging.LOG_DEBUG);
		}
		// The flag is cleared even if dismissing threw.
		isShown = false;
	}


	/**
	 * Method used for updating the message at the loading dialog
	 * 
	 * @param message - the new message
	 */
	public void updateLoadingIndicatorMessage(String message) {
		// The current custom dialog's layout must contain a TextView with id message.
		if (dialog != null && dialog.isShowing()) {
			TextView messageLabel = ((TextView) dialog.findViewById(R.id.message));
			messageLabel.setText(message);
		}
	}

	/**
	 * Dismiss the dialog for AlertDialog and Dialog
	 * 
	 * @param dialogObject
	 *            the dialog to close (AlertDialog or Dialog)
	 */
	private void dismiss(Object dialogObject) {
		if (dialogObject != null) {
			try {
				// AlertDialog extends Dialog, so every Dialog reaches one of these branches; other
				// objects are ignored.
				if (dialogObject instanceof AlertDialog) {
					((AlertDialog) dialogObject).dismiss();
				} else if (dialogObject instanceof Dialog) {
					((Dialog) dialogObject).dismiss();
				}
			} catch (IllegalArgumentException ex) {
				Logging.writeLog(DialogView.class.getSimpleName(), "Exception message = " + ex.getMessage(), Logging.LOG_DEBUG);
			}
		}
	}
}
