/*
 * Checks that the navigate screen follows connectivity broadcasts. With the network up it shows
 * the online layout. After a disconnected Wi-Fi network is set and CONNECTIVITY_ACTION is sent, a
 * new NavigateActivity shows the offline layout while the old one finishes. Restoring the original
 * network and broadcasting again brings the online layout back.
 */
package com.zentatec.forevermapngtrial.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.NavigateActivity;

import host.App;
import host.Menu;
import host.StubServer;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The connection drops and comes back while the navigate menu shows: the menu opens again with
 * the offline, then the online choices.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theNavigateMenuFollowsTheConnection() throws Exception {
        MapWorkflowActivity map = App.start();
        NavigateActivity online = Menu.open(map, R.id.menu_bar_item_navigate, NavigateActivity.class);
        assertEquals(View.VISIBLE, online.findViewById(R.id.navigate_activity_online_layout).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the original network can be put back for the last step.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        // A Wi-Fi NetworkInfo in the DISCONNECTED state; changing the shadow alone sends no
        // broadcast, so one is sent next.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        map.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The screen is replaced rather than updated: a new instance starts and the old one is
        // finishing.
        NavigateActivity offline = App.next(NavigateActivity.class);
        assertTrue(online.isFinishing());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.navigate_activity_offline_layout).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        map.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        NavigateActivity again = App.next(NavigateActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.navigate_activity_online_layout).getVisibility());
    }
}
