package com.zentatec.forevermapngtrial.ui.activity;

import static host.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zentatec.forevermapngtrial.R;

import host.App;
import host.Device;
import host.Menu;
import host.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The OpenStreetMap screen tells about the map data, and its apps tab lists the partner apps from the
 * market, each with its icon, maker and description, through the user's Google account.
 */
@RunWith(RobolectricTestRunner.class)
public class OSMActivityTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theAppsTabListsThePartnerAppsFromTheMarket() throws Exception {
        Device.addGoogleAccount(RuntimeEnvironment.getApplication(), "driver@mail.example");
        MapWorkflowActivity map = App.start();
        OSMActivity osm = Menu.open(map, R.id.menu_bar_item_more_osm, OSMActivity.class);
        assertEquals("Community driven", ((TextView) osm.findViewById(R.id.osm_title_text)).getText().toString());

        // the screen built again (as after the app was in the background) keeps each page's own content: the
        // page shown and the next one
        osm = (OSMActivity) App.recreate();
        ViewPager pages = (ViewPager) osm.findViewById(R.id.viewPager);
        Set<String> pageTitles = new HashSet<String>();
        for (int i = 0; i < pages.getChildCount(); i++) {
            pageTitles.add(text(pages.getChildAt(i), R.id.osm_title_text));
        }
        assertEquals(2, pageTitles.size());

        // Android's TabHost shows its first tab as it is added, the host's only keeps the tabs (and their views take
        // no taps): the screen opens on the about tab, then the user goes to the apps tab
        TabHost tabs = (TabHost) osm.findViewById(R.id.tabHost);
        tabs.setCurrentTab(0);
        tabs.setCurrentTab(1);
        ExpandableListView apps = (ExpandableListView) osm.findViewById(R.id.app_list);
        await(() -> apps.getExpandableListAdapter() != null);
        ExpandableListAdapter list = apps.getExpandableListAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getGroupCount(); i++) {
            titles.add(text(list.getGroupView(i, false, null, apps), R.id.group_title));
        }
        assertEquals(Arrays.asList("Triposo World Guide", "Bike Citizens", "Vespucci", "OSMapTuner", "ForeverMap NG Trial"),
                titles);
        View vespucci = list.getGroupView(2, false, null, apps);
        assertEquals("Vespucci team", text(vespucci, R.id.group_subtitle));
        assertNotNull(((ImageView) vespucci.findViewById(R.id.group_app_icon)).getDrawable());
        apps.expandGroup(2);
        assertEquals("An OpenStreetMap editor for Android.", text(list.getChildView(2, 0, true, null, apps), R.id.lblListItem));
        assertEquals(View.GONE, osm.findViewById(R.id.progress_cool).getVisibility());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
