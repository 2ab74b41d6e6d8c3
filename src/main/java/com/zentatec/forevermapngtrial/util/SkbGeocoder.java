package com.zentatec.forevermapngtrial.util;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Button;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.HTTPRequest;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.AddressSearchActivity;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.activity.LocalSearchActivity;
import com.zentatec.forevermapngtrial.util.jsonparsing.GecodingJsonParsingData;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class implements the geocoding requests
 */
public class SkbGeocoder {

    //the listener for the geocoder results
    private final GeocoderListener listener;
    //the parent activity
    private final Activity currentActivity;
    //the geocoder request type
    private static final int REVERSE_GEOCODING_REQUEST = 0;
    //the address search request type
    private static final int GEOCODING_REQUEST_ONE_LINE_REQUEST = 1;
    //the result count keys
    private static final byte MULTIPLE_RESULT_REQUEST = -1;
    /**
     * currentKey decides whether the listener receives the first place or all places as an array.
     */
    private static final byte SINGLE_RESULT_REQUEST = 1;
    //geocoding request parameters
    private static final String LAT_KEY = "lat";
    private static final String LON_KEY = "lon";
    private static final String RADIUS_KEY = "radius";
    private static final String NAME_KEY = "name";
    private static final String ADDRESS_KEY = "addr";
    private static final String GEOCODER_KEY = "geocoder";
    private static final String GEOCODER_TYPE = "NameBrowser";
    //for reverse geocoding request the lat and lon parameters have different keys
    private static String LONGIUDE_KEY = "longitude";
    private static String LATITUDE_KEY = "latitude";
    //the class log tag
    private static final String TAG = "SkbGeocoder";
    public static volatile boolean nameBroswserShouldAlsoBeQueried = false;
    public String state;
    private String searchName;
    private String oneLineAddress;
    private List<Place> geocodedPlaces;
    private byte currentKey;
    private int searchRadius;
    private double latitude, longitude;
    private GeocoderTask geocoderTask;

    /**
     * Constructor
     *
     * @param currentActivity
     * @param listener
     */
    public SkbGeocoder(final Activity currentActivity, final GeocoderListener listener) {

        this.currentActivity = currentActivity;
        this.listener = listener;
    }

    /**
     * Starts a reverse geocoding request to return only a place based on the given latitude and longitude
     *
     * @param latitude
     * @param longitude
     */
    public void getReverseGeocodedPlace(final double latitude, final double longitude) {

        // The key is set before the task starts, so the background thread sees it when the
        // response is parsed.
        this.latitude = latitude;
        this.longitude = longitude;
        currentKey = SINGLE_RESULT_REQUEST;
        geocoderTask = new GeocoderTask(REVERSE_GEOCODING_REQUEST);
        geocoderTask.execute();
    }

    /**
     * Starts a reverse geocoding request to return the places based on the given latitude and longitude
     *
     * @param latitude
     * @param longitude
     */
    public void getReverseGeocodedPlacesList(final double latitude, final double longitude) {

        // Stored before the task is built, because the GeocoderTask constructor reads them to
        // compose the URL.
        this.latitude = latitude;
        this.longitude = longitude;
        currentKey = MULTIPLE_RESULT_REQUEST;
        geocoderTask = new GeocoderTask(REVERSE_GEOCODING_REQUEST);
        geocoderTask.execute();
    }

    /**
     * Starts a address search request to return only a place
     *
     * @param oneLineAddress
     */
    public void getOnelineGeocodedPlace(final String oneLineAddress) {

        // Stored first because the GeocoderTask constructor encodes it into the URL.
        this.oneLineAddress = oneLineAddress;
        currentKey = SINGLE_RESULT_REQUEST;
        geocoderTask = new GeocoderTask(GEOCODING_REQUEST_ONE_LINE_REQUEST);
        geocoderTask.execute();
    }

    /**
     * Cancels the current geocoding request
     */
    public void cancelGeocoderTask() {

        // A request must have been started first; until then geocoderTask is null.
        geocoderTask.cancel(true);
    }

    /**
     * An asynchronous implementation of a geocoding request 
     */
    class GeocoderTask extends AsyncTask<Void, Void, Void> {

