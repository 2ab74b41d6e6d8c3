package com.zentatec.forevermapngtrial.http.billing;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.HTTPRequest;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.jsonparsing.BillingJsonParsingData;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Task for doing requests to billing server.
 */
public class BillingTask extends AsyncTask<BaseActivity, Void, Void> {

    /**
     * HTTP Get verb
     */
    private HttpGet searchRequest;

    /**
     * The calling listener for handling the events for called routines.
     */
    private final BillingListener listener;

    /**
     * The activity which called the task.
     */
    private BaseActivity callingActivity;

    /**
     * Flag set when the request did not finish successfully.
     */
    private volatile boolean badRequest;

    /**
     * Type of the request.
     */
    private final int requestType;

    /**
     * The ID of the user.
     */
    private static final String USER_ID_KEY = "device_info";

    /**
     * The ID of the product.
     */
    private static final String PRODUCT_ID_KEY = "product_id";

    /**
     * The prefix for product IDs.
     */
    private static final String PRODUCT_PREFIX = "zentatec.ForeverMapAndroid.";

    /**
     * Tag used for logging.
     */
    private static final String TAG = "BillingTask";

    /**
     * What is the limit of requests to be done to the server. A request to the server is retried till the limit is
     * reached or till HTTP request succeeds.
     */
    private static int RETRY_LIMIT = 5;

    /**
     * The handler for request timeouts.
     */
    private Handler requestTimeoutHandler;

    /**
     * The runnable to stop delayed tasks.
     */
    private Runnable requestTimeoutRunnable;

