/*
 * Sends a navigation bug report to the server as one POST with no body, with all parameters
 * carried in the URL query. The caller sets the public fields, and optionally calls
 * setNavPositions, before executing the task. onPreExecute builds the URL on the UI thread from
 * those fields, the stored preferences, the last user position and the map framework's router
 * version. doInBackground posts it and drains the response. onPostExecute shows a thanks toast on
 * a 200 status and a failure toast otherwise.
 */
package com.zentatec.forevermapngtrial.http.sync;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.http.HTTPRequest;
import com.zentatec.forevermapngtrial.http.ServerStatusResponse;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The result is the raw response, or null when the request threw. The constants name the query
 * parameters, their default values and the separators used inside values.
 */
public class SendBugReportTask extends AsyncTask<Void, Void, HttpResponse> {

    public static final String BUG_REPORT_POINT_X_PARAM = "point.x";

    public static final String BUG_REPORT_POINT_Y_PARAM = "point.y";

    public static final String BUG_REPORT_BUG_TYPE_PARAM = "bug.type";

    public static final String BUG_REPORT_BUG_DESCRIPTION_PARAM = "bug.description";

    public static final String BUG_REPORT_IS_DEFAULT_DESCRIPTION_PARAM = "bug.isDefaultDescription";

    public static final String BUG_REPORT_AUTHOR_NICKNAME_PARAM = "author.nickname";

    public static final String BUG_REPORT_AUTHOR_NICKNAME_PARAM_DEF_VALUE = "zentatec";

    public static final String BUG_REPORT_AUTHOR_PROVIDER_PARAM = "author.provider";

    public static final String BUG_REPORT_AUTHOR_PROVIDER_PARAM_DEF_VALUE = "zentatec";

    public static final String BUG_REPORT_AUTHOR_IP_PARAM = "author.ip";

    public static final String BUG_REPORT_AUTHOR_USERID_PARAM = "author.userId";

    public static final String BUG_REPORT_NAV_DEST_X_PARAM = "nav.dest.x";

    public static final String BUG_REPORT_NAV_DEST_Y_PARAM = "nav.dest.y";

    public static final String BUG_REPORT_NAV_TRANSPORT_PARAM = "nav.transport";

    public static final String BUG_REPORT_NAV_DEVICE_PARAM = "nav.device";

    /**
     * The Android release string is appended to this value for nav.device. Example: a release of
     * 13 gives Android+13 before encoding.
     */
    public static final String BUG_REPORT_NAV_DEVICE_PARAM_DEF_VALUE = "Android+";

    public static final String BUG_REPORT_NAV_APPLICATION_PARAM = "nav.application";

    public static final String BUG_REPORT_NAV_APPLICATION_PARAM_DEF_VALUE = "AndroidForeverMap";

    public static final String BUG_REPORT_NAV_POSITIONS_PARAM = "nav.positions";

    public static final String BUG_REPORT_NAV_PROFILE_PARAM = "nav.profile";

    public static final String BUG_REPORT_NAV_CLIENTCC_PARAM = "nav.clientCc";

    public static final String BUG_REPORT_INSIDE_PARAMS_SEPARATOR = "+";

    public static final String BUG_REPORT_NAV_ROUTES_PARAM = "nav.routes";

    public static final String BUG_REPORT_NAV_ROUTE_SERVER_VERSION = "nav.routerVersion";

    public static final String BUG_REPORT_NAV_GPS_SOURCE_PARAM = "nav.gpsSource";

    public static final String BUG_REPORT_NAV_GPS_SOURCE_PARAM_DEF_VALUE = "internal";

    /**
     * Joins the timed position strings in setNavPositions.
     */
    public static final String BUG_REPORT_NAV_ROUTES_VALUES_SEPARATOR = ";";

    public static final String BUG_REPORT_NAV_ROUTES_COORD_SEPARATOR = ",";

    /**
     * Age limit in milliseconds (60000) for the positions kept by setNavPositions.
     */
    public static final int TIME_PERIOD_TO_CLEAR_NAV_POSITIONS_LIST = 60 * 1000;

    public static final String BUG_REPORT_ROUTE_MODE = "routeMode";

    public static final String BUG_REPORT_ROUTE_MODE_CAR = "car";

    public static final String BUG_REPORT_ROUTE_MODE_PEDESTRIAN = "pedestrian";

    public static final String BUG_REPORT_ROUTE_MODE_CAR_FASTEST = "carFastest";

    public static final String BUG_REPORT_ROUTE_MODE_CAR_EFFICIENT = "carFastestOsmPlus";

    public static final String BUG_REPORT_ROUTE_MODE_CAR_SHORTEST = "carShortest";

    public String bugType;

    public String bugDescription;

    public String navPositions;

    private double navigationDestX;

    private double navigationDestY;

    public boolean isDefaultDescription;

    public String navRoutes;

    public String speedLimit;

    public String clientCC;

    public String speedLimitUnit;

    private String url;

    private static final String TAG = "SendBugReportTask";

