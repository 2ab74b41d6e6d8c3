package com.zentatec.forevermapngtrial.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.model.Place;
import com.zentatec.forevermapngtrial.ui.navigation.NavigationWorkflow;

import host.App;
import host.Device;
import host.Menu;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Navigate menu: work, not saved yet, is to be chosen first; home, saved, is navigated
 * to (the voice is downloaded first) and the routes to it are offered.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigateMenuTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void homeIsNavigatedToFromTheNavigateMenu() throws Exception {
        // home, saved in the settings: the Fernsehturm
        Place home = new Place();
        home.setName("Home");
        home.setLatitude(52.520817);
        home.setLongitude(13.409419);
        ApplicationPreferences prefs = ((ForeverMapApplication) RuntimeEnvironment.getApplication()).getApplicationPreferences();
        prefs.setPreference("userHomePlace", home.toPreferenceString());
        prefs.savePreferences();

        // a German SIM: the distances show in km whether or not the first run geocoded the position
        Device.setSimCountry(RuntimeEnvironment.getApplication(), "de");
        MapWorkflowActivity map = App.start();
        Device.reportPosition(map, 52.5163, 13.3777);
        App.waitFor(() -> BaseActivity.lastUserPosition != null);
        NavigateActivity navigate = Menu.open(map, R.id.menu_bar_item_navigate, NavigateActivity.class);

        // work is not saved: the screen to choose it opens; back, the navigate menu opens anew
        navigate.findViewById(R.id.navigate_work_layout).performClick();
        ShareActivity work = App.next(ShareActivity.class);
        assertEquals(14, work.getIntent().getIntExtra("requestCode", 0));
        work.findViewById(R.id.back_button).performClick();
        navigate = (NavigateActivity) App.follow();

        navigate.findViewById(R.id.navigate_home_layout).performClick();
        App.run(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        App.next(DownloadStatusesActivity.class);
        assertSame(map, App.next(MapWorkflowActivity.class));

        View first = map.findViewById(R.id.first_cell);
        App.waitFor(() -> !((TextView) first.findViewById(R.id.distance_text)).getText().toString().isEmpty());
        assertEquals("2.2 km", ((TextView) first.findViewById(R.id.distance_text)).getText().toString());
        assertEquals(true, NavigationWorkflow.PRE_NAVIGATION_MODE);
    }
}
