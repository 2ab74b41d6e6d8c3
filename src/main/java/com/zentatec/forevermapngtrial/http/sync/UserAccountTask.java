/*
 * Runs one account request in the background (password reset, sign-up or login) against the map
 * service and reacts to the outcome on the UI thread. The constructor captures the credentials and
 * the request type. doInBackground builds a URL-encoded query string, sends it with an Apache HTTP
 * client that has 3-second timeouts, and lets serverRequestFinished set the result flags. Those
 * flags (badRequest, invalidArguments, resultsOk, errorCode) and sessionId are the state the
 * worker thread hands to onPostExecute. onPostExecute turns them into toasts, AccountActivity
 * screen changes, saved preferences and, after a login, a favorites-merge dialog. Every UI and
 * resource access goes through the static BaseActivity.currentActivity, so an activity must be
 * current both when the task is built and when it finishes.
 */
package com.zentatec.forevermapngtrial.http.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.HTTPRequest;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.ui.activity.AccountActivity;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.FavoritesActivity;
import com.zentatec.forevermapngtrial.ui.activity.ReportedBugsActivity;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.jsonparsing.LoginJsonParsingData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Check the user name and pass and log in centralized email sign up this class extends AsyncTask for to execute in background
 */
public class UserAccountTask extends AsyncTask<Void, Void, HttpResponse> {

    /**
     * HTTP status codes 400, 401 and 404, which serverRequestFinished treats as rejected input.
     * Only 404 also records errorCode, so onPostExecute can show its own message for it.
     */
    private static final int HTTPCODE_ERROR1 = 400, HTTPCODE_ERROR2 = 401, HTTPCODE_ERROR3 =
            404;

    /**
     * Placeholder sent as email.tokenPlaceholder and appended to the end of both landing URLs, so
     * the two values share the same marker text.
     */
    private static final String TOKEN_STRING = "__TOKEN__";

    /**
     * Request type for a password reset by email. It is sent as a POST and uses the email field
     * only.
     */
    public static final int CHANGE_FORGOTTEN_PASSWORD = 1;

    /**
     * Request type for sign-up. It is sent as a POST and uses the username, email and password
     * fields.
     */
    public static final int CREATE_ZENTATEC_ACCOUNT = 2;

    /**
     * Request type for login. It is the only type sent as a GET, and the only one whose success is
     * handled by onLoginPostExecute.
     */
    public static final int LOGIN_INTO_ZENTATEC_ACCOUNT = 3;

    /**
     * Sent unchanged as auth.device.codeClass next to the device code, for both login and sign-up.
     */
    private static final String DEVICE_CODE_CLASS = "SKO2";

    /**
     * to check if it;s good or bad request
     */
    private boolean badRequest, resultsOk, invalidArguments, dialogIsShown;

    /**
     * Stays 0 unless the server answers 404. onPostExecute checks it before badRequest, because a
     * 404 also sets badRequest.
     */
    private int errorCode;

    /**
     * Query string built by setRequestParams. buildConnectionUrl reads it right after the build,
     * so it is only valid after setRequestParams has run.
     */
    private String reqParams;

    /**
     * Application preference store, fetched once in the constructor and used for the connectivity
     * switch, the locale and the saved login.
     */
    private ApplicationPreferences preferences;

    /**
     * sessionId starts null and is only set by serverRequestFinished after a successful API
     * response. storeUserData leaves the stored session id untouched while it is still null.
     */
    private String username, password, email, sessionId;

    /**
     * request type: 1 - Change forgotten password 2 - create account 3 - login into a user profile
     */
    private int requestType;

    /**
     * view used for building the dialog
     */
    private DialogView dialogView = new DialogView();

    /**
     * True when the activity that started the current one for a result is ReportedBugsActivity. In
     * that case the login hands a result back instead of opening FavoritesActivity.
     */
    private boolean fromReportedBugs;

