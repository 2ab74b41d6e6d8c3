/*
 * Exercises the map SDK's Java classes without the app: the start-up version check, Mercator and
 * screen coordinate conversion, routing between two points, name search in an added package, and
 * unzipping. Most tests first reinitialise the SKMaps singleton on folders in a fresh temporary
 * root. Engine callbacks arrive on another thread, so results are collected in arrays or
 * thread-safe lists and polled with sleeps or StubServer.await.
 */
package com.zentatec.ngx;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zentatec.ngx.map.SKBoundingBox;
import com.zentatec.ngx.map.SKMapSurfaceView;
import com.zentatec.ngx.map.SKMapViewStyle;
import com.zentatec.ngx.routing.SKRoute;
import com.zentatec.ngx.routing.SKRouteListener;
import com.zentatec.ngx.routing.SKRouteManager;
import com.zentatec.ngx.search.SKPlace;
import com.zentatec.ngx.search.SKSearchManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's jobs through its Java classes on the engine stand-in libngnative. */
@RunWith(RobolectricTestRunner.class)
public class MapEngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * SKMaps is a singleton, so it is destroyed first to drop an earlier test's state. The
     * listener goes in before initializeSKMaps so that the version callback the initialisation
     * triggers reaches it.
     */
    private SKMaps initialise(SKMapUpdateListener listener) throws IOException {
        SKMaps maps = SKMaps.getInstance();
        maps.destroySKMaps();
        maps.setMapUpdateListener(listener);
        SKMapsInitSettings settings = new SKMapsInitSettings();
        // newFolder throws if the folder already exists, so initialise can run at most once per
        // test.
        settings.setMapResourcesPath(folder.newFolder("textures").getPath());
        settings.setCurrentMapViewStyle(new SKMapViewStyle(folder.getRoot() + "/textures/daystyle", "daystyle.json"));
        settings.setMapsPath(folder.newFolder("maps").getPath());
        maps.initializeSKMaps(settings, "YOUR-DEVELOPER-KEY");
        return maps;
    }

    @Test
    public void initialisingSetsTheMapVersion() throws Exception {
        // calls[0] counts onMapVersionSet and calls[1] counts onNewVersionDetected; an array lets
        // the anonymous listener change them.
        final int[] calls = new int[2];
        SKMaps maps = initialise(new SKMapUpdateListener() {
            public void onMapVersionSet() { calls[0]++; }
            public void onNewVersionDetected(int newVersion) { calls[1]++; }
            public void onNoNewVersionDetected() {}
            public void onVersionFileDownloadTimeout() {}
        });
        // the answer comes from the engine's own thread, after the version server's round trip
        for (int i = 0; i < 100 && calls[0] == 0; i++) {
            // At most 100 waits of 50 ms, about 5 s, ending early once the version has been set.
            Thread.sleep(50);
        }
        assertEquals(1, calls[0]);
        assertEquals(0, calls[1]);
        // The local version after initialising must equal the first entry of the remote version
        // list.
        assertEquals(maps.getRemoteMapVersionArray()[0].getVersionNumber(), maps.getLocalMapVersion());
        assertEquals("YOUR-DEVELOPER-KEY", maps.getObfuscatedApiKey());
    }

    @Test
    public void convertsCoordinatesBothWays() throws IOException {
        initialise(null);
        SKBoundingBox gps = new SKBoundingBox(52.52, 13.40, 48.14, 11.58);
        // The second box is built from the first box's Mercator corners, and reading degrees back
        // from it must return 52.52 and 11.58 within 1e-4, so the conversion round-trips.
        SKBoundingBox mercator = new SKBoundingBox(gps.getMercatorTopLeftX(), gps.getMercatorTopLeftY(),
                gps.getMercatorRightBottomX(), gps.getMercatorRightBottomY());
        // Mercator Y grows southward here: the top-left corner at 52.52° N has a smaller Y than
        // the bottom-right at 48.14° N.
        assertTrue(gps.getMercatorTopLeftY() < gps.getMercatorRightBottomY());
        assertEquals(52.52, mercator.getTopLeftLatitude(), 1e-4);
        assertEquals(11.58, mercator.getBottomRightLongitude(), 1e-4);

        MapRenderer renderer = MapRenderer.getInstance();
        renderer.setviewport(0, 0, 480, 800);
        // Longitude comes first, as in gpstoscreen, so centring the 480×800 viewport on this point
        // must put it at (240, 400), half the width and half the height.
        renderer.setviewposition(13.40, 52.52, false, 0);
        double[] centre = renderer.gpstoscreen(13.40, 52.52);
        assertEquals(240, centre[0], 1e-6);
        assertEquals(400, centre[1], 1e-6);
        double[] corner = renderer.screentogps(0, 0);
        // The screen's top-left corner is west and north of the centre, so it has a smaller
        // longitude and a larger latitude.
        assertTrue(corner[0] < 13.40 && corner[1] > 52.52);
        double[] back = renderer.gpstoscreen(corner[0], corner[1]);
        assertEquals(0, back[0], 1e-6);
        assertEquals(0, back[1], 1e-6);
    }

    @Test
    public void routesStraightBetweenTwoPoints() throws Exception {
        initialise(null);
        // A synchronized list, since the engine's thread adds to it while the test thread reads.
        final List<int[]> reported = Collections.synchronizedList(new ArrayList<>());
        SKRouteManager routes = new SKRouteManager(new SKMapSurfaceView(RuntimeEnvironment.getApplication(), null),
                new SKRouteListener() {
                    public void onRouteCalculationCompleted(int status, int distance, int eta, boolean complete, int id) {
                        reported.add(new int[] { status, distance, eta, id });
                    }
                    public void onServerLikeRouteCalculationCompleted(int status) {}
                    public void onAllRoutesCompleted() {}
                    public void onOnlineRouteComputationHanging() {}
                });
        SKRoute route = new SKRoute();
        route.setStartCoordinate(new SKPosition(52.5163, 13.3777));
        route.setDestinationCoordinate(new SKPosition(52.3906, 13.0645));
        route.setRouteMode(SKRoute.SKROUTE_PEDESTRIAN);
        routes.calculateRoute(route);
        // the engine answers from its own thread
        await(() -> reported.size() == 1);

        assertEquals(1, reported.size());
        int[] result = reported.get(0);
        assertEquals(SKRouteListener.ROUTE_SUCCESS, result[0]);
        // Expects about 25.4 km, within 50 m.
        assertEquals(25410, result[1], 50);
        // The ETA is in seconds at 5 km/h, that is distance × 3.6 / 5: for 25410 m, 91476 / 5
        // gives about 18295 s, within 1 s.
        assertEquals(result[1] * 3.6 / 5, result[2], 1);
        assertEquals(result[1], routes.getRouteInfo(result[3]).getLength());
        List<SKPosition> points = routes.getRoutePointsByUniqueId(result[3]);
        // A straight route holds just its start and its destination.
        assertEquals(2, points.size());
        assertEquals(13.0645, points.get(1).getLongitude(), 1e-9);

        route.setDestinationCoordinate(new SKPosition(52.5163, 13.3777));
        routes.calculateRoute(route);
        await(() -> reported.size() == 2);
        // With the destination moved onto the start, the same callback brings a second report
        // carrying ROUTE_SAME_START_AND_DESTINATION.
        assertEquals(SKRouteListener.ROUTE_SAME_START_AND_DESTINATION, reported.get(1)[0]);
    }

    @Test
    public void findsANameInAnAddedPackage() throws Exception {
        SKMaps maps = initialise(null);
        File packages = folder.newFolder("packages");
        // The package is tab-separated text with a header line starting with '#'; the two café
        // rows have category 12, and the address row has category 0 and does not match "cafe".
        Files.write(new File(packages, "DE.skm").toPath(), ("# name\tcategory\tcountryCode\tstate\tcity\tstreet\thouseNumber\tpostalCode\tlatitude\tlongitude\n"
                + "Cafe Einstein\t12\tDE\tBerlin\tBerlin\tUnter den Linden\t42\t10117\t52.5170\t13.3889\n"
                + "Cafe am Neuen See\t12\tDE\tBerlin\tBerlin\tLichtensteinallee\t2\t10787\t52.5104\t13.3447\n"
                + "Friedrichstrasse 100\t0\tDE\tBerlin\tBerlin\tFriedrichstrasse\t100\t10117\t52.5200\t13.3880\n")
                .getBytes(StandardCharsets.UTF_8));
        // Only the .skm exists, so the result is the OR of the three missing-file flags; the
        // search below still finds the package's rows.
        assertEquals(SKMaps.ADD_PACKAGE_MISSING_TXG_RESULT | SKMaps.ADD_PACKAGE_MISSING_NGI_RESULT
                | SKMaps.ADD_PACKAGE_MISSING_NGI_DAT_RESULT, maps.addOfflineMapPackage(packages + "/", "DE"));

        final List<SKPlace> found = new CopyOnWriteArrayList<>();
        SKSearchManager search = new SKSearchManager(found::addAll);
        // Only the first café lies within 1000 of this point (longitude first): it is about 0.76
        // km east, while the Lichtensteinallee café is about 2.3 km away.
        assertEquals(0, search.startNearbySearch("cafe", 13.3777, 52.5163, 1000, 1, 1, 21, false, null));
        // the answer comes from the engine's own thread
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, found.size());
        assertEquals("Cafe Einstein", found.get(0).getName());
        assertEquals(12, found.get(0).getCategoryID());
        assertEquals("Unter den Linden", found.get(0).getAddress().getStreet());
        assertEquals(52.5170, found.get(0).getLatitude(), 1e-9);

        // Around 48.14° N, 11.58° E, far from every row, the call returns 2 at once instead of 0.
        assertEquals(2, search.startNearbySearch("cafe", 11.58, 48.14, 1000, 1, 1, 21, false, null));
    }

    @Test
    public void unzipsIntoTheTargetFolder() throws IOException {
        File zip = folder.newFile("MapResources.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("daystyle/daystyle.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
            // An entry name ending in '/' is a directory entry; the test checks below that it
            // becomes a folder.
            out.putNextEntry(new ZipEntry(".Common/"));
        }
        File target = new File(folder.getRoot(), "textures");
        // This test does not call initialise; unzipFile creates the textures folder itself and
        // returns 1 for this archive.
        assertEquals(1, SKMaps.getInstance().unzipFile(zip.getPath(), target.getPath()));
        assertEquals("{}", new String(Files.readAllBytes(new File(target, "daystyle/daystyle.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(target, ".Common").isDirectory());

        assertTrue(SKMaps.getInstance().unzipFile(new File(folder.getRoot(), "missing.zip").getPath(), target.getPath()) < 0);
        // Rewrites the same zip file, replacing its earlier entries with a single one.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../outside.txt"));
        }
        // The name "../outside.txt" resolves above the target, so the call returns a negative
        // result and nothing appears in the temporary root.
        assertTrue(SKMaps.getInstance().unzipFile(zip.getPath(), target.getPath()) < 0);
        assertFalse(new File(folder.getRoot(), "outside.txt").exists());
    }
}
