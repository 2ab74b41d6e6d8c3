/*
 * Drives the app's SkbGeocoder on its map screen through three lookups: reverse geocoding a known
 * coordinate, reverse geocoding a point that has no place, and a one-line address. A listener
 * collects the results in two shared fields, and the test polls them with await.
 */
package com.zentatec.forevermapngtrial.util;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;

import host.App;
import host.StubServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reverse and one-line geocoding (vendor server codes 1 and 3) through the app's geocoder on its map screen. */
@RunWith(RobolectricTestRunner.class)
public class SkbGeocoderTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    /**
     * Filled by the listener's callbacks, which may run on another thread; CopyOnWriteArrayList
     * lets the test read it while they add.
     */
    private final List<Place> found = new CopyOnWriteArrayList<Place>();
    /**
     * volatile, so the await loop sees the flag once a callback sets it.
     */
    private volatile boolean noResult;

    private SkbGeocoder geocoder(MapWorkflowActivity map) {
        return new SkbGeocoder(map, new GeocoderListener() {
            @Override
            public void onNoResultFound() {
                noResult = true;
            }

            @Override
            public void onErrorOccured() {
            }

            @Override
            public void onGeoCoderResult(Place... places) {
                for (Place place : places) {
                    found.add(place);
                }
            }
        });
    }

    @Test
    public void coordinatesAndAddressLinesAreGeocoded() throws Exception {
        MapWorkflowActivity map = App.start();
        // Each lookup gets a new geocoder, but all of them share the same two fields.
        geocoder(map).getReverseGeocodedPlace(52.5163, 13.3777);
        await(() -> !found.isEmpty());
        assertEquals("Brandenburger Tor", found.get(0).getName());
        assertEquals("Berlin", found.get(0).getAddress().getCity());

        // Cleared so that the later non-empty checks pass only on the next lookup's places.
        found.clear();
        geocoder(map).getReverseGeocodedPlace(0.5, -30.0);
        await(() -> noResult);
        assertTrue(found.isEmpty());

        geocoder(map).getOnelineGeocodedPlace("Unter den Linden 77, 10117 Berlin");
        await(() -> !found.isEmpty());
        assertEquals("Hotel Adlon Kempinski", found.get(0).getName());
    }
}