        private final StringBuilder connectionUrl;
        //indicates the geocoding result
        private boolean noResult;
        private volatile boolean badRequest;
        //the request handler, used to stop the request if necessary
        private HttpGet searchRequest;
        private Handler requestTimeoutHandler;
        private Runnable requestTimeoutRunnable;
        //the type of the request which is going to be performed
        private final int requestType;

        /**
         * Constructor
         *
         * @param requestType
         */
        public GeocoderTask(final int requestType) {

            this.requestType = requestType;
            connectionUrl = new StringBuilder();
            StringBuilder params = new StringBuilder();
			//set the app's language to the HTTP request
            final String locale = currentActivity.getResources().getConfiguration().locale.getLanguage();
            // The language is set on the shared HTTPRequest instance before the URL base is read
            // from it.
            HTTPRequest.getInstance().setLocale(locale);
            switch (requestType) {
                case GEOCODING_REQUEST_ONE_LINE_REQUEST:
                    connectionUrl.append(HTTPRequest.getInstance().getConnectionUrlBase(3));
                    // Uri.encode keeps ':' and '/' as they are and percent-encodes
                    // everything else.
                    connectionUrl.append(ADDRESS_KEY).append("=").append(Uri.encode((oneLineAddress), ":/"));
                    break;
                case REVERSE_GEOCODING_REQUEST:
                    connectionUrl.append(HTTPRequest.getInstance().getConnectionUrlBase(1));
                    params.append(LATITUDE_KEY).append("=").append(latitude);
                    params.append("&").append(LONGIUDE_KEY).append("=").append(longitude);
                    params.append("&").append(GEOCODER_KEY).append("=").append(GEOCODER_TYPE);
                    // The whole parameter string is encoded with '=' and '&' kept, so the
                    // key/value separators stay intact.
                    connectionUrl.append(Uri.encode(params.toString(), ":/=&"));
                    break;
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {

            final ApplicationPreferences appPreferences = ((ForeverMapApplication) currentActivity.getApplication())
                    .getApplicationPreferences();
            // With the connectivity preference off, no request is sent; onPostExecute then shows
            // the offline dialog.
            if (appPreferences.getBooleanPreference("networkConnectivityStatusEnabled")) {
                executeRequest();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {

            final ApplicationPreferences appPreferences = ((ForeverMapApplication) currentActivity.getApplication())
                    .getApplicationPreferences();
            if (appPreferences.getBooleanPreference("networkConnectivityStatusEnabled")) {
                // badRequest wins over noResult when both are set.
                if (badRequest) {
                    listener.onErrorOccured();
                    enableSearchBtn();
                } else if (noResult) {
                    if (requestType != GEOCODING_REQUEST_ONE_LINE_REQUEST && requestType != REVERSE_GEOCODING_REQUEST) {
                        Toast.makeText(currentActivity, currentActivity.getResources().getString(R.string.empty_result_message),
                                Toast.LENGTH_SHORT).show();
                    }
                    enableSearchBtn();
                }
            } else {
                // The dialog is skipped when the activity is finishing.
                if (!currentActivity.isFinishing()) {
                    ((BaseActivity) currentActivity).showOfflineModeDialog(false, false, false);
                    if (currentActivity instanceof AddressSearchActivity) {
                        ((Button) currentActivity.findViewById(R.id.search_button)).setEnabled(true);
                    }
                }
            }
        }

        /**
         * Sets the current address search request parameters and performs the search request
         */
        private void executeRequest() {

            final HttpParams httpParams = new BasicHttpParams();
			//set the connection timeout, connection time out is the time which is necessary to establish a
			// connection between two hosts, in this case the device and the address search server
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            //set the socket timeout, the socket timeout is the time elapsed between two consecutive data packages
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            final DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            Logging.writeLog(TAG, "The url to Gecom is--------- " + connectionUrl.toString(), Logging.LOG_DEBUG);
            searchRequest = new HttpGet(connectionUrl.toString());
            //add the headers to the request
            ForeverMapUtils.addHeaderToRequestUrl(searchRequest);
            try {
				// the timeout handler aborts the request if it blocks for too long
                startRequestTimeoutHandler();
                final HttpResponse response = httpClient.execute(searchRequest);
                stopRequestTimeoutHandler();
                serverRequestFinished(response);
            } catch (final UnknownHostException e) {
                Logging.writeLog(TAG, "Unknown Host Exception ; " + e.getMessage(), Logging.LOG_DEBUG);
                badRequest = true;
            } catch (final ClientProtocolException e) {
                Logging.writeLog(TAG, "Client Protocol Exception ; " + e.getMessage(), Logging.LOG_DEBUG);
                badRequest = true;
            } catch (final SocketException e) {
                Logging.writeLog(TAG, "Socket Exception ; " + e.getMessage(), Logging.LOG_DEBUG);
                badRequest = true;
            } catch (final IOException e) {
                Logging.writeLog(TAG, "IO Exception ; " + e.getMessage(), Logging.LOG_DEBUG);
                badRequest = true;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }

        /**
         * Parses the server response and notifies the listener; noResult is set
         * when the server reports no results
         *
         * @param response
         */
        private void serverRequestFinished(final HttpResponse response) {

            // Any status other than 200 marks the request as bad.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final GecodingJsonParsingData gecodingJsonParsingData = new GecodingJsonParsingData(currentActivity);
                try {
                    gecodingJsonParsingData.parseJsonData(response.getEntity().getContent());
                    final ServerStatusResponse currentResponse = gecodingJsonParsingData.getStatusResponse();
                    // A cancelled task never notifies the listener.
                    if (!isCancelled()) {
                        // Results flagged as not accurate are delivered exactly like OK ones.
                        if (currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_OK ||
                                currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_NOT_ACCURATE) {
                            geocodedPlaces = gecodingJsonParsingData.getPlaces();
                            if (currentKey == SINGLE_RESULT_REQUEST) {
                                // geocodedPlaces must hold at least one place here.
                                listener.onGeoCoderResult(geocodedPlaces.get(0));
                            } else {
                                listener.onGeoCoderResult(geocodedPlaces.toArray(new Place[0]));
                            }
                        } else if (currentResponse.getApiCode() == ServerStatusResponse.SERVER_RESPONSE_NO_RESULTS) {
                            // Other API codes set neither flag, so onPostExecute does nothing for
                            // them.
                            noResult = true;
                            listener.onNoResultFound();
                        }
                    }
                } catch (final IllegalStateException e) {
                    e.printStackTrace();
                    badRequest = true;
                } catch (final IOException e) {
                    e.printStackTrace();
                    badRequest = true;
                }
            } else {
                badRequest = true;
            }
        }

        /**
         * Enables the search button
         */
        private void enableSearchBtn() {

            // For local search the application's local-search flag is also cleared.
            if (currentActivity instanceof LocalSearchActivity) {
                ((Button) currentActivity.findViewById(R.id.search_button)).setEnabled(true);
                ((ForeverMapApplication) currentActivity.getApplication()).setLocalSearchPerforming(false);
            }
            if (currentActivity instanceof AddressSearchActivity) {
                ((Button) currentActivity.findViewById(R.id.search_button)).setEnabled(true);
            }
        }

        /**
         * Start the timeout handler for the ongoing request
         */
        private void startRequestTimeoutHandler() {

            // The Handler is created on the UI thread, because a Handler binds to the looper of
            // the thread that creates it. Without a current activity no timer is started.
            if (BaseActivity.currentActivity != null) {
                BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // At most one timer is pending per task.
                        if (requestTimeoutHandler == null) {
                            requestTimeoutHandler = new Handler();
                            requestTimeoutRunnable = new Runnable() {

                                @Override
                                public void run() {

                                    Logging.writeLog(TAG, "The blocked request is stopped now => the user is notified that connnection was lost", Logging.LOG_DEBUG);
                                    if (searchRequest != null) {
                                        searchRequest.abort();
                                    }
                                    // Cleared so that a later start can post a new timer.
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
         * Stops the timeout handler for the ongoing request
         */
        private void stopRequestTimeoutHandler() {

            // Runs on the UI thread so the handler fields are only touched from that one thread.
            if (BaseActivity.currentActivity != null) {
                BaseActivity.currentActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (requestTimeoutHandler != null) {
                            Logging.writeLog(TAG, "The timeout handler is stopped !!!", Logging.LOG_DEBUG);
                            requestTimeoutHandler.removeCallbacks(requestTimeoutRunnable);
                            requestTimeoutRunnable = null;
                            requestTimeoutHandler = null;
                        }
                    }
                });
            }
        }
    }
}
