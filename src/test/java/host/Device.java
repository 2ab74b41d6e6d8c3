package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part that the host (Robolectric) leaves out: its data partition has free space,
 * Android binds the app's declared services and hands broadcasts with data to its declared
 * receivers, the display gives GL views their surface and frames, and the GPS receiver reports
 * positions through the LocationManager. The app's folders lie under
 * /data as on a device (surefire's argLine sets java.io.tmpdir to /data/local/tmp, which the build
 * creates).
 */
public final class Device {

    /** Blocks of the data partition (StatFs counts 4 KB blocks): 8 GB, of which 4 GB are free. */
    private static final int DATA_BLOCKS = 2 * 1024 * 1024;

    /** The GL views the display draws, and those of them that have their surface now. */
    private static final Set<GLSurfaceView> SURFACES = Collections.newSetFromMap(new WeakHashMap<GLSurfaceView, Boolean>());
    private static final Set<GLSurfaceView> SHOWN = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<GLSurfaceView, Boolean>()));

    /** What the speaker played: the titles of the sound files, in turn. */
    private static final List<String> HEARD = Collections.synchronizedList(new ArrayList<String>());

    private Device() {
    }

    /** The device as it is switched on: its storage, its services and its speaker. */
    public static void setUp(Application app) throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), DATA_BLOCKS, DATA_BLOCKS / 2, DATA_BLOCKS / 2);
        bindServices(app);
        registerDataReceivers(app);
        setUpSpeaker();
    }

    /**
     * The SIM's country: a first run that has not yet geocoded the device's position takes the
     * country, and with it the distance unit, from the SIM (else from the locale, en_US here).
     */
    public static void setSimCountry(Application app, String country) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
    }

    /**
     * The media player plays the sound files it is given (Robolectric's knows none): a file played
     * from its descriptor is heard, as the titles its ID3 tags give, and lasts a second.
     */
    private static void setUpSpeaker() {
        HEARD.clear();
        DataSource.setFileDescriptorTransform((FileDescriptor fd, long offset) -> {
            String titles = titles(read(new FileInputStream(fd)));
            HEARD.add(titles);
            return "sound " + HEARD.size() + ": " + titles;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The sounds the speaker played so far, each as the titles of its file. */
    public static List<String> heard() {
        synchronized (HEARD) {
            return new ArrayList<String>(HEARD);
        }
    }

    private static byte[] read(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // what could be read is heard
        }
        return out.toByteArray();
    }

    /** The TIT2 (title) frames of the ID3 tags in a sound, joined by a space. */
    private static String titles(byte[] sound) {
        StringBuilder titles = new StringBuilder();
        byte[] frame = "TIT2".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i + 11 <= sound.length; i++) {
            boolean found = true;
            for (int k = 0; k < 4 && found; k++) {
                found = sound[i + k] == frame[k];
            }
            if (found) {
                int size = ((sound[i + 4] & 255) << 24) | ((sound[i + 5] & 255) << 16) | ((sound[i + 6] & 255) << 8) | (sound[i + 7] & 255);
                int start = i + 11;
                int end = Math.min(sound.length, i + 10 + size);
                if (titles.length() > 0) {
                    titles.append(' ');
                }
                titles.append(new String(sound, start, Math.max(0, end - start), StandardCharsets.UTF_8));
                i = end - 1;
            }
        }
        return titles.toString();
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
     * Android hands a broadcast with data (a storage card's file: URI) to the manifest's receivers
     * whose filters name its scheme; Robolectric registers them with their actions alone, which match
     * no intent with data, so they are registered again with their whole filters.
     */
    private static void registerDataReceivers(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS);
        if (info.receivers == null) {
            return;
        }
        for (ActivityInfo declared : info.receivers) {
            for (IntentFilter filter : shadowOf(app.getPackageManager())
                    .getIntentFiltersForReceiver(new ComponentName(app, declared.name))) {
                if (filter.countDataSchemes() > 0) {
                    app.registerReceiver((BroadcastReceiver) Class.forName(declared.name).getDeclaredConstructor().newInstance(),
                            filter);
                }
            }
        }
    }

    /**
     * The user's Google account on the device, with Google's services: the account hands out an
     * auth token, and the services' settings provider gives the device's Google id.
     */
    public static void addGoogleAccount(Application app, String name) {
        Account account = new Account(name, "com.google");
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "android", "token-of-" + name);
        ShadowContentResolver.registerProviderInternal("com.google.android.gsf.gservices", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] names, String sortOrder) {
                MatrixCursor settings = new MatrixCursor(new String[] {"key", "value"});
                for (String setting : names) {
                    if ("android_id".equals(setting)) {
                        settings.addRow(new Object[] {setting, String.valueOf(Math.abs((long) name.hashCode()) * 7919)});
                    }
                }
                return settings;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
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

    /**
     * The display draws the screen that shows the view (views that place their parts while drawing,
     * as the map popup does, then know where they are).
     */
    public static void draw(View view) {
        View screen = view.getRootView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The user's finger presses a view at (x, y) of the view and holds it there for a long press. */
    public static void press(View view, float x, float y) throws InterruptedException {
        draw(view);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        App.run(ViewConfiguration.getLongPressTimeout() + 200);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The user's finger taps a view at (x, y) of the view, on the screen as the display shows it. */
    public static void tap(View view, float x, float y) {
        draw(view);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The display's GL side for the GL views of a screen (Robolectric has no EGL, so their GL thread
     * never gets a surface): once a view is laid out, its renderer gets the surface, created and sized,
     * and then a frame for each render requested, on a GL thread of its own as on a device, which
     * also runs the events queued for it. The GL calls themselves draw nothing.
     */
    public static void showSurfaces(Activity activity) {
        showSurfaces(activity, activity.getWindow().getDecorView());
    }

    /** Whether each GL view the screen shows has its surface. */
    public static boolean surfacesShown(Activity activity) {
        return surfacesShown(activity.getWindow().getDecorView());
    }

    private static boolean surfacesShown(View view) {
        if (view instanceof GLSurfaceView) {
            return !view.isShown() || SHOWN.contains(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!surfacesShown(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void showSurfaces(Activity activity, View view) {
        if (view instanceof GLSurfaceView && SURFACES.add((GLSurfaceView) view)) {
            final GLSurfaceView surface = (GLSurfaceView) view;
            Thread glThread = new Thread(() -> draw(activity, surface), "GLThread (host)");
            glThread.setDaemon(true);
            glThread.start();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(activity, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void draw(Activity activity, GLSurfaceView surface) {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(surface, "mRenderer");
        Object thread = ReflectionHelpers.getField(surface, "mGLThread");
        Object frames = ReflectionHelpers.getStaticField(GLSurfaceView.class, "sGLThreadManager");
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
        List<Runnable> queue = ReflectionHelpers.getField(thread, "mEventQueue");
        List<Runnable> events = new ArrayList<>();
        boolean hasSurface = false;
        boolean requested = false;
        try {
            while (!activity.isDestroyed()) {
                // the events queued for the GL thread run first, as GLThread runs them
                synchronized (frames) {
                    events.addAll(queue);
                    queue.clear();
                }
                for (Runnable event : events) {
                    event.run();
                }
                events.clear();
                if (!App.isResumed(activity) || !surface.isShown() || surface.getWidth() == 0) {
                    // a paused screen loses its surface (GLSurfaceView.onPause), and gets a new one when it is back
                    hasSurface = false;
                    SHOWN.remove(surface);
                } else if (!hasSurface) {
                    renderer.onSurfaceCreated(gl, null);
                    renderer.onSurfaceChanged(gl, surface.getWidth(), surface.getHeight());
                    hasSurface = true;
                    requested = true;
                    SHOWN.add(surface);
                }
                if (hasSurface && requested) {
                    renderer.onDrawFrame(gl);
                }
                Thread.sleep(16);
                synchronized (frames) {
                    requested = ReflectionHelpers.getField(thread, "mRequestRender");
                    ReflectionHelpers.setField(thread, "mRequestRender", false);
                }
            }
        } catch (InterruptedException e) {
            // the display is switched off
        }
    }

    /**
     * The web view's engine (Robolectric's WebView loads nothing): the page last asked for is read,
     * from the app's assets for {@code file:///android_asset/} or from the network, and the view's
     * client hears that it finished, or that it failed. Gives the page's text, or null when it failed.
     */
    public static String loadPage(WebView view) {
        ShadowWebView web = shadowOf(view);
        String url = web.getLastLoadedUrl();
        WebViewClient client = web.getWebViewClient();
        String assets = "file:///android_asset/";
        try (InputStream in = url.startsWith(assets) ? view.getContext().getAssets().open(url.substring(assets.length()))
                : new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (client != null) {
                client.onPageStarted(view, url, null);
                client.onPageFinished(view, url);
            }
            return page;
        } catch (IOException e) {
            if (client != null) {
                client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, e.toString(), url);
            }
            return null;
        }
    }
}
