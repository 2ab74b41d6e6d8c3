package com.zentatec.forevermapngtrial.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.Logging;

/**
 * Chooses and runs the location provider: Google Play services' location client when the setting
 * useGoogleLocationServices is on, otherwise the LocationService, which collects the positions of
 * all of Android's location providers. The provider itself forwards each position to the current
 * screen or to the navigation.
 */
public class LocationProviderController implements LocationProviderControllerInterface {

    private static final String TAG = "LocationProviderController";

    private static LocationProviderController instance;

    /**
     * Whether the device has a GPS receiver; the screens use location only when it has one. Set at
     * start from hasGPSReceiver().
     */
    public static boolean hasGPSReceiver;

    /**
     * Time of the last position update, shown in the debug overlay.
     */
    public static String updatedTime;

    /**
     * True while periodic updates are wanted: they run whenever a provider is connected.
     */
    public boolean periodicUpdatesRequested;

    private final Context context;

    /**
     * The Play services provider, when it is the one in use.
     */
    private LocationGoogleServices googleServices;

    /**
     * The bound location service, once connected.
     */
    private LocationService locationService;

    private boolean serviceBound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            locationService = ((LocationService.LocalBinder) service).getService();
            Logging.writeLog(TAG, "Location service connected ; periodic updates = " + periodicUpdatesRequested, Logging.LOG_DEBUG);
            locationServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
        }
    };

    private LocationProviderController(Context context) {
        this.context = context;
    }

    public static synchronized LocationProviderController getInstance() {
        if (instance == null) {
            instance = new LocationProviderController(BaseActivity.currentActivity.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return true if the device has a GPS location provider
     */
    public static boolean hasGPSReceiver() {
        LocationManager locationManager = (LocationManager) BaseActivity.currentActivity
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Connects to the provider the settings choose.
     * 
     * @param gps
     *            true to receive periodic updates once connected, false for the last known position
     *            only
     */
    @Override
    public void connectLocationService(boolean gps) {
        periodicUpdatesRequested = gps;
        if (useGoogleLocationServices()) {
            if (googleServices == null) {
                googleServices = new LocationGoogleServices(context);
            }
            if (gps) {
                googleServices.initPeriodicUpdates();
            }
            if (!googleServices.isLocationGoogleServiceConnected()) {
                googleServices.connectLocationService();
            } else if (gps) {
                googleServices.startPeriodicUpdates();
            } else {
                googleServices.requestUpdateFromLastPosition();
            }
        } else if (!serviceBound) {
            serviceBound = context.bindService(new Intent(context, LocationService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE);
        } else if (locationService != null) {
            locationServiceConnected();
        }
    }

    /**
     * As the Play services provider does on connection: periodic updates if they are wanted,
     * otherwise only the last known position.
     */
    private void locationServiceConnected() {
        if (periodicUpdatesRequested) {
            locationService.requestLocationUpdates();
        } else {
            locationService.requestUpdateFromLastPosition();
        }
    }

    @Override
    public void disconnectLocationService() {
        periodicUpdatesRequested = false;
        if (googleServices != null) {
            googleServices.disconnectLocationService();
            googleServices = null;
        }
        if (serviceBound) {
            // unbinding stops the service's updates
            context.unbindService(serviceConnection);
            serviceBound = false;
            locationService = null;
        }
    }

    @Override
    public void startPeriodicUpdates() {
        periodicUpdatesRequested = true;
        if (googleServices != null) {
            googleServices.initPeriodicUpdates();
            googleServices.startPeriodicUpdates();
        } else if (locationService != null) {
            locationService.requestLocationUpdates();
        } else if (!serviceBound) {
            connectLocationService(true);
        }
    }

    @Override
    public void stopPeriodicUpdates() {
        periodicUpdatesRequested = false;
        if (googleServices != null) {
            googleServices.stopPeriodicUpdates();
        } else if (locationService != null) {
            locationService.stopLocationUpdates();
        }
    }

    @Override
    public Location getLastLocation() {
        if (googleServices != null) {
            return googleServices.getCurrentLocation();
        }
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    }

    @Override
    public void requestUpdateFromLastPosition() {
        if (googleServices != null) {
            googleServices.requestUpdateFromLastPosition();
        } else if (locationService != null) {
            locationService.requestUpdateFromLastPosition();
        }
    }

    /**
     * Hands on (or not) the positions of the non-GPS providers to the navigation.
     */
    public void setNonGpsForwarding(boolean enabled) {
        if (locationService != null) {
            locationService.setNonGpsForwarding(enabled);
        }
    }

    /**
     * Connects again to the provider the settings now choose, keeping the periodic updates as they
     * were.
     */
    public void switchLocationProvider() {
        boolean periodicUpdates = periodicUpdatesRequested;
        disconnectLocationService();
        connectLocationService(periodicUpdates);
    }

    private boolean useGoogleLocationServices() {
        return ((ForeverMapApplication) context).getApplicationPreferences().getBooleanPreference(
                "useGoogleLocationServices");
    }
}
