/*
 * Shows an OSM screen with two tabs: an About tab whose five-page ViewPager advances on its own
 * every five seconds with matching navigation dots, and an Apps tab listing apps with icons and
 * descriptions fetched through the Market API. Opening the Apps tab runs checkInternetConnection,
 * which, once online, calls getAppData to get a Google auth token. On a worker thread,
 * getAppInfoRequest then fetches each package's details, getAppIconRequest fetches their icons,
 * and prepareListData builds the expandable list adapter and posts it to the UI thread. The
 * counters appCounter and iconCounter decide when each stage moves on. The appDataRequested flag
 * and listAdapter keep the download from starting twice.
 */
package com.zentatec.forevermapngtrial.ui.activity;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.android.market.api.MarketSession;
import com.gc.android.market.api.model.Market;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.custom.adapter.OSMExpandableListAdapter;
import com.zentatec.forevermapngtrial.ui.fragment.OSMAboutFragment;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class for providing the OSM activity
 */
public class OSMActivity extends BaseActivity {

    // fields for storing the UI components
    private ViewPager mPager;

    /**
     * Hidden while the app list is loading and shown again together with the list once
     * prepareListData has finished.
     */
    private TextView message;

    /**
     * Spinner made visible when the app download starts; it is hidden when the list is ready or
     * when the info flush fails.
     */
    private ProgressBar loadingCircle;

    // adapter for the expandable list of apps
    private ExpandableListAdapter listAdapter;

    // objects used for handling the desired apps
    private List<Market.App> appList = new ArrayList<>();

    /**
     * Decoded icons appended by the icon callbacks, then handed to the adapter along with the
     * titles, descriptions and creators.
     */
    private List<Bitmap> iconList = new ArrayList<>();

    // the packages of the desired apps
    public static final String[] APP_PACKAGES = new String[] {
            "pname:com.triposo.droidguide.world", "pname:org.bikecityguide",
            "pname:de.blau.android", "pname:at.srfg.osmaptuner", "pname:com.zentatec.forevermapngtrial"
    };

    // the current page, used in methods for handling the Timer
    private int currentPage = 0;

    // fields for handling the displayed pages
    private static final int NUM_PAGES = 5;

    /**
     * Each schedule fires SwitchPageTask only once, and the next step is scheduled again through
     * onPageSelected and pageSwitcher, so a fresh Timer replaces the cancelled one each time.
     */
    private Timer timer;

    private ExpandableListView expandableList;

    // fields for handling the navigation dots
    private ImageView dot1, dot2, dot3, dot4, dot5;

    /**
     * Visible only while the About tab is selected.
     */
    private LinearLayout dotsHolder;

    // shared preference object, used for getting the
    // forcedExit value
    private ApplicationPreferences preferences;

    // counter used for tracking the apps to be loaded
    private int appCounter = 1;

    // counter used for tracking the icons to be loaded
    private int iconCounter = 1;

    // number of apps to be loaded
    private int appsToLoad;

    // set while a retrieval of the app data is in progress
    private volatile boolean appDataRequested;