    /**
     * Instantiates a new account task.
     *
     * @param username    - used by signin
     * @param email       - used by signup & change password
     * @param password    - used by signin & signup
     * @param requestType - request type
     */
    public UserAccountTask(String username, String email, String password, int requestType) {
        // Reads the application from the current activity. The constructor therefore needs
        // BaseActivity.currentActivity to be non-null and must run where that activity is
        // reachable.
        final ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
        preferences = mapApp.getApplicationPreferences();
        this.username = username;
        this.email = email;
        this.password = password;
        // A new task starts with no error code. The other flags keep their Java default of false
        // until a response or exception sets them.
        errorCode = 0;
        this.requestType = requestType;
    }

    /**
     * Sets the default user data
     */
    public static void setUserPreferencesToDefault() {
        // Static so the sign-out paths, including the dialog callbacks, can reset the account
        // without a task instance. The account id becomes -1 and the name, password and session
        // become empty strings, then everything is saved in one call.
        ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();
        ApplicationPreferences preferences = mapApp.getApplicationPreferences();
        preferences.setPreference("username", "");
        preferences.setPreference("userAccount", -1);
        preferences.setPreference("password", "");
        preferences.setPreference("sessionid", "");
        preferences.savePreferences();
    }

    /**
     * Gets the email locale.
     *
     * @return the email locale
     */
    private String getEmailLocale() {
        // Joins the selected language and country with an underscore. For example, "de" and "AT"
        // give "de_AT". It is sent twice, as resp.locale and email.locale.
        final String languageCode = preferences.getStringPreference("selectedLanguage");
        final String countryCode = preferences.getStringPreference("selectedCountry");
        String emailLocale = languageCode + "_" + countryCode;
        return emailLocale;
    }

    /**
     * run this on the background thread
     */
    @Override
    protected HttpResponse doInBackground(Void... request) {
        // When the connectivity preference is off, no request is sent and every flag stays at its
        // default. onPostExecute then shows nothing, and onLoginPostExecute checks the same
        // preference again.
        if (preferences.getBooleanPreference("networkConnectivityStatusEnabled")) {
            executeRequest();
        }
        // The response is never passed on through the result. onPostExecute works only from the
        // fields that executeRequest and serverRequestFinished set on this thread.
        return null;
    }

