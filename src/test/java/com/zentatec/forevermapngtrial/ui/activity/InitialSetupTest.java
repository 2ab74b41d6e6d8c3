package com.zentatec.forevermapngtrial.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;

import host.App;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The first-run setup: the trial offers no free map, and the storage choice shows only when two
 * storages have room (this device has its internal memory alone); OK keeps the maps there and opens
 * the map, whose loading indicator goes once the map is up.
 */
@RunWith(RobolectricTestRunner.class)
public class InitialSetupTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void okStoresTheMapsInTheInternalMemoryAndOpensTheMap() throws Exception {
        App.launch(null);
        InitialSetupActivity setup = App.next(InitialSetupActivity.class);
        assertEquals(View.GONE, setup.findViewById(R.id.free_map_layout).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.storage_layout).getVisibility());

        setup.findViewById(R.id.ok_button).performClick();
        MapWorkflowActivity map = App.next(MapWorkflowActivity.class);

        ApplicationPreferences prefs = ((ForeverMapApplication) map.getApplication()).getApplicationPreferences();
        assertTrue(prefs.getStringPreference("mapStoragePath").startsWith(setup.getFilesDir().getPath()));
        assertEquals(1, prefs.getIntPreference("chosenStorageType"));
        assertFalse(map.getIntent().getBooleanExtra("selectFreeMap", true));
        // the first map's loading indicator goes once the engine has the map up
        App.waitFor(() -> map.findViewById(R.id.map_loading_indicator).getVisibility() == View.GONE);
    }
}