    /**
     * When a forced exit is pending, the activity either closes (if the SD card dialog was already
     * shown) or shows that dialog, and initialize is skipped, so no views or listeners are set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.settings_preferences);
        setContentView(R.layout.osm_activity);
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            setActivityTitle(getString(R.string.menu_bar_item_osm));
            initialize();
        }
    }

    /**
     * Rereads the forcedExit preference on every resume, so an exit requested while this screen
     * was paused is applied here; it also refreshes the preferences field.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ForeverMapApplication mapApp = (ForeverMapApplication) getApplicationContext();
        preferences = mapApp.getApplicationPreferences();
        mustCloseAllActivities = preferences.getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        }
        startDownloadStatusesActivityWhenFromNotification();
    }

    /**
     * Method that initializes the activity
     */
    public void initialize() {
        preferences = ((ForeverMapApplication) getApplication()).getApplicationPreferences();
        currentActivity = this;
        // The appsToLoad expression below compares two equal literals, so it always picks
        // APP_PACKAGES.length, which is 5 packages.
        BaseActivity.addActivity(OSMActivity.this, OSMActivity.class);
        // see which type of version to use to see which apps to be loaded
        appsToLoad = "trial".equals("trial") ? APP_PACKAGES.length
                : (APP_PACKAGES.length - 1);
        loadingCircle = (ProgressBar) findViewById(R.id.progress_cool);
        message = (TextView) findViewById(R.id.app_message);
        final TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        // setup() must run before any tab is added, because this TabHost is looked up by id rather
        // than hosted by a TabActivity.
        tabHost.setup();

        // Selecting About shows the dots and starts the 5000 ms auto-advance. Any other tab hides
        // the dots, cancels the timer and calls checkInternetConnection, which is what starts
        // loading the app list.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals("About")) {
                    dotsHolder.setVisibility(View.VISIBLE);
                    timer = new Timer();
                    timer.schedule(new SwitchPageTask(), 5000L);
                } else {
                    checkInternetConnection();
                    dotsHolder.setVisibility(View.GONE);
                    timer.cancel();
                }
            }
        });

        dotsHolder = (LinearLayout) findViewById(R.id.dots_holder);
        dot1 = (ImageView) findViewById(R.id.osm_dot_1);
        dot2 = (ImageView) findViewById(R.id.osm_dot_2);
        dot3 = (ImageView) findViewById(R.id.osm_dot_3);
        dot4 = (ImageView) findViewById(R.id.osm_dot_4);
        dot5 = (ImageView) findViewById(R.id.osm_dot_5);

        TabHost.TabSpec spec1 = tabHost.newTabSpec("About");
        View tabIndicator1 = LayoutInflater.from(this).inflate(R.layout.tab_indicator_holo,
                tabHost.getTabWidget(), false);

        TextView title = (TextView) tabIndicator1.findViewById(android.R.id.title);
        title.setText(getString(R.string.about_label));

        spec1.setIndicator(tabIndicator1);
        spec1.setContent(R.id.viewPager);

        // instantiate a ViewPager
        mPager = (ViewPager) findViewById(R.id.viewPager);
        // set the ViewPager adapter
        mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Each page is a new OSMAboutFragment built from its index, 0 to 4.
                return new OSMAboutFragment(position);
            }

            @Override
            public int getCount() {
                return NUM_PAGES;
            }
        });

        // Each selected page, whether swiped or switched by the timer, records currentPage, lights
        // its dot and restarts the 5 s countdown, so a swipe delays the next automatic step.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                currentPage = page;
                changeDots(page); // changing dots depending on the page
                pageSwitcher();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // no code required
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // no code required
            }
        });

        TabHost.TabSpec spec2 = tabHost.newTabSpec("Apps");
        View tabIndicator2 = LayoutInflater.from(this).inflate(R.layout.tab_indicator_holo,
                tabHost.getTabWidget(), false);

        TextView title2 = (TextView) tabIndicator2.findViewById(android.R.id.title);
        title2.setText(getString(R.string.apps));

        spec2.setIndicator(tabIndicator2);
        spec2.setContent(R.id.tab2);

        // About is added first, so it is the tab shown when the screen opens.
        tabHost.addTab(spec1);
        tabHost.addTab(spec2);

        expandableList = (ExpandableListView) findViewById(R.id.app_list);

    }

    /**
     * Method used for checking the Internet connection
     */
    public void checkInternetConnection() {
        // There are three outcomes: no network shows the no-connection dialog; a network with the
        // app not in online status shows the offline-mode dialog; otherwise the app download may
        // start, unless the list is already built.
        if (!NetworkUtils.isInternetAvailable(this)) {
            createNoInternetConnectionDialog(false, false);
        } else {
            if (!NetworkUtils.isApplicationInOnlineStatus(currentActivity)) {
                showOfflineModeDialog(false, false, false);
            } else {
                dialogView.dismiss();
                // check in order not to retrieve data twice
                if (listAdapter == null) {
                    // set progress circle visible
                    loadingCircle.setVisibility(View.VISIBLE);
                    message.setVisibility(View.GONE);
                    // check in order not to retrieve the data twice (when the user presses the "Try
                    // again" button)
                    if (appCounter == 1 && !appDataRequested) {
                        // The flag is set before the asynchronous chain starts and cleared on each
                        // failure path in getAppData and getAppInfoRequest, so tab switches or a
                        // retry start at most one request at a time. appCounter == 1 also blocks a
                        // restart once any info response has arrived.
                        appDataRequested = true;
                        getAppData();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes this activity; backButtonHandler routes the on-screen back button
        // here too.
        finish();
    }

    @Override
    public void backButtonHandler(View v) {
        onBackPressed();
    }

    /**
     * Updates the navigation dots depending on the page
     */
    private void changeDots(int page) {
        // Exactly one of the five dots is set active for pages 0 to 4; any other value leaves the
        // dots as they are.
        switch (page) {
            case 0:
                dot1.setImageResource(R.drawable.bullet_active);
                dot2.setImageResource(R.drawable.bullet_inactive);
                dot3.setImageResource(R.drawable.bullet_inactive);
                dot4.setImageResource(R.drawable.bullet_inactive);
                dot5.setImageResource(R.drawable.bullet_inactive);
                break;
            case 1:
                dot1.setImageResource(R.drawable.bullet_inactive);
                dot2.setImageResource(R.drawable.bullet_active);
                dot3.setImageResource(R.drawable.bullet_inactive);
                dot4.setImageResource(R.drawable.bullet_inactive);
                dot5.setImageResource(R.drawable.bullet_inactive);
                break;
            case 2:
                dot1.setImageResource(R.drawable.bullet_inactive);
                dot2.setImageResource(R.drawable.bullet_inactive);
                dot3.setImageResource(R.drawable.bullet_active);
                dot4.setImageResource(R.drawable.bullet_inactive);
                dot5.setImageResource(R.drawable.bullet_inactive);
                break;
            case 3:
                dot1.setImageResource(R.drawable.bullet_inactive);
                dot2.setImageResource(R.drawable.bullet_inactive);
                dot3.setImageResource(R.drawable.bullet_inactive);
                dot4.setImageResource(R.drawable.bullet_active);
                dot5.setImageResource(R.drawable.bullet_inactive);
                break;
            case 4:
                dot1.setImageResource(R.drawable.bullet_inactive);
                dot2.setImageResource(R.drawable.bullet_inactive);
                dot3.setImageResource(R.drawable.bullet_inactive);
                dot4.setImageResource(R.drawable.bullet_inactive);
                dot5.setImageResource(R.drawable.bullet_active);
                break;
        }
    }

    /* Retrieves app data from the Google Play Store */
    private void getAppData() {
        // Uses the first Google account on the device; with no account, indexing the empty array
        // throws and the outer catch clears appDataRequested. The callback is given no handler, so
        // it runs on the main thread and moves the token check and network requests to a new
        // thread.
        try {
            AccountManager am = AccountManager.get(this);
            am.getAuthToken(am.getAccountsByType("com.google")[0], "android", null, this, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> res) {
                    try {
                        final Bundle bundle = res.getResult();
                        Thread thr = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // A missing token ends the chain here and clears the flag, so a
                                // later tab switch can try again.
                                if (bundle.getString(AccountManager.KEY_AUTHTOKEN) != null) {
                                    getAppInfoRequest(bundle);
                                } else {
                                    appDataRequested = false;
                                    Logging.writeLog(OSMActivity.this.toString(), "Could not retrieve authentication token!", 3);
                                }
                            }
                        });
                        thr.start();

                    } catch (Exception e) {
                        // getResult throws when the token request fails or is cancelled; the flag
                        // is cleared so a retry is possible.
                        appDataRequested = false;
                        e.printStackTrace();
                    }
                }
            }, null);
        } catch (Exception e) {
            appDataRequested = false;
            e.printStackTrace();
        }
    }

    /* Retrieves the android id from the application context, the value being presented in hexstring format */
    private String getAndroidId(Context ctx) {
        String result = null;
        String[] params = {"android_id"};
        // Reads android_id from the Google services content provider, where column 1 of the first
        // row holds it as a decimal string that is turned into hex (for example, 255 becomes ff).
        // It returns null when there is no cursor, no row, fewer than two columns or a non-numeric
        // value, and any cursor that was opened is closed.
        Cursor c = ctx.getContentResolver().query(Uri.parse("content://com.google.android.gsf.gservices"), null, null, params, null);
        if (c == null)
            return result;
        try {
            if (!c.moveToFirst() || c.getColumnCount() < 2)
                return result;
            result = Long.toHexString(Long.parseLong(c.getString(1)));
        } catch (NumberFormatException e) {
            result = null;
        } finally {
            c.close();
        }
        return result;
    }


    /* Performs the GET requests using the MarketSession instance*/
    public void getAppInfoRequest(final Bundle bundle) {
        // Runs on the worker thread started by getAppData. It builds one AppsRequest per package,
        // each limited to a single entry with extended info (the description used later), appends
        // all of them to one session and sends them with flush.
        final MarketSession session = new MarketSession();
        session.setAuthSubToken(bundle.getString(AccountManager.KEY_AUTHTOKEN));
        session.getContext().setAndroidId(getAndroidId(this));
        for (int i = 0; i < appsToLoad; i++) {
            String appPack = APP_PACKAGES[i];
            final Market.AppsRequest appsRequest = Market.AppsRequest.newBuilder()
                    .setQuery(appPack)
                    .setStartIndex(0).setEntriesCount(1)
                    .setWithExtendedInfo(true)
                    .build();
            session.append(appsRequest, new MarketSession.Callback<Market.AppsResponse>() {
                @Override
                public void onResult(Market.ResponseContext context, Market.AppsResponse response) {
                    for (Market.App app : response.getAppList()) {
                        appList.add(app);
                    }
                    // appCounter starts at 1 and counts responses. With appsToLoad at 5, the first
                    // four callbacks raise it to 5 and the fifth starts the icon requests, so
                    // icons are fetched only after every package has answered. A response with no
                    // apps still counts.
                    if (appCounter == appsToLoad) {
                        getAppIconRequest(bundle);

                    } else {
                        appCounter++;
                    }

                }
            });
        }

        // If flush throws, the flag is cleared for a retry, and the spinner is hidden and a toast
        // shown on the UI thread, because this method runs off it.
        try {
            session.flush();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            appDataRequested = false;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    loadingCircle.setVisibility(View.GONE);
                    Toast.makeText(OSMActivity.this,
                            OSMActivity.this.getResources().getString(R.string.results_unavailable),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /* Performs the GET image requests for the app icons using the MarketSession instance*/
    public void getAppIconRequest(Bundle bundle) {
        // Called from the last info callback; it asks for the ICON-usage image with the fixed
        // image id for every app collected in appList, batched in one new session and sent by
        // flush.
        final MarketSession session = new MarketSession();
        session.setAuthSubToken(bundle.getString(AccountManager.KEY_AUTHTOKEN));
        session.getContext().setAndroidId(getAndroidId(this));
        for (Market.App app : appList) {
            final Market.GetImageRequest imgReq = Market.GetImageRequest
                    .newBuilder()
                    .setAppId(app.getId())
                    .setImageUsage(Market.GetImageRequest.AppImageUsage.ICON)
                    .setImageId("1").build();
            session.append(imgReq, new MarketSession.Callback<Market.GetImageResponse>() {
                @Override
                public void onResult(Market.ResponseContext context, Market.GetImageResponse response) {
                    try {
                        // prepareListData runs only once iconCounter reaches the number of apps
                        // in appList. A callback that throws is printed and still counts.
                        try {
                            byte[] array = response.getImageData().toByteArray();
                            // decodeByteArray returns null for data it cannot decode, and that
                            // null is still added to iconList.
                            Bitmap bMap = BitmapFactory.decodeByteArray(array, 0, array.length);
                            iconList.add(bMap);
                        } finally {
                            if (iconCounter == appList.size()) {
                                prepareListData();
                            } else {
                                iconCounter++;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        // appDataRequested stays true after the icons load; together with listAdapter being set,
        // this keeps checkInternetConnection from downloading again.
        session.flush();
    }

    /*After retrieving the app details, loads the data into the expandable list view */
    private void prepareListData() {
        // Titles become the group headers, each description becomes a one-item child list keyed by
        // its title, and each creator becomes a subtitle, all in appList order. Because titles are
        // map keys, two apps with the same title share the later description.
        List<String> listDataHeader = new ArrayList<>();
        HashMap<String, List<String>> listDataChild = new HashMap<>();
        for (Market.App app : appList) {
            listDataHeader.add(app.getTitle());
        }
        List<String>[] appDescriptions = new ArrayList[appList.size()];
        List<String> listSubtitles = new ArrayList<>();
        for (int i = 0; i < appList.size(); i++) {
            appDescriptions[i] = new ArrayList<>();
            appDescriptions[i].add(appList.get(i).getExtendedInfo().getDescription());
            listSubtitles.add(appList.get(i).getCreator());
        }

        for (int i = 0; i < appList.size(); i++) {
            listDataChild.put(listDataHeader.get(i), appDescriptions[i]);
        }

        // Setting listAdapter here, still on the callback thread, is what makes later
        // checkInternetConnection calls skip the download.
        listAdapter = new OSMExpandableListAdapter(this, listDataHeader, listDataChild, listSubtitles, iconList);

        // This runs on a callback thread, so view changes are posted to the UI thread; the Thread
        // wrapper is only used as a Runnable and is not started.
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                loadingCircle.setVisibility(View.GONE);
                message.setVisibility(View.VISIBLE);
                expandableList.setAdapter(listAdapter);

                // expanded just one group at a time
                expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                    // previousItem starts at -1 (no group opened yet); each expansion collapses
                    // the group opened before it, so at most one group stays open.
                    int previousItem = -1;

                    @Override
                    public void onGroupExpand(int groupPosition) {
                        if (groupPosition != previousItem) {
                            expandableList.collapseGroup(previousItem);
                        }
                        previousItem = groupPosition;
                    }
                });
            }
        }));
    }

    /**
     * Switches automatically between pages
     */
    public void pageSwitcher() {
        // A cancelled Timer cannot be scheduled again, so a new one replaces it, restarting the
        // 5000 ms delay from the moment the page was selected.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new SwitchPageTask(), 5000L);
    }

    /**
     * Task used for handling the Timer object
     */
    class SwitchPageTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread, so the pager is moved on the
                    // UI thread. currentPage is incremented before setCurrentItem, which then
                    // fires onPageSelected and schedules the next step.
                    if (currentPage == NUM_PAGES) {
                        timer.cancel();
                    } else {
                        mPager.setCurrentItem(++currentPage);
                    }
                }
            });
        }
    }
}