    /**
     * This field is initialized when the task is constructed, so BaseActivity.currentActivity must
     * be set at that time.
     */
    private ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext();

    public SendBugReportTask(double navigationDestX, double navigationDestY) {

        this.navigationDestX = navigationDestX;
        this.navigationDestY = navigationDestY;
    }

    /**
     * Builds the full request URL: the connection base for id 10, followed by the parameters in a
     * fixed order. Bug type, description, user name, position, destination and routes are always
     * written. Router version, user id, IP address, route profile, client country code and
     * positions are added only when present. Free-text values go through Uri.encode.
     */
    private String generateSendBugUrl() {

        // A routeProfile value must be stored, because getRouteModeProfileId calls equals on it.
        String routeMode = getRouteModeProfileId(mapApp.getApplicationPreferences().getStringPreference("routeProfile"));

        int userId = mapApp.getApplicationPreferences().getIntPreference("userAccount");
        String userName = mapApp.getApplicationPreferences().getStringPreference("username");

        // A missing or empty user name falls back to the default nickname.
        if (userName == null || userName.equals("")) {
            userName = BUG_REPORT_AUTHOR_NICKNAME_PARAM_DEF_VALUE;
        }
        String userIPAddress = ForeverMapUtils.getLocalIpAddress();

        // The speed limit is prefixed to the description only when both value and unit are set.
        // Example: speedLimit 50 with unit km/h and the custom description "sign missing" gives
        // 50km/h+sign missing. With the default description, the text becomes just 50km/h. This
        // rewrites the bugDescription field itself.
        if (speedLimit != null && speedLimitUnit != null) {
            if (!isDefaultDescription) {
                bugDescription = speedLimit + speedLimitUnit + BUG_REPORT_INSIDE_PARAMS_SEPARATOR + bugDescription;
            } else {
                bugDescription = speedLimit + speedLimitUnit;
            }

        }

        String routeVersion = "";
        int mapVersion = mapApp.getApplicationPreferences().getIntPreference("mapVersion");

        // The router version comes from the map framework for the stored map version. If that call
        // throws because the maps were not initialized, the map data is initialized and the call
        // is retried once. With no framework object, initialization is tried first. routeVersion
        // stays empty when no framework object exists afterwards or another runtime error occurs.
        if (mapApp.getFrameworkMapObject() != null) {
            try {
                routeVersion = mapApp.getFrameworkMapObject().getSKVersionInformation(mapVersion).getRouterVersion();
            } catch (RuntimeException e) {
                Logging.writeLog(TAG, "Exception when executing framework operations = " + e.getMessage(), Logging.LOG_DEBUG);
                if (e.getCause() != null && e.getCause().toString() != null
                        && e.getCause().toString().startsWith("com.zentatec.ngx.exception.SKMapsInitializationException")) {
                    ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
                    if (mapApp.getFrameworkMapObject() != null) {
                        routeVersion = mapApp.getFrameworkMapObject().getSKVersionInformation(mapVersion).getRouterVersion();
                    }
                }
            }

        } else {
            ForeverMapUtils.initializeMapData(BaseActivity.currentActivity);
            if (mapApp.getFrameworkMapObject() != null) {
                routeVersion = mapApp.getFrameworkMapObject().getSKVersionInformation(mapVersion).getRouterVersion();
            }
        }

        StringBuilder postNavParams = new StringBuilder();
        StringBuilder url = new StringBuilder();
        // point.x carries the longitude and point.y the latitude of BaseActivity.lastUserPosition,
        // which must be set. isDefaultDescription is written as true or false.
        postNavParams.append(BUG_REPORT_IS_DEFAULT_DESCRIPTION_PARAM).append("=").append(Boolean.toString(isDefaultDescription)).append("&")
                .append(BUG_REPORT_BUG_TYPE_PARAM).append("=").append(Uri.encode(bugType)).append("&").append(BUG_REPORT_BUG_DESCRIPTION_PARAM)
                .append("=").append(Uri.encode(bugDescription)).append("&").append(BUG_REPORT_AUTHOR_NICKNAME_PARAM).append("=")
                .append(Uri.encode(userName)).append("&").append(BUG_REPORT_AUTHOR_PROVIDER_PARAM).append("=")
                .append(BUG_REPORT_AUTHOR_PROVIDER_PARAM_DEF_VALUE).append("&").append(BUG_REPORT_POINT_X_PARAM).append("=")
                .append(BaseActivity.lastUserPosition.getLongitude()).append("&").append(BUG_REPORT_POINT_Y_PARAM).append("=")
                .append(BaseActivity.lastUserPosition.getLatitude()).append("&").append(BUG_REPORT_NAV_DEVICE_PARAM).append("=")
                .append(Uri.encode(BUG_REPORT_NAV_DEVICE_PARAM_DEF_VALUE + Build.VERSION.RELEASE)).append("&").append(BUG_REPORT_NAV_DEST_X_PARAM)
                .append("=").append(navigationDestX).append("&").append(BUG_REPORT_NAV_DEST_Y_PARAM).append("=").append(navigationDestY)
                .append("&").append(BUG_REPORT_NAV_APPLICATION_PARAM).append("=").append(BUG_REPORT_NAV_APPLICATION_PARAM_DEF_VALUE).append("&")
                .append(BUG_REPORT_NAV_ROUTES_PARAM).append("=").append(Uri.encode(navRoutes));

        if (routeVersion != null) {
            postNavParams.append("&").append(BUG_REPORT_NAV_ROUTE_SERVER_VERSION).append("=").append(Uri.encode(routeVersion));
        }

        // A user id of -1 is left out of the report.
        if (userId != -1) {
            postNavParams.append("&").append(BUG_REPORT_AUTHOR_USERID_PARAM).append("=").append(userId);
        }
        if (userIPAddress != null) {
            postNavParams.append("&").append(BUG_REPORT_AUTHOR_IP_PARAM).append("=").append(Uri.encode(userIPAddress));
        }

        postNavParams.append("&").append(BUG_REPORT_NAV_TRANSPORT_PARAM).append("=");

        if (routeMode != null) {
            postNavParams.append("&").append(BUG_REPORT_NAV_PROFILE_PARAM).append("=").append(Uri.encode(routeMode));
        }
        if (clientCC != null) {
            postNavParams.append("&").append(BUG_REPORT_NAV_CLIENTCC_PARAM).append("=").append(Uri.encode(clientCC));
        }

        if (navPositions != null && !navPositions.equals("")) {
            postNavParams.append("&").append(BUG_REPORT_NAV_POSITIONS_PARAM).append("=").append(Uri.encode(navPositions));
        }

        // The base for id 10 comes first, and the parameter string follows it directly, starting
        // with its first name rather than a separator.
        url.append(HTTPRequest.getInstance().getConnectionUrlBase(10));
        url.append(postNavParams.toString());

        return url.toString();
    }

