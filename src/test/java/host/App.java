package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.ui.activity.InitialSetupActivity;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app as a user starts it, for the tests: the device is switched on ({@link Device#setUp}), the
 * launcher's intent starts the splash screen, and each screen the app opens is started as Android
 * starts it: the one in front pauses, the new one comes up, the old one stops, and is destroyed if it
 * finished; a singleTask screen already open comes back to the front with the new intent, the screens
 * above it closed; a screen that asked for a result gets it when the screen it started finishes. The
 * outside services must be up: {@code @ClassRule public static final StubServer SERVER = new
 * StubServer();}. A JVM is the app's process (surefire forks one per test class), so one
 * test per class starts the app.
 * <pre>
 *     MapWorkflowActivity map = App.start();                 // splash, first-run setup (OK), map
 *     map.findViewById(R.id.some_button).performClick();
 *     SomeActivity screen = App.next(SomeActivity.class);    // the screen the app opened
 * </pre>
 */
public final class App {

    /** Real time the app's own threads get per step; the main looper's clock moves on as much. */
    private static final long STEP_MS = 50;

    /** The longest wait for the app to open a screen. */
    private static final long TIMEOUT_MS = 20000;

    /** The screens open, the one in front last. */
    private static final List<ActivityController<? extends Activity>> SCREENS = new ArrayList<>();

    /** The screens opened for a result: the screen that asked for it and the intent it sent. */
    private static final Map<Activity, Object[]> REQUESTS = new IdentityHashMap<>();

    /** The application of the test that started the app in this JVM. */
    private static Application started;

    private App() {
    }

    /** Starts the app from the launcher and follows it to the map, confirming the first-run setup. */
    public static MapWorkflowActivity start() throws Exception {
        return start(null);
    }

    /** Starts the app as {@link #launch} does and follows it to the map, confirming the first-run setup. */
    public static MapWorkflowActivity start(Uri link) throws Exception {
        Activity screen = launch(link);
        while (!(screen instanceof MapWorkflowActivity)) {
            screen = next(Activity.class);
            if (screen instanceof InitialSetupActivity) {
                screen.findViewById(R.id.ok_button).performClick();
            }
        }
        return (MapWorkflowActivity) screen;
    }

    /**
     * Starts the manifest's launcher activity as the launcher does, or as a tap on a shared link does
     * when {@code link} is given; the first launch switches the device on. A later launch in the same
     * test is a link opened while the app runs: the screen in front goes to the background first.
     */
    public static Activity launch(Uri link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (started != null && started != app) {
            throw new IllegalStateException("The app was started by an earlier test in this JVM, whose process state"
                    + " it keeps: one test per class starts the app (surefire forks a JVM per class)");
        }
        if (started == null) {
            Device.setUp(app);
            started = app;
        } else if (!SCREENS.isEmpty() && isResumed(top().get())) {
            behind(top().userLeaving().pause().stop());
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(link);
        }
        return open(intent);
    }

    /** Lets the app run until it opens its next screen, starts that screen and hands it over. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long waited = 0; shadowOf(app).peekNextStartedActivity() == null; waited += STEP_MS) {
            if (waited > TIMEOUT_MS) {
                throw new AssertionError("The app opened no screen after " + top().get().getClass().getSimpleName());
            }
            run(STEP_MS);
        }
        return type.cast(follow());
    }

    /**
     * Starts the screen the app has opened, if it has opened one, or, if the screen in front has
     * finished, brings back the first one below it that has not finished (with the result it was
     * asked for, if so); null if neither happened, or if no screen of the app is left (the launcher shows).
     */
    public static Activity follow() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent != null) {
            return open(intent);
        }
        if (!SCREENS.isEmpty() && top().get().isFinishing()) {
            ActivityController<? extends Activity> finished = SCREENS.remove(SCREENS.size() - 1);
            finished.pause();
            // screens below it that finished meanwhile close as well
            while (!SCREENS.isEmpty() && top().get().isFinishing()) {
                SCREENS.remove(SCREENS.size() - 1).destroy();
            }
            if (SCREENS.isEmpty()) {
                // the app's last screen closed: the launcher shows
                finished.stop().destroy();
                return null;
            }
            top().restart();
            // the screen that asked for a result gets it before it resumes
            Object[] request = REQUESTS.remove(finished.get());
            if (request != null && request[0] == top()) {
                shadowOf(top().get()).receiveResult((Intent) request[1], shadowOf(finished.get()).getResultCode(),
                        shadowOf(finished.get()).getResultIntent());
            }
            front(top().resume());
            finished.stop().destroy();
            for (long waited = 0; !Device.surfacesShown(top().get()) && waited < TIMEOUT_MS; waited += STEP_MS) {
                run(STEP_MS);
            }
            return top().get();
        }
        return null;
    }

    /**
     * Android builds the screen in front again, from the state it saved, as after a configuration change or
     * when the user comes back to an app whose process was gone; hands over the new screen.
     */
    public static Activity recreate() {
        ActivityController<? extends Activity> screen = top().recreate();
        front(screen);
        return screen.get();
    }

    /** Lets the app run until what the test waits for holds (at most 20 s, as {@link StubServer#await}); fails if it never does. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        StubServer.await(done);
        if (!done.getAsBoolean()) {
            throw new AssertionError("The app never got where the test waited for it, after " + top().get().getClass().getSimpleName());
        }
    }

    /** Lets the app's threads and its main looper run for the given real time. */
    public static void run(long millis) throws InterruptedException {
        for (long ran = 0; ran < millis; ran += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(STEP_MS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> previous = SCREENS.isEmpty() ? null : top();
        if (previous != null && isResumed(previous.get())) {
            behind(previous.pause());
        }
        ActivityController<? extends Activity> screen = launchMode(type) == ActivityInfo.LAUNCH_SINGLE_TASK ? find(type) : null;
        if (screen != null) {
            // the screens above it close
            while (top() != screen) {
                ActivityController<? extends Activity> above = SCREENS.remove(SCREENS.size() - 1);
                above.get().finish();
                if (above != previous) {
                    above.destroy();
                }
            }
            if (screen == previous) {
                front(screen.newIntent(intent).resume());
            } else {
                front(screen.newIntent(intent).restart().resume());
            }
        } else {
            screen = Robolectric.buildActivity(type, intent);
            if (previous != null && requestCode(intent) >= 0) {
                // started for a result: the screen knows its caller, as getCallingActivity tells
                shadowOf(screen.get()).setCallingActivity(previous.get().getComponentName());
                REQUESTS.put(screen.get(), new Object[] {previous, intent});
            }
            front(screen.setup());
            SCREENS.add(screen);
            Device.showSurfaces(screen.get());
        }
        if (previous != null && previous != screen && !previous.get().isDestroyed()) {
            behind(previous.stop());
            if (previous.get().isFinishing()) {
                previous.destroy();
                SCREENS.remove(previous);
            }
        }
        // the screen shows: its GL views get their surface
        for (long waited = 0; !Device.surfacesShown(screen.get()) && waited < TIMEOUT_MS; waited += STEP_MS) {
            run(STEP_MS);
        }
        return screen.get();
    }

    /** The screen in front: the window manager shows its window and gives it the focus. */
    private static void front(ActivityController<? extends Activity> screen) {
        window(screen, true);
        screen.windowFocusChanged(true);
    }

    /** A screen that pauses loses the focus of its window, which hides once the screen stops. */
    private static void behind(ActivityController<? extends Activity> screen) {
        screen.windowFocusChanged(false);
        if (ReflectionHelpers.<Boolean>getField(screen.get(), "mStopped")) {
            window(screen, false);
        }
    }

    private static void window(ActivityController<? extends Activity> screen, boolean shown) {
        Object root = screen.get().getWindow().getDecorView().getViewRootImpl();
        if (root != null) {
            ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ClassParameter.from(boolean.class, shown));
        }
    }

    /** The request code the intent was started with for a result, or -1. */
    private static int requestCode(Intent intent) {
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        Map<Intent.FilterComparison, Object> requests = ReflectionHelpers.getField(instrumentation, "intentRequestCodeMap");
        Object request = requests.get(new Intent.FilterComparison(intent));
        return request == null ? -1 : (Integer) ReflectionHelpers.getField(request, "requestCode");
    }

    /** The launch mode the manifest gives the screen. */
    private static int launchMode(Class<? extends Activity> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0).launchMode;
    }

    private static ActivityController<? extends Activity> find(Class<? extends Activity> type) {
        for (ActivityController<? extends Activity> screen : SCREENS) {
            if (screen.get().getClass() == type && !screen.get().isFinishing()) {
                return screen;
            }
        }
        return null;
    }

    private static ActivityController<? extends Activity> top() {
        return SCREENS.get(SCREENS.size() - 1);
    }

    static boolean isResumed(Activity activity) {
        return ReflectionHelpers.getField(activity, "mResumed");
    }
}
