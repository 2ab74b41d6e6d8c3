package com.zentatec.forevermapngtrial.util;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;

import host.StubServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Reverse and one-line geocoding (vendor server codes 1 and 3) through the app's geocoder. */
@RunWith(RobolectricTestRunner.class)
public class SkbGeocoderTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    private final List<Place> found = new CopyOnWriteArrayList<Place>();
    private volatile boolean noResult;

    private SkbGeocoder geocoder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseActivity.currentActivity = activity;
        return new SkbGeocoder(activity, new GeocoderListener() {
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
    public void aCoordinateGivesTheNameOfThePlaceThere() throws Exception {
        geocoder().getReverseGeocodedPlace(52.5163, 13.3777);
        await(() -> !found.isEmpty());
        assertEquals("Brandenburger Tor", found.get(0).getName());
        assertEquals("Berlin", found.get(0).getAddress().getCity());
    }

    @Test
    public void aCoordinateFarFromAnyPlaceGivesNoResult() throws Exception {
        geocoder().getReverseGeocodedPlace(0.5, -30.0);
        await(() -> noResult);
        assertTrue(found.isEmpty());
    }

    @Test
    public void anAddressLineGivesItsPlace() throws Exception {
        geocoder().getOnelineGeocodedPlace("Unter den Linden 77, 10117 Berlin");
        await(() -> !found.isEmpty());
        assertEquals("Hotel Adlon Kempinski", found.get(0).getName());
    }
}
