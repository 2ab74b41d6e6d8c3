package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.sync.GetReportedBugsTask;
import com.zentatec.forevermapngtrial.model.ReportedBug;
import com.zentatec.forevermapngtrial.ui.custom.adapter.ReportBugsListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;

import java.util.Collections;
import java.util.List;

/**
 * ReportedBugsActivity is the activity that launches once the user select the
 * Reported Bugs menu from the menu panel.
 */
public class ReportedBugsActivity extends BaseActivity {

    private static final String TAG = "ReportedBugsActivity";

    /**
     * request code for the login activity
     */
    private static int REPORTED_BUGS_RESULT_ID = 77;

    /**
     * reported bugs loading dialog
     */
    private DialogView loadingDialog;

    /**
     * if server call already started
     */
    public static boolean bugTaskRunning = false;

    /**
     * the details screen layout
     */
    private ScrollView bugDetailsScreenLayout;

    /**
     * Application specific preferences.
     */
    private ApplicationPreferences preferences;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.reported_bugs_activity);
        // preferences is assigned on every path, and onResume reads it.
        this.preferences = ((ForeverMapApplication) getApplication()).getApplicationPreferences();
        if (mustCloseAllActivities) {
            if (!sdCardDialogAlreadyShown) {
                showSDCardMountedDialog();
            } else {
                finish();
            }
        } else {
            currentActivity = this;
            addActivity(this, ReportedBugsActivity.class);
            setActivityTitle(getResources().getString(R.string.menu_bar_item_reported_bugs));
            // The bug request is started from here, and only when the app is online and the
            // internet is reachable.
            createInternetConnectionDialog();
        }
    }

    /**
     * Method called when the user receives the reported bugs from the server.
     * They are sorted and displayed on the screen
     *
     * @param result
     *            mapped reported bugs list
     */
    public void onReceivedReportedBugs(List<ReportedBug> result) {
        // A null result and an empty result both show the empty layout. In every case the loading
        // dialog is closed and the running flag is cleared.
        if (result != null && result.size() > 0) {
            populateBugsList(result);
        } else {
            // show the empty reported bugs layout
            View emptyLayout = findViewById(R.id.empty_reported_bugs);
            emptyLayout.setVisibility(View.VISIBLE);
        }

        if (loadingDialog != null && loadingDialog.isShown()) {
            loadingDialog.dismiss();
        }
        bugTaskRunning = false;
    }

    /**
     * Adds the reported bugs to the list and sort them
     *
     * @param coll
     *            the reported bug collection
     */
    private void populateBugsList(List<ReportedBug> coll) {
        // The list is sorted in place, newest first, before the adapter receives it.
        sortBugsListByDate(coll);
        ReportBugsListAdapter reportedBugsAdapter = new ReportBugsListAdapter(currentActivity,
                10, coll);
        ListView repBugsList = (ListView) findViewById(R.id.list_view_reported_bugs);
        repBugsList.setAdapter(reportedBugsAdapter);
        repBugsList.setVerticalFadingEdgeEnabled(true);
    }

    /**
     * Sorts the bugs list by date using the date object to perform comparison
     */
    private void sortBugsListByDate(List<ReportedBug> coll) {
        ReportedBugComparator bugComp = new ReportedBugComparator();
        Collections.sort(coll, bugComp);
    }

    /**
     * Gets the reported bugs from the server based on the username. If the user
     * is not logged in, then a message is shown asking him to login
     */
    public void getReportedBugs() {
        // bugTaskRunning is static, so one request at a time is allowed across all instances. It
        // is set only once a task has started and cleared only in onReceivedReportedBugs.
        if (!bugTaskRunning) {
            // show loading data dialog
            loadingDialog = new DialogView();
            // The loading dialog opens before the login check. The not-logged-in path closes it
            // again in createNotLoggedInDialog.
            loadingDialog.createDialog(currentActivity, (byte) 7, null,
                    getString(R.string.loading_data), null, null, null, true, (String) null);

            // A userAccount value of -1 is the not-logged-in case; no server request is made and
            // the login prompt is shown.
            if (preferences.getIntPreference("userAccount") != -1) {
                String currentUser = preferences.getStringPreference("username");
                Logging.writeLog(TAG, "start the getReportedBugs() server request", Logging.LOG_DEBUG);
                GetReportedBugsTask getBugsTask = new GetReportedBugsTask(currentUser);
                getBugsTask.execute();
                bugTaskRunning = true;
            } else {
                Logging.writeLog(TAG, "user not logged in", Logging.LOG_DEBUG);
                createNotLoggedInDialog();
            }
        }
    }

    /**
     * Creates a dialog that is shown when the user is reading the reported bugs
     * and he is not logged into the application.
     */
    private void createNotLoggedInDialog() {
        if (loadingDialog != null && loadingDialog.isShown()) {
            loadingDialog.dismiss();
        }
        final DialogView dialogView = new DialogView();
        Resources resources = getResources();
        dialogView.createDialog(this, (byte) 6,
                resources.getString(R.string.reported_bug_not_logged_in_message_title),
                resources.getString(R.string.reported_bug_not_logged_in_message_description), new DialogHandler() {
                    @Override
                    public void handleDialog(byte type, byte eventType, int... args) {
                        // Cancel (11) closes the dialog and the screen. Log in (12) opens the
                        // account screen, whose result comes back in onActivityResult.
                        if (eventType == 11) {
                            dialogView.dismiss();
                            finish();
                        } else if (eventType == 12) {
                            startLoginActivity();
                        }
                    }
                }, null, null, false, resources.getString(R.string.cancel_label),
                resources.getString(R.string.reported_bug_log_in_label));
    }

    protected void startLoginActivity() {
        Logging.writeLog(TAG, "start the LoginActivity", Logging.LOG_DEBUG);
        Intent startAccountActivity = new Intent(this, AccountActivity.class);
        startActivityForResult(startAccountActivity, REPORTED_BUGS_RESULT_ID);
    }

    /**
     * Any outcome other than RESULT_OK for REPORTED_BUGS_RESULT_ID, including a cancelled login,
     * finishes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logging.writeLog(TAG, "back from login activity with result " + resultCode, Logging.LOG_DEBUG);
        super.onActivityResult(requestCode, resultCode, data);
        // currentActivity is set back to this screen before getReportedBugs, which hands it to the
        // loading dialog.
        currentActivity = this;
        if (requestCode == REPORTED_BUGS_RESULT_ID && resultCode == RESULT_OK) {
            getReportedBugs();
        } else {
            finish();
        }
    }

    /**
     * Shows the offline mode or the no Internet connection dialog if needed,
     * otherwise requests the reported bugs.
     */
    public void createInternetConnectionDialog() {
        DialogView noInternetConnectionDialog = new DialogView();
        Resources resources = getResources();
        // Offline mode is checked before connectivity, so an offline app gets the offline-mode
        // dialog even when a network is available.
        if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
            showOfflineModeDialog(false, false, false);
        } else if (!NetworkUtils.isInternetAvailable(currentActivity)) {
            // show no internet connection dialog
            createNoInternetConnectionDialog(false, false);
        } else {
            getReportedBugs();
        }
    }

    /**
     * Used to show the bug details screen from the list menu
     *
     * @param currentBug
     *            the bug whose details are shown
     */
    public void showBugDetailsScreen(ReportedBug currentBug) {
        Logging.writeLog(TAG, "show bug details screen", Logging.LOG_DEBUG);

        // The list and the details share the screen. The list is hidden here, and
        // removeBugDetailsScreen shows it again.
        findViewById(R.id.list_view_reported_bugs).setVisibility(View.GONE);
        showBackButton(true);
        setActivityTitle(getResources().getString(R.string.bug_details));

        bugDetailsScreenLayout = (ScrollView) findViewById(R.id.bug_details_screen);
        bugDetailsScreenLayout.setVisibility(View.VISIBLE);

        setBugDetailsTexts(currentBug);
    }

    private void setBugDetailsTexts(final ReportedBug currentBug) {
        ((TextView) findViewById(R.id.top_status_title)).setText(getResources().getString(
                R.string.reported_bug_default_top_title_status)
                + " " + currentBug.status);
        ((TextView) findViewById(R.id.status_title)).setText("# " + currentBug.id + " - " + currentBug.getType());
        // Street and city are joined with a single space, e.g. "Main St" and "Springfield" give
        // "Main St Springfield". When both are empty, the two address views are cleared.
        String street = currentBug.streetAdress, city = currentBug.cityAddress;
        if (street != null && street.length() > 0) {
            if (city != null && city.length() > 0) {
                // both street and city are not empty
                ((TextView) findViewById(R.id.status_title_second)).setText(street + " " + city);
                ((TextView) findViewById(R.id.bug_address)).setText(street + " " + city);
            } else {
                // only the street is filled
                ((TextView) findViewById(R.id.status_title_second)).setText(street);
                ((TextView) findViewById(R.id.bug_address)).setText(street);
            }
        } else if (city != null && city.length() > 0) {
            // only city is available
            ((TextView) findViewById(R.id.status_title_second)).setText(city);
            ((TextView) findViewById(R.id.bug_address)).setText(city);
        } else {
            ((TextView) findViewById(R.id.status_title_second)).setText("");
            ((TextView) findViewById(R.id.bug_address)).setText("");
        }
        ((TextView) findViewById(R.id.bug_date)).setText(currentBug.getCreationDateString());
        ((TextView) findViewById(R.id.bug_coordinates))
                .setText(currentBug.getPointX() + " / " + currentBug.getPointY());
        ((TextView) findViewById(R.id.description_title)).setText(currentBug.description);
    }

    /**
     * When the user presses the back button, we have to show back the reported
     * bugs list
     */
    public void removeBugDetailsScreen() {
        Logging.writeLog(TAG, "close bug details screen", Logging.LOG_DEBUG);

        showBackButton(false);
        setActivityTitle(getResources().getString(R.string.menu_bar_item_reported_bugs));
        // bugDetailsScreenLayout is assigned only in showBugDetailsScreen. onBackPressed calls
        // this method only when that layout is non-null and visible.
        bugDetailsScreenLayout.setVisibility(View.GONE);
        findViewById(R.id.list_view_reported_bugs).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is read again on every resume because the preference can change while this
        // screen is paused.
        mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (!sdCardDialogAlreadyShown) {
                showSDCardMountedDialog();
            } else {
                finish();
            }
        }

        startDownloadStatusesActivityWhenFromNotification();
    }

    @Override
    protected void onDestroy() {
        removeActivity(ReportedBugsActivity.class);

        super.onDestroy();

        // A loading dialog still open when the screen is destroyed is dismissed here, after the
        // base teardown.
        if (loadingDialog != null && loadingDialog.isShown()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always closes the loading dialog first. It then leaves the details view if that is
        // showing, and otherwise does the default back action.
        if (loadingDialog != null && loadingDialog.isShown()) {
            loadingDialog.dismiss();
        }
        if (bugDetailsScreenLayout != null && bugDetailsScreenLayout.getVisibility() == View.VISIBLE) {
            removeBugDetailsScreen();
        } else {
            super.onBackPressed();
        }
    }
}
