package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.TempDirectory;

/**
 * The start: runs the app in its host (Robolectric). It launches the activity that the manifest
 * names as launcher (the device reports the position -Dstub.location=lat,lon gives, if any), with a
 * URI (-Dstart.uri) as the intent's data as a shared link opened by the user does, and follows the
 * screens that the app itself opens until the screen settles. The user's taps (-Dstart.tap=id,id:
 * the views' ids), if any, are made on the settled screen, one after the other, each followed as far
 * as the app goes. It prints the class
 * of the activity showing and the texts it shows, and saves a PNG of that screen to target/start.png.
 * The device keeps its storage (the app's data folder) in target/device between starts.
 * It does the host's part only: what the app does is the app's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

    /** The outside services the app talks to (stubs/server). */
    @ClassRule
    public static final StubServer SERVER = new StubServer();

    private static final int SETTLE_STEPS = 30;   // steps of 200 ms with no new screen
    private static final int MAX_STEPS = 600;

    @Test
    public void start() throws Exception {
        // the app's folders lie in the device's storage, kept from the last start, before the app starts
        RuntimeEnvironment.setTempDirectory(new DeviceStorage());
        Application app = RuntimeEnvironment.getApplication();
        String position = System.getProperty("stub.location", "");
        String uri = System.getProperty("start.uri", "");
        if (position.contains(",")) {
            Device.reportPosition(app, Double.parseDouble(position.split(",")[0].trim()),
                    Double.parseDouble(position.split(",")[1].trim()));
        }
        if (!uri.isEmpty()) {
            // the user starts the app by opening the shared link
            System.out.println("link: " + uri);
        }
        Activity current = settle(shown(App.launch(uri.isEmpty() ? null : Uri.parse(uri))));
        for (String tap : System.getProperty("start.tap", "").split(",")) {
            if (!tap.trim().isEmpty()) {
                View view = current.findViewById(app.getResources().getIdentifier(tap.trim(), "id", app.getPackageName()));
                if (view == null || !view.isShown()) {
                    throw new IllegalArgumentException(current.getClass().getSimpleName() + " shows no view " + tap);
                }
                System.out.println("tap: " + tap.trim());
                view.performClick();
                current = settle(current);
            }
        }
        report(current);
    }

    /** Lets the app run, starting the screens it opens, until no new screen comes for a while. */
    private static Activity settle(Activity current) throws Exception {
        int quiet = 0;
        for (int step = 0; step < MAX_STEPS && quiet < SETTLE_STEPS; step++) {
            App.run(200);
            Activity next = App.follow();
            if (next != null) {
                current = shown(next);
                quiet = 0;
            } else {
                quiet++;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return current;
    }

    private static Activity shown(Activity screen) {
        System.out.println("screen: " + screen.getClass().getName());
        return screen;
    }

    private static void report(Activity activity) throws Exception {
        System.out.println("Activity showing: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  text: " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /**
     * The device's storage: the app's folders (Robolectric makes them in its temp directory) lie in
     * target/device, seen by the app under one /data path for this checkout, so that the paths the app
     * saves stay valid at the next start. Delete target/device (or mvn clean) for a new device.
     */
    private static final class DeviceStorage extends TempDirectory {

        private final Path root;

        DeviceStorage() throws IOException {
            super("device");
            Path kept = Files.createDirectories(Paths.get("target", "device")).toAbsolutePath();
            root = Paths.get("/data/local/tmp", "device-" + Integer.toHexString(kept.toString().hashCode()));
            if (!Files.isSymbolicLink(root) || !Files.readSymbolicLink(root).equals(kept)) {
                Files.deleteIfExists(root);
                Files.createSymbolicLink(root, kept);
            }
        }

        @Override
        public Path getBasePath() {
            return root;
        }

        @Override
        public Path create(String name) {
            return createIfNotExists(name);
        }

        @Override
        public Path createIfNotExists(String name) {
            try {
                return Files.createDirectories(root.resolve(name));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
