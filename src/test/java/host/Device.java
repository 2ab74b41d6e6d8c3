package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.Robolectric;

/**
 * The device's part that the host (Robolectric) leaves out: Android binds the app's declared
 * services, and the GPS receiver reports positions through the LocationManager.
 */
public final class Device {

    private Device() {
    }

    /**
     * Lets bindService hand out each service the manifest declares, created as Android creates it.
     */
    public static void bindServices(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) {
            return;
        }
        for (ServiceInfo declared : info.services) {
            Intent intent = new Intent().setClassName(app, declared.name);
            Service service = Robolectric.buildService(Class.forName(declared.name).asSubclass(Service.class), intent)
                    .create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, declared.name), service.onBind(intent));
        }
    }

    /**
     * The GPS receiver reports a position: it becomes the last known one and reaches the listeners.
     */
    public static void reportPosition(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }
}