    /**
     * Keeps only the positions whose key, a timestamp in milliseconds, is at most 60 seconds older
     * than now, joined with ";" in the map's insertion order. Example: entries at now-90000,
     * now-30000 and now-5000 keep only the last two, giving "B;C". The separator switches on only
     * once the result is non-empty, so a skipped early entry never leaves a leading ";". An empty
     * result is not sent by generateSendBugUrl.
     */
    public void setNavPositions(LinkedHashMap<Long, String> navPositions) {

        long currentTime = System.currentTimeMillis();
        String sep = "";
        this.navPositions = "";

        for (Long position : navPositions.keySet()) {

            if (currentTime - position <= TIME_PERIOD_TO_CLEAR_NAV_POSITIONS_LIST) {
                String navPos = navPositions.get(position);
                this.navPositions += sep + navPos;
            }
            if (!this.navPositions.equals("")) {
                sep = BUG_REPORT_NAV_ROUTES_VALUES_SEPARATOR;
            }

        }
    }

    /**
     * Maps the stored route profile: "0" gives carFastest, "1" gives carShortest, and any other
     * value gives carFastestOsmPlus.
     */
    private String getRouteModeProfileId(String mode) {

        return mode.equals("0") ? BUG_REPORT_ROUTE_MODE_CAR_FASTEST : mode.equals("1") ? BUG_REPORT_ROUTE_MODE_CAR_SHORTEST
                : BUG_REPORT_ROUTE_MODE_CAR_EFFICIENT;

    }

    /**
     * The URL is built here, on the UI thread, before doInBackground runs. Fields set before
     * execute are therefore included.
     */
    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        url = generateSendBugUrl();
        Logging.writeLog(TAG, "send bug report link= " + url, Logging.LOG_DEBUG);
    }

    /**
     * The entity is consumed before the connection manager shuts down, but the response object is
     * still returned so onPostExecute can read its status line. Protocol and I/O errors leave the
     * result null.
     */
    @Override
    protected HttpResponse doInBackground(Void... params) {

        HttpResponse httpResponse;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpRequest = new HttpPost(url.toString());
        HttpResponse response = null;
        ForeverMapUtils.addHeaderToRequestUrl(httpRequest);
        try {

            httpResponse = httpClient.execute(httpRequest);
            response = httpResponse;
            if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return response;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {

        super.onPostExecute(response);

        // A null result, from a request that threw, and any status other than 200 both show the
        // failure toast.
        if (response != null && response.getStatusLine().getStatusCode() == 200) {
            Logging.writeLog(TAG, "Bug report sent succesfully response= " + ServerStatusResponse.SERVER_RESPONSE_OK, Logging.LOG_DEBUG);
            Toast.makeText(BaseActivity.currentActivity,
                    BaseActivity.currentActivity.getResources().getString(R.string.navigation_report_thanks), Toast.LENGTH_LONG).show();
        } else {
            Logging.writeLog(TAG, "Bug report NOT sent succesfully", Logging.LOG_DEBUG);
            Toast.makeText(BaseActivity.currentActivity,
                    BaseActivity.currentActivity.getResources().getString(R.string.navigation_report_failed), Toast.LENGTH_LONG).show();
        }
    }
}