    /**
     * Constructor for creating the request to be done on billing server.
     * 
     * @param requestType
     *            The type of the request.
     * @param listener
     *            The listener used when the request is finished.
     */
    public BillingTask(final int requestType, final BillingListener listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    @Override
    protected Void doInBackground(BaseActivity... params) {
        // The single activity passed to execute() supplies the retry counter, the application
        // preferences and the argument for any retried task.
        callingActivity = params[0];
        StringBuilder requestStringBuilder = new StringBuilder();
        StringBuilder requestStringParams = new StringBuilder();

        // Every request carries app_id and device_info; only type 7 appends product_id below.
        requestStringParams.append("app_id").append("=").append(HTTPRequest.APP_ID).append("&")
                .append(USER_ID_KEY).append("=").append(ForeverMapUtils.getUserId());
        if (requestType == 6) {
            requestStringBuilder.append(HTTPRequest.getInstance().getConnectionUrlBase(6));
        } else if (requestType == 7) {
            requestStringBuilder.append(HTTPRequest.getInstance().getConnectionUrlBase(7));
            requestStringParams.append("&").append(PRODUCT_ID_KEY).append("=").append(getProductId());
        } else if (requestType == 12) {
            requestStringBuilder.append(HTTPRequest.getInstance().getConnectionUrlBase(12));
        } else if (requestType == 13) {
            requestStringBuilder.append(HTTPRequest.getInstance().getConnectionUrlBase(13));
        }

        // Only the query string is encoded, and ':', '/', '=' and '&' stay literal so the
        // separators survive. A space inside a value becomes %20.
        requestStringBuilder.append(Uri.encode(requestStringParams.toString(), ":/=&"));
        // This runs synchronously on the background thread. Failures only set badRequest, and
        // onPostExecute decides whether to retry.
        executeRequest(requestStringBuilder.toString());
        return null;

    }

    /**
     * Retries a request if the maxim number was not reached.
     */
    private void retryRequest() {
        // The counter lives on the activity, so every task started with the same activity shares
        // it. With RETRY_LIMIT 5, a failing request runs at most six times before the error is
        // reported.
        if (callingActivity.noOfRequests < RETRY_LIMIT) {
            callingActivity.noOfRequests++;
            // A new task is needed because an AsyncTask instance can be executed only once.
            new BillingTask(requestType, listener).execute(callingActivity);
        } else {
            listener.onErrorOccured(requestType);
            // Resetting the counter lets the next request on this activity start from zero.
            callingActivity.noOfRequests = 0;
        }
    }

    /**
     * Executes an http request to the given url.
     * 
     * @param stringUrl
     *            The url to execute request to.
     */
    private void executeRequest(String stringUrl) {

        DefaultHttpClient client = new DefaultHttpClient();
        Logging.writeLog(TAG, "The url to Biling server is---- " + stringUrl, 0);
        searchRequest = new HttpGet(stringUrl);
        ForeverMapUtils.addHeaderToRequestUrl(searchRequest);
        try {
            // The timer is armed before the blocking call. If no response arrives within 20
            // seconds, it aborts searchRequest so that execute() ends in one of the catch blocks
            // below.
            startRequestTimeoutHandler();
            HttpResponse response = client.execute(searchRequest);
            stopRequestTimeoutHandler();
            serverRequestFinished(response);

        } catch (UnknownHostException e) {
            Logging.writeLog(TAG, "Unknown Host Exception ; " + e.getMessage(), 0);
            badRequest = true;
        } catch (ClientProtocolException e) {
            Logging.writeLog(TAG, "Client Protocol Exception ; " + e.getMessage(), 0);
            badRequest = true;
        } catch (SocketException e) {
            Logging.writeLog(TAG, "Socket Exception ; " + e.getMessage(), 0);
            badRequest = true;
        } catch (IOException e) {
            Logging.writeLog(TAG, "IO Exception ; " + e.getMessage(), 0);
            badRequest = true;
        }
    }

    /**
     * Starts handler for stopping the request if the timeout was reached.
     */
    private void startRequestTimeoutHandler() {
        // A Handler needs a looper thread, so the timer is created on the UI thread. Without a
        // current activity, no timeout is armed.
        if (BaseActivity.currentActivity != null) {
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                public void run() {
                    // At most one pending timeout exists per task.
                    if (requestTimeoutHandler == null) {
                        requestTimeoutHandler = new Handler();
                        requestTimeoutRunnable = new Runnable() {

                            public void run() {
                                Logging.writeLog(TAG,
                                        "The blocked request is stopped now => the user is notified that connnection was lost",
                                        0);
                                if (searchRequest != null) {
                                    searchRequest.abort();
                                }
                                // Clearing the handler lets a later start arm a new timeout.
                                requestTimeoutHandler = null;
                            }
                        };
                        requestTimeoutHandler.postDelayed(requestTimeoutRunnable, 20000L);
                    }
                }
            });
        }

    }

    /**
     * Stops request timeout handler.
     */
    private void stopRequestTimeoutHandler() {
        // This is posted to the same UI queue as the start, so it runs after the timer was
        // created.
        if (BaseActivity.currentActivity != null) {
            BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                public void run() {
                    if (requestTimeoutHandler != null) {
                        Logging.writeLog(TAG, "The timeout handler is stopped !!!", 0);
                        requestTimeoutHandler.removeCallbacks(requestTimeoutRunnable);
                        requestTimeoutRunnable = null;
                        requestTimeoutHandler = null;
                    }
                }
            });
        }

    }

    /**
     * Parses the request data and calls the appropriate listener methods.
     * 
     * @param response
     *            The server response.
     */
    private void serverRequestFinished(HttpResponse response) {
        try {

            BillingJsonParsingData searchJson = new BillingJsonParsingData();
            searchJson.parseJsonData(response.getEntity().getContent());
            ServerStatusResponse currentResponse = searchJson.getStatusResponse();

            // Server-side error codes go straight to the listener and never trigger a retry.
            if ((currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_ARGUMENT_INVALID)
                    || (currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_MISSING_ARGUMENT)
                    || (currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_ERROR_OCCURRED)) {
                listener.onErrorOccured(requestType);
            } else if (currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_USER_EXISTS) {
                if (requestType == 12) {
                    // Type 12 always reports the fixed ID "starttrialapp" instead of a parsed one.
                    listener.userHasAlreadyBoughtThisItem("starttrialapp");
                } else {
                    listener.userHasAlreadyBoughtThisItem(searchJson.getFreeCountryID());
                }

            } else if (currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_NO_RESULTS) {
                listener.onNoResultFound(requestType);
            } else if (currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_OK) {
                // The listener tells results apart by null versus non-null. For type 13, an empty
                // string means the trial has expired and null means it has not.
                if (requestType == 12) {
                    listener.onResultFound(null, requestType);
                } else if (requestType == 13) {
                    boolean hasTrialApplicationExpired = searchJson.hasTrialApplicationExpired();
                    if (hasTrialApplicationExpired) {
                        listener.onResultFound(new String(), requestType);
                    } else {
                        listener.onResultFound(null, requestType);
                    }
                } else if (requestType == 7) {
                    // Element 2 is the text after the two dots of PRODUCT_PREFIX, e.g.
                    // "zentatec.ForeverMapAndroid.DE" gives "DE". The ID needs at least three
                    // dot-separated parts.
                    listener.onResultFound(getProductId().split("\\.")[2], requestType);
                } else {
                    // A success response without a free country ID is reported as an error.
                    if (searchJson.getFreeCountryID() == null) {
                        listener.onErrorOccured(requestType);
                    } else {
                        listener.onResultFound(searchJson.getFreeCountryID().split("\\.")[2], requestType);
                    }
                }
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
            badRequest = true;
        } catch (IOException e) {
            e.printStackTrace();
            badRequest = true;
        }
    }

    /**
     * Returns the product ID.
     * 
     * @return Product ID.
     */
    private String getProductId() {
        // The stored free map code is appended to the prefix, e.g. "DE" gives
        // "zentatec.ForeverMapAndroid.DE".
        String countryCode = ((ForeverMapApplication) callingActivity.getApplication()).getApplicationPreferences()
                .getStringPreference("freeMapCode");
        return PRODUCT_PREFIX + countryCode;
    }

    @Override
    protected void onPostExecute(Void result) {
        // This runs on the UI thread once the background work has finished, so retries start from
        // there.
        if (badRequest) {
            retryRequest();
        }
        super.onPostExecute(result);
    }
}