    /**
     * Gets the IP address.
     *
     * @return the IP address
     */
    private String getIPAddress() {
        try {
            // Walks every network interface and, within each one, every address. It returns the
            // first non-loopback address in enumeration order, which may be IPv4 or IPv6 depending
            // on the order the system reports.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                        enumIpAddr.hasMoreElements(); ) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            // On SocketException, or when only loopback addresses exist, the method falls through
            // and returns an empty string. That empty string is then sent as req.source.
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * function to execute a request and store the results
     */
    public HttpResponse executeRequest() {

        // Builds the full URL before choosing the method, because all parameters travel in the
        // query string for both GET and POST.
        final String connection = buildConnectionUrl();
        HttpRequestBase httpRequest = null;
        // Login is a GET. Password reset and sign-up are POSTs that carry the form content-type
        // header, with their parameters still in the URL.
        if (requestType == LOGIN_INTO_ZENTATEC_ACCOUNT) {
            httpRequest = new HttpGet(connection);
        } else {
            httpRequest = new HttpPost(connection);
            httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded; utf-8");
        }

        // The shared request headers are added after the method-specific Content-Type, for either
        // request method.
        ForeverMapUtils.addHeaderToRequestUrl(httpRequest);

        final HttpParams httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        final int timeoutConnection = 3000;
        // Both timeouts are 3000 ms. A dead server fails after 3 s of connecting, and a stalled
        // reply fails after 3 s without data; either case lands in the IOException branch.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        final int timeoutSocket = 3000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        try {
            // serverRequestFinished runs on this background thread and sets the flags before the
            // response is returned. This happens before onPostExecute reads the flags on the UI
            // thread.
            final HttpResponse response = httpClient.execute(httpRequest);
            serverRequestFinished(response);
            return response;
        } catch (ClientProtocolException e) {
            // Network or protocol failures set only badRequest, not invalidArguments. For reset
            // and sign-up, onPostExecute then shows no message.
            badRequest = true;
            e.printStackTrace();
        } catch (IOException e) {
            badRequest = true;
            e.printStackTrace();
        } finally {
            // The connection manager is shut down after both success and failure, so a fresh
            // client is built for every request.
            httpClient.getConnectionManager().shutdown();
        }
        if (!badRequest) {
            invalidArguments = false;
            resultsOk = true;
        }

        return null;
    }

    /**
     * called when a request is finished and a response was received
     *
     * @param result the result
     */
    private void serverRequestFinished(HttpResponse result) {
        // Only 200, 400, 401 and 404 change state. Any other status, such as 500, leaves every
        // flag false, so onPostExecute takes none of its branches.
        final int statusCode = result.getStatusLine().getStatusCode();
        switch (statusCode) {
            case HttpStatus.SC_OK:
                final LoginJsonParsingData parsedData = new LoginJsonParsingData();

                try {
                    // Parses the JSON body into the API status and session id. The HTTP 200 alone
                    // is not treated as success.
                    parsedData.parseJsonData(result.getEntity().getContent());
                    final ServerStatusResponse currentResponse = parsedData.getStatusResponse();

                    // Success needs both an uncancelled task and the OK API code. Example: 200
                    // with a non-OK API code sets badRequest and invalidArguments, and the user
                    // sees the invalid-arguments or incorrect-email toast.
                    if (!isCancelled()
                            && currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_OK) {
                        resultsOk = true;
                        // if the user correctly connects to its profile, the sessionId is returned
                        sessionId = parsedData.getSessionId();
                        invalidArguments = false;
                    } else {
                        badRequest = true;
                        invalidArguments = true;
                    }
                } catch (IllegalStateException e) {
                    // A body that cannot be read marks the request bad without setting
                    // invalidArguments, so this failure produces no message.
                    e.printStackTrace();
                    badRequest = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    badRequest = true;
                }
                break;
            case HTTPCODE_ERROR1:
            case HTTPCODE_ERROR2:
            case HTTPCODE_ERROR3:
                // All three codes are reported as invalid input. Only 404 is singled out through
                // errorCode, for the "already exists" and "not in database" messages.
                resultsOk = false;
                badRequest = true;
                invalidArguments = true;
                if (statusCode == HTTPCODE_ERROR3) {
                    errorCode = 404;
                }
                break;
            default:
                break;
        }
    }

    /**
     * run this on the UI thread
     *
     * @param result the HttpResponse
     */
    @Override
    protected void onPostExecute(HttpResponse result) {
        // Login has its own handler. For the other two types, the order below matters: the 404
        // check comes before badRequest because a 404 sets both, and badRequest comes before
        // resultsOk.
        if (requestType == LOGIN_INTO_ZENTATEC_ACCOUNT) {
            onLoginPostExecute();
        } else if (errorCode == 404) {
            // The same 404 means different things per type. For sign-up it is shown as an existing
            // username. For password reset it means the email is unknown.
            if (requestType != CHANGE_FORGOTTEN_PASSWORD) {
                Toast.makeText(
                        BaseActivity.currentActivity,
                        BaseActivity.currentActivity
                                .getResources().getString(
                                        R.string.username_already_exists_label),
                        Toast.LENGTH_SHORT).show();
                // Exact class comparison, so these screen updates are skipped when the current
                // activity is anything other than AccountActivity itself, including a subclass.
                // The toast is still shown.
                if (BaseActivity.currentActivity.getClass() == AccountActivity.class) {
                    ((AccountActivity) BaseActivity.currentActivity).emptyTextFields();
                    ((AccountActivity) BaseActivity.currentActivity).emailEditText
                            .requestFocus();
                    ((AccountActivity) BaseActivity.currentActivity)
                            .displayAccountScreens(6);
                }
            } else {
                // For a reset rejected with 404, the AccountActivity reset form is cleared through
                // resetZentatecPassword.
                Toast.makeText(
                        BaseActivity.currentActivity,
                        BaseActivity.currentActivity.getResources().getString(
                                R.string.email_not_in_database),
                        Toast.LENGTH_SHORT).show();
                if (BaseActivity.currentActivity.getClass() == AccountActivity.class)
                    ((AccountActivity) BaseActivity.currentActivity).resetZentatecPassword();
            }
        } else if (badRequest) {
            // A bad request without invalidArguments, which comes from a network or parse failure,
            // falls through silently.
            if (invalidArguments) {
                // For sign-up the message is generic. For password reset, rejected input is
                // reported as an incorrect email and the reset form is reset.
                if (requestType != CHANGE_FORGOTTEN_PASSWORD) {
                    Toast.makeText(
                            BaseActivity.currentActivity,
                            BaseActivity.currentActivity.getResources()
                                    .getString(R.string.invalid_arguments_message),
                            Toast.LENGTH_SHORT).show();
                    if (BaseActivity.currentActivity.getClass() == AccountActivity.class)
                        ((AccountActivity) BaseActivity.currentActivity)
                                .displayAccountScreens(6);

                } else {
                    Toast.makeText(
                            BaseActivity.currentActivity,
                            BaseActivity.currentActivity.getResources().getString(
                                    R.string.incorrect_email_label), Toast.LENGTH_SHORT).show();
                    if (BaseActivity.currentActivity.getClass() == AccountActivity.class)
                        ((AccountActivity) BaseActivity.currentActivity).resetZentatecPassword();
                }
            }

        } else if (resultsOk) {
            // Only sign-up moves to another account screen on success. A successful reset only
            // shows a long toast telling the user a mail was sent.
            if (requestType == CREATE_ZENTATEC_ACCOUNT) {
                Toast.makeText(
                        BaseActivity.currentActivity,
                        BaseActivity.currentActivity.getResources().getString(
                                R.string.registration_succesful_label),
                        Toast.LENGTH_SHORT).show();
                if (BaseActivity.currentActivity.getClass() == AccountActivity.class)
                    ((AccountActivity) BaseActivity.currentActivity)
                            .displayAccountScreens(5);
            } else if (requestType == CHANGE_FORGOTTEN_PASSWORD) {
                Toast.makeText(
                        BaseActivity.currentActivity,
                        BaseActivity.currentActivity.getResources().getString(
                                R.string.reset_password_sent_mail),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds the connection url.
     *
     * @return the connection url string
     */
    private String buildConnectionUrl() {
        // Fills reqParams first. The returned URL is the server base for this request type
        // followed directly by that query string.
        setRequestParams();

        String connectionUrlBase = null;

        // Each request type asks HTTPRequest for its own base by a fixed index. The login index
        // differs from the two email-based types.
        switch (requestType) {
            case CHANGE_FORGOTTEN_PASSWORD:
                connectionUrlBase =
                        HTTPRequest.getInstance()
                                .getConnectionUrlBase(15);
                break;
            case CREATE_ZENTATEC_ACCOUNT:
                connectionUrlBase =
                        HTTPRequest.getInstance()
                                .getConnectionUrlBase(14);
                break;
            case LOGIN_INTO_ZENTATEC_ACCOUNT:
                connectionUrlBase =
                        HTTPRequest.getInstance()
                                .getConnectionUrlBase(8);
                break;

            default:
                break;
        }

        // An unknown request type leaves the base null, and string concatenation then turns it
        // into the text "null".
        return connectionUrlBase + reqParams.toString();
    }

    /**
     * Sets the request params.
     */
    private void setRequestParams() {
        final StringBuilder sb = new StringBuilder();

        // Used only when the package lookup fails. Otherwise the installed versionName replaces
        // it.
        String appVersion = "4.1";
        try {
            appVersion =
                    BaseActivity.currentActivity.getPackageManager().getPackageInfo(
                            BaseActivity.currentActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is logged and the request continues with the fallback version, so the
            // lookup cannot stop the account request.
            Logging.writeLog(UserAccountTask.class.getSimpleName(), "Exception when take the application version: " + e.getMessage(), 0);
        }

        final StringBuilder optionalParams = new StringBuilder();
        String appName;
        // Both sides are the same literal, so the condition always holds and the trial app name is
        // the one sent.
        if ("trial".equals("trial")) {
            appName = BaseActivity.currentActivity.getResources().getString(R.string.app_name_trial);
        } else {
            appName = BaseActivity.currentActivity.getResources().getString(R.string.app_name);
        }

        // Client description shared by all request types: app name, version, device model, local
        // IP, OS name and version, and response locale. Every key and value is URL-encoded, and
        // the block ends with "&" so type-specific pairs can follow.
        optionalParams.append(Uri.encode("req.app.name")).append("=")
                .append(Uri.encode(appName)).append("&")
                .append(Uri.encode("req.app.version")).append("=")
                .append(Uri.encode(appVersion)).append("&")
                .append(Uri.encode("req.device.hardware")).append("=")
                .append(Uri.encode(Build.MODEL)).append("&")
                .append(Uri.encode("req.source")).append("=")
                .append(Uri.encode(getIPAddress())).append("&")
                .append(Uri.encode("req.device.os.name")).append("=")
                .append(Uri.encode("AndroidOS")).append("&")
                .append(Uri.encode("req.device.os.version")).append("=")
                .append(Uri.encode(Build.VERSION.RELEASE)).append("&")
                .append(Uri.encode("resp.locale")).append("=")
                .append(Uri.encode(getEmailLocale())).append("&");
        sb.append(optionalParams.toString());
        // Login adds credentials plus the device code and class. It is the only branch whose query
        // does not end in "&".
        if (requestType == LOGIN_INTO_ZENTATEC_ACCOUNT) {
            // username and password must be non-null here, because toString is called on them
            // before encoding.
            sb.append(Uri.encode("auth.username")).append("=").append(Uri.encode(username.toString())).append("&")
                    .append(Uri.encode("auth.password")).append("=")
                    .append(Uri.encode(password.toString())).append("&")
                    .append(Uri.encode("auth.device.code")).append("=")
                    .append(Uri.encode(ForeverMapUtils.getUserId())).append("&")
                    .append(Uri.encode("auth.device.codeClass")).append("=")
                    .append(Uri.encode(DEVICE_CODE_CLASS));
            reqParams = sb.toString();
        } else {
            // Both email-sending types add the email locale and the token placeholder. The
            // placeholder matches the end of the landing URL chosen below.
            sb.append(Uri.encode("email.locale")).append("=")
                    .append(Uri.encode(getEmailLocale())).append("&")
                    .append(Uri.encode("email.tokenPlaceholder")).append("=")
                    .append(Uri.encode(TOKEN_STRING)).append("&");
            switch (requestType) {
                // Password reset sends only the email and the reset landing URL. It uses
                // email.type to name the kind of mail.
                case UserAccountTask.CHANGE_FORGOTTEN_PASSWORD:
                    sb.append("&").append(Uri.encode("auth.email")).append("=")
                            .append(Uri.encode(email)).append("&")
                            .append(Uri.encode("email.type")).append("=")
                            .append(Uri.encode("CHANGE_FORGOTTEN_PASSWORD")).append("&")
                            .append(Uri.encode("email.landingUrl")).append("=")
                            .append(Uri.encode(getResetPasswordLandingUrl()));
                    break;
                // Sign-up sends the new account fields and the confirmation landing URL, plus the
                // same device code and class as login.
                case UserAccountTask.CREATE_ZENTATEC_ACCOUNT:
                    sb.append("&").append(Uri.encode("user.username")).append("=")
                            .append(Uri.encode(username)).append("&")
                            .append(Uri.encode("user.email")).append("=")
                            .append(Uri.encode(email)).append("&")
                            .append(Uri.encode("user.password")).append("=")
                            .append(Uri.encode(password)).append("&")
                            .append(Uri.encode("email.landingUrl")).append("=")
                            .append(Uri.encode(getRegisterLandingUrl())).append("&")
                            .append(Uri.encode("auth.device.code")).append("=")
                            .append(Uri.encode(ForeverMapUtils.getUserId())).append("&")
                            .append(Uri.encode("auth.device.codeClass")).append("=")
                            .append(Uri.encode(DEVICE_CODE_CLASS));
                    break;

                default:
                    break;
            }

            // Any other request type stops after the shared and email parameters.
            reqParams = sb.toString();
        }
    }

    /**
     * this function is called when a request is executed with an user login intent
     */
    private void onLoginPostExecute() {
        // Checks the connectivity preference again. When it is off, doInBackground sent nothing,
        // and the login gives no feedback at all.
        if (preferences.getBooleanPreference("networkConnectivityStatusEnabled")) {
            // Mirrors the generic branch of onPostExecute: rejected credentials show a toast and
            // switch screens, while network or parse failures stay silent.
            if (badRequest) {
                if (invalidArguments) {
                    Toast.makeText(
                            BaseActivity.currentActivity,
                            BaseActivity.currentActivity.getResources()
                                    .getString(R.string.invalid_arguments_message),
                            Toast.LENGTH_SHORT).show();
                    if (BaseActivity.currentActivity.getClass() == AccountActivity.class)
                        ((AccountActivity) BaseActivity.currentActivity)
                                .displayAccountScreens(8);
                }
            } else if (resultsOk) {
                Toast.makeText(BaseActivity.currentActivity, BaseActivity.currentActivity
                                .getResources().getString(R.string.login_successful),
                        Toast.LENGTH_SHORT).show();

                // Credentials and the session are saved before any navigation, so the favorites
                // logic below runs for a user who is already logged in.
                storeUserData();

                fromReportedBugs = false;
                // getCallingActivity is non-null only when the current activity was started for a
                // result. That is how a login requested from ReportedBugsActivity is detected.
                if (BaseActivity.currentActivity.getCallingActivity() != null) {
                    fromReportedBugs =
                            BaseActivity.currentActivity.getCallingActivity().getClassName()
                                    .equals(ReportedBugsActivity.class.getName());
                }
                final Resources resources = BaseActivity.currentActivity.getResources();
                // With no local favorites there is nothing to merge, so no dialog is shown.
                // Depending on the caller, the login either returns a result or opens
                // FavoritesActivity.
                if (((ForeverMapApplication) BaseActivity.currentActivity.getApplication())
                        .getFavorites().isEmpty()) {
                    if (fromReportedBugs) {
                        // Returning to the reported-bugs flow runs the merge task first, then
                        // finishes with RESULT_OK.
                        new MergeFavoritesTask(false).run(false);
                        BaseActivity.currentActivity.setResult(Activity.RESULT_OK);
                        BaseActivity.currentActivity.finish();
                    } else {
                        // The account screen is finished before FavoritesActivity is started. The
                        // activity object stays usable as a context for startActivity after
                        // finish.
                        BaseActivity.currentActivity.finish();
                        BaseActivity.currentActivity.startActivity(new Intent(
                                BaseActivity.currentActivity, FavoritesActivity.class));
                    }
                } else if (!BaseActivity.currentActivity.isFinishing() && !dialogIsShown
                        && BaseActivity.currentActivity.getClass() == AccountActivity.class) {
                    ((AccountActivity) BaseActivity.currentActivity)
                            .toggleButtonsLoading((byte) 1);
                    // Set before the dialog is built, so a second completion cannot open another
                    // merge dialog while this one is visible.
                    dialogIsShown = true;
                    // Offers two buttons, sign-out and merge favorites, with the favorites sync
                    // text as the message. The handler below tells them apart by actionType.
                    dialogView.createDialog(BaseActivity.currentActivity, (byte) 6,
                            null, resources.getString(R.string.favorites_sync_dialog_text),
                            new DialogHandler() {
                                @Override
                                public void handleDialog(byte dialogType, byte actionType, int... itemIndex) {
                                    // Dismisses the dialog first in both branches, so it cannot be
                                    // pressed again during the navigation that follows.
                                    dialogView.dismiss();
                                    final Intent nextActivityIntent = new Intent(
                                            BaseActivity.currentActivity, FavoritesActivity.class);

                                    // Action 11 takes the sign-out path: the account screen
                                    // changes, the saved login is cleared right after
                                    // storeUserData wrote it, the fields are emptied and the
                                    // dialog flag is reset.
                                    if (actionType == 11) {
                                        // user gets logged out since he
                                        // didn't want to merge the
                                        // favorites
                                        ((AccountActivity) BaseActivity.currentActivity)
                                                .displayAccountScreens(8);
                                        // The static reset is used here, so the saved login
                                        // reverts to defaults while the local favorites are kept.
                                        setUserPreferencesToDefault();

                                        ((AccountActivity) BaseActivity.currentActivity).emptyTextFields();
                                        dialogIsShown = false;
                                        if (fromReportedBugs) {
                                            // When the login was requested by
                                            // ReportedBugsActivity, declining the merge returns
                                            // RESULT_CANCELED instead of leaving the account
                                            // screen open.
                                            BaseActivity.currentActivity.setResult(Activity.RESULT_CANCELED);
                                            BaseActivity.currentActivity.finish();
                                        }
                                    } else {
                                        ((AccountActivity) BaseActivity.currentActivity)
                                                .displayAccountScreens(7);
                                        // Any other action keeps the login and merges. It mirrors
                                        // the empty-favorites path: either a result for reported
                                        // bugs or the favorites screen.
                                        if (fromReportedBugs) {
                                            new MergeFavoritesTask(false).run(false);
                                            BaseActivity.currentActivity.setResult(Activity.RESULT_OK);
                                            BaseActivity.currentActivity.finish();
                                        } else {
                                            BaseActivity.currentActivity.finish();
                                            BaseActivity.currentActivity
                                                    .startActivity(nextActivityIntent);
                                        }
                                    }

                                }
                            }, null, null, true, resources.getString(R.string.sign_out_label),
                            resources.getString(R.string.favorites_sync_merge_favorites_button_text));

                    // Cancelling the dialog, for example with Back, also signs out. Unlike the
                    // sign-out button, it also discards favorites marked for deletion, both the
                    // in-memory list and the stored ones.
                    dialogView.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface arg0) {
                            // Clears the saved account first, then removes favorites marked for
                            // deletion from both the static list and the DAO, then tells the user
                            // they are signed out.
                            setUserPreferencesToDefault();
                            // remove all the marked for deletion
                            // favorites
                            FavoritesActivity.deletedFavorites.clear();

                            ((ForeverMapApplication) BaseActivity.currentActivity
                                    .getApplicationContext()).getRecentFavoriteDAO()
                                    .removeFavoritesMarkedForDeletion();

                            Toast.makeText(BaseActivity.currentActivity,
                                    BaseActivity.currentActivity.getResources().getString(
                                            R.string.signed_out_label), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * store user data in preferences
     */
    private void storeUserData() {
        // Saves the name and password the task was built with, not values returned by the server.
        preferences.setPreference("username", username);
        preferences.setPreference("password", password);
        // The account id comes from the static user_id field of LoginJsonParsingData, read after
        // parsing has run on the background thread.
        preferences.setPreference("userAccount", LoginJsonParsingData.user_id);
        if (sessionId != null) {
            preferences.setPreference("sessionid", sessionId);
        }

        // One save after all setters, so the username, password, account id and session are
        // written together.
        preferences.savePreferences();
    }

    /**
     * get the url for registering a user
     *
     * @return the url
     */
    private String getRegisterLandingUrl() {
        // Builds the sign-up confirmation page address with the token placeholder at its end. Only
        // the third comparison holds, so the production host is always returned.
        String url = null;
        if ("production".equals("test")) {
            url = "http://tst.www.mapservice.example/account/confirm/client/" + TOKEN_STRING;
        } else if ("production".equals("staging")) {
            url = "http://st.www.mapservice.example/account/confirm/client/" + TOKEN_STRING;
        } else if ("production".equals("production")) {
            url = "http://www.mapservice.example/account/confirm/client/" + TOKEN_STRING;
        }
        return url;
    }

    /**
     * get the url for resetting password
     *
     * @return the url
     */
    private String getResetPasswordLandingUrl() {
        // Builds the password-reset page address with the same token placeholder. Since only the
        // production comparison holds, the production URL is the one ever returned.
        String url = null;
        if ("production".equals("test")) {
            url = "http://tst.www.mapservice.example/account/forgot-password/" + TOKEN_STRING;
        } else if ("production".equals("staging")) {
            url = "http://st.www.mapservice.example/account/forgot-password/" + TOKEN_STRING;
        } else if ("production".equals("production")) {
            url = "http://www.mapservice.example/account/forgot-password/" + TOKEN_STRING;
        }
        return url;
    }
}
