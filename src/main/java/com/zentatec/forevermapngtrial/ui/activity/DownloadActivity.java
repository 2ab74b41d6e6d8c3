package com.zentatec.forevermapngtrial.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.Item;
import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.database.MapDAO;
import com.zentatec.forevermapngtrial.google.billing.IabHelper;
import com.zentatec.forevermapngtrial.google.billing.IabResult;
import com.zentatec.forevermapngtrial.google.billing.Inventory;
import com.zentatec.forevermapngtrial.http.download.ResourcesDownloadThread;
import com.zentatec.forevermapngtrial.model.Continent;
import com.zentatec.forevermapngtrial.model.DownloadItem;
import com.zentatec.forevermapngtrial.model.DownloadResource;
import com.zentatec.forevermapngtrial.ui.custom.adapter.DownloadListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.adapter.GenericListAdapter;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;
import com.zentatec.forevermapngtrial.util.Logging;
import com.zentatec.forevermapngtrial.util.NetworkUtils;
import com.zentatec.forevermapngtrial.util.ResourcesInstallThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The maps shop and download screen. Upgrades: the maps by continent, country, city and region, the mobile speed
 * cameras and The World, bought or restored through the store; My maps: the installed maps and the map updates; and
 * the US states page. Its static members are the download queue and the download and install threads that the whole
 * application shares.
 */
public class DownloadActivity extends BaseActivity {

    private static final String TAG = "DownloadActivity";

    /**
     * The pages of the screen (currentScreen)
     */
    private static final int SCREEN_UPGRADES = 1;
    private static final int SCREEN_MAP_CATEGORIES = 2;
    private static final int SCREEN_CONTINENTS = 3;
    private static final int SCREEN_CONTINENT_COUNTRIES = 4;
    private static final int SCREEN_COUNTRIES = 5;
    private static final int SCREEN_MY_MAPS = 6;
    private static final int SCREEN_INSTALLED_MAPS = 7;
    private static final int SCREEN_REGIONS = 8;
    private static final int SCREEN_CITIES = 9;
    private static final int SCREEN_US_STATES = 10;
    private static final int SCREEN_INSTALLED_REGIONS = 11;

    /** SKU of the mobile speed cameras */
    private static final String MOBILE_SPEEDCAMS_SKU = "com.sko.shop.mobile.speedcam";

    /** The buttons of the main download screen and their titles, in the order of the menu items */
    private static final int[] MENU_BUTTONS = { R.id.first_button_layout, R.id.second_button_layout, R.id.third_button_layout,
            R.id.fourth_button_layout, R.id.fifth_button_layout };
    private static final int[] MENU_BUTTON_TITLES = { R.id.first_button_title_text, R.id.second_button_title_text,
            R.id.third_button_title_text, R.id.fourth_button_title_text, R.id.fifth_button_title_text };

    /**
     * The download queue: the maps and sound files to be downloaded and installed, and those done in this session. It
     * is also the lock for every change of the queue and of the resources in it.
     */
    public static List<DownloadResource> selectedResources = new ArrayList<DownloadResource>();

    /** The thread that downloads the queued resources, null when none runs */
    public static ResourcesDownloadThread downloadThread;

    /** The thread that installs the downloaded resources, null when none runs */
    public static ResourcesInstallThread installThread;

    /** The download order given to the next queued resource (post-incremented) */
    public static int orderingIndex;

    /** The progress of the resource being downloaded, as the list rows show it */
    public static int currentDownloadPercentageOfCurrentResource;
    public static String currentDownloadSizeOfCurrentResource;
    public static String currentDownloadSpeedOfCurrentResource;
    public static String currentDownloadTimeOfCurrentResource;

    /** The page shown */
    public static int currentScreen;

    /** The code of the US state of the user's position, once the position was geocoded in the US */
    public static String currentUSState;

    /** True once the US states page was shown */
    public static boolean isDownloadStatesByRegionScreenShown;

    /** The text shown when the installed maps list is empty */
    public TextView emptyListText;

    /** The SKU of the item being bought */
    public String tempItemCode;

    /** True when the last action was on the whole list (download all), false when it was on a single row */
    public boolean allContainerPurchase;

    /** The purchase updates posted to the UI thread and not applied yet */
    public int tasksLaunched;

    /** The store's user */
    private String currentUser;

    private ForeverMapApplication mapApp;

    private ApplicationPreferences prefs;

    private MapDAO mapDao;

    private DownloadListAdapter adapter;

    private ListView listView;

    private EditText searchBox;

    private View mainDownloadScreen;

    private View listContainer;

    private View mapUpdatesScrollView;

    /** The "download all" row, inflated the first time a page has maps to download */
    private View downloadAllItem;

    /** The pages opened, the shown one on top */
    private final Stack<Screen> screensStack = new Stack<Screen>();

    /**
     * A page of the screen: its number, the code of the continent or map whose maps it lists, and its title
     */
    private static class Screen {

        private final int number;

        private final String code;

        private final String title;

        private Screen(int number, String code, String title) {
            this.number = number;
            this.code = code;
            this.title = title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_activity);
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else {
            currentActivity = this;
            addActivity(this, DownloadActivity.class);
            mapApp = (ForeverMapApplication) getApplication();
            prefs = mapApp.getApplicationPreferences();
            mapDao = mapApp.getMapDAO();
            listView = (ListView) findViewById(R.id.list);
            listView.setVerticalFadingEdgeEnabled(true);
            emptyListText = (TextView) findViewById(R.id.empty_list_maps);
            searchBox = (EditText) findViewById(R.id.txt_query_appdata);
            mainDownloadScreen = findViewById(R.id.main_download_screen);
            listContainer = findViewById(R.id.list_container);
            mapUpdatesScrollView = findViewById(R.id.map_updates_scrollview);
            showEntryScreen();
        }
    }

    /**
     * Shows the page of the entry point the download screen was opened for
     */
    private void showEntryScreen() {
        // the purchase pushers name the country or the continent to be shown
        String mapName = getIntent().getStringExtra("purchasePushersMapName");
        switch (mapApp.getDownloadEntryPoint()) {
            case MY_MAPS_POINT:
                showScreen(new Screen(SCREEN_MY_MAPS, null, getResources().getString(R.string.download_activity_title)));
                break;
            case INSTALLED_MAPS_POINT:
                showScreen(new Screen(SCREEN_INSTALLED_MAPS, null, getResources().getString(R.string.installed_maps_label)));
                break;
            case DOWNLOAD_STATES_BY_REGION_POINT:
                isDownloadStatesByRegionScreenShown = true;
                showScreen(new Screen(SCREEN_US_STATES, null, getResources().getString(R.string.downloads_states_label)));
                break;
            case COUNTRIES_MAPS_POINT:
                showScreen(new Screen(SCREEN_COUNTRIES, null, getResources().getString(R.string.downloads_countries_label)));
                if (mapName != null) {
                    searchBox.setText(mapName);
                }
                break;
            case CONTINENTS_MAPS_POINT:
                showScreen(new Screen(SCREEN_CONTINENTS, null, getResources().getString(R.string.downloads_continents_label)));
                List<Continent> continents = mapDao.getContinents();
                if (mapName != null && continents != null) {
                    for (Continent continent : continents) {
                        if (mapName.equals(continent.getName())) {
                            showScreen(new Screen(SCREEN_CONTINENT_COUNTRIES, continent.getCode(), continent.getName()));
                            break;
                        }
                    }
                }
                break;
            default:
                showScreen(new Screen(SCREEN_UPGRADES, null, getResources().getString(R.string.downloads_upgrages_label)));
                break;
        }
    }

    /**
     * Opens a page on top of the shown one
     */
    private void showScreen(Screen screen) {
        screensStack.push(screen);
        displayScreen(screen);
    }

    /**
     * Shows the given page: its title, its part of the layout and its items
     */
    private void displayScreen(Screen screen) {
        currentScreen = screen.number;
        setActivityTitle(screen.title);
        // the entry page keeps the menu button; the pages opened from it go back to it
        showBackButton(screensStack.size() > 1);
        if (adapter != null) {
            searchBox.removeTextChangedListener(adapter);
        }
        searchBox.setText("");
        findViewById(R.id.no_results_downloads).setVisibility(View.GONE);
        emptyListText.setVisibility(View.GONE);

        mainDownloadScreen.setVisibility(screen.number == SCREEN_UPGRADES || screen.number == SCREEN_MAP_CATEGORIES ? View.VISIBLE : View.GONE);
        listContainer.setVisibility(screen.number == SCREEN_UPGRADES || screen.number == SCREEN_MY_MAPS ? View.GONE : View.VISIBLE);
        mapUpdatesScrollView.setVisibility(screen.number == SCREEN_MY_MAPS ? View.VISIBLE : View.GONE);
        if (screen.number == SCREEN_UPGRADES) {
            setMenuButtons(R.array.downloads_main_list);
            findViewById(R.id.bottom_restore_button).setVisibility(View.VISIBLE);
        } else if (screen.number == SCREEN_MAP_CATEGORIES) {
            setMenuButtons(R.array.downloads_categories_list);
            findViewById(R.id.bottom_restore_button).setVisibility(View.GONE);
        } else if (screen.number == SCREEN_MY_MAPS) {
            updateMapUpdatesOption(!prefs.getBooleanPreference("metadataIsDownloading"));
        }

        // the page of the map categories lists the maps matching the search text, out of all the maps
        List<DownloadItem> items = getScreenItems(screen);
        adapter = new DownloadListAdapter(this, items);
        listView.setAdapter(adapter);
        searchBox.addTextChangedListener(adapter);
        if (items.isEmpty() && (screen.number == SCREEN_INSTALLED_MAPS || screen.number == SCREEN_INSTALLED_REGIONS)) {
            emptyListText.setVisibility(View.VISIBLE);
        }
        if (screen.number == SCREEN_US_STATES && currentUSState != null) {
            // the state of the user's position is scrolled to
            for (int i = 0; i < items.size(); i++) {
                if (("US" + currentUSState).equalsIgnoreCase(((DownloadResource) items.get(i).getObject()).getCode())) {
                    listView.setSelection(i);
                    break;
                }
            }
        }
        updateDownloadAllItem();
    }

    /**
     * Shows a button of the main download screen for each item of the given menu
     */
    private void setMenuButtons(int menuItemsArrayId) {
        String[] menuItems = getResources().getStringArray(menuItemsArrayId);
        for (int i = 0; i < MENU_BUTTONS.length; i++) {
            if (i < menuItems.length) {
                findViewById(MENU_BUTTONS[i]).setVisibility(View.VISIBLE);
                ((TextView) findViewById(MENU_BUTTON_TITLES[i])).setText(menuItems[i]);
            } else {
                findViewById(MENU_BUTTONS[i]).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gets the items of a page, sorted by name
     */
    private List<DownloadItem> getScreenItems(Screen screen) {
        List<DownloadItem> items = new ArrayList<DownloadItem>();
        List<DownloadResource> maps = null;
        switch (screen.number) {
            case SCREEN_CONTINENTS:
                List<Continent> continents = mapDao.getContinents();
                if (continents != null) {
                    for (Continent continent : continents) {
                        items.add(new DownloadItem(continent, DownloadItem.DOWNLOAD_MENU_ITEM));
                    }
                }
                break;
            case SCREEN_CONTINENT_COUNTRIES:
            case SCREEN_REGIONS:
                maps = mapDao.getChildrenMapsForAnItem(screen.code);
                break;
            case SCREEN_COUNTRIES:
                maps = mapDao.getAvailableMapsForACertainType(MapDAO.COUNTRY_TYPE);
                break;
            case SCREEN_CITIES:
                maps = mapDao.getAvailableMapsForACertainType(MapDAO.CITY_TYPE);
                break;
            case SCREEN_US_STATES:
                maps = mapDao.getAvailableMapsForACertainType(MapDAO.STATE_TYPE);
                break;
            case SCREEN_INSTALLED_MAPS:
            case SCREEN_INSTALLED_REGIONS:
                maps = getInstalledMaps(screen.number == SCREEN_INSTALLED_REGIONS ? screen.code : null);
                break;
            default:
                break;
        }
        if (maps != null) {
            for (DownloadResource map : maps) {
                DownloadResource shownMap = getQueuedInstance(map);
                items.add(new DownloadItem(shownMap, getDownloadItemType(shownMap)));
            }
        }
        Collections.sort(items);
        return items;
    }

    /**
     * Gets the installed maps: with no parent code the installed countries and cities, and the maps whose states are
     * installed; with a parent code its installed states
     */
    private List<DownloadResource> getInstalledMaps(String parentCode) {
        List<DownloadResource> installedMaps = mapDao.getAllInstalledMaps();
        List<DownloadResource> maps = new ArrayList<DownloadResource>();
        List<String> addedParents = new ArrayList<String>();
        if (installedMaps != null) {
            for (DownloadResource map : installedMaps) {
                if (!MapDAO.STATE_TYPE.equals(map.getType())) {
                    if (parentCode == null) {
                        maps.add(map);
                    }
                } else if (parentCode == null) {
                    if (!addedParents.contains(map.getParentCode())) {
                        addedParents.add(map.getParentCode());
                        maps.add(mapDao.getMapByCode(map.getParentCode()));
                    }
                } else if (parentCode.equals(map.getParentCode())) {
                    maps.add(map);
                }
            }
        }
        return maps;
    }

    /**
     * Returns the queued resource with the map's code, so the rows show what the download and install threads do to
     * it, or the map itself when it is not queued
     */
    private DownloadResource getQueuedInstance(DownloadResource map) {
        synchronized (selectedResources) {
            int index = selectedResources.indexOf(map);
            return index != -1 ? selectedResources.get(index) : map;
        }
    }

    /**
     * The row type of a map: a map with regions (not cities) opens them, the others are shown by their state
     */
    private byte getDownloadItemType(DownloadResource map) {
        if (!MapDAO.CITY_TYPE.equals(map.getType())) {
            List<DownloadResource> children = mapDao.getChildrenMapsForAnItem(map.getCode());
            if (children != null) {
                for (DownloadResource child : children) {
                    if (!MapDAO.CITY_TYPE.equals(child.getType())) {
                        return DownloadItem.DOWNLOAD_MENU_ITEM;
                    }
                }
            }
        }
        switch (map.getState()) {
            case 5:
                return DownloadItem.DOWNLOAD_MENU_PURCHASABLE;
            case 3:
                return DownloadItem.DOWNLOAD_MENU_INSTALLED;
            case 4:
                return DownloadItem.DOWNLOAD_MENU_PAUSED;
            default:
                return DownloadItem.DOWNLOAD_MENU_DOWNLOADABLE;
        }
    }

    /**
     * Gets the maps downloadable with one tap on the shown page: the map rows in state 0
     */
    private List<DownloadResource> getDownloadableMaps() {
        List<DownloadResource> maps = new ArrayList<DownloadResource>();
        if (currentScreen == SCREEN_CONTINENT_COUNTRIES || currentScreen == SCREEN_REGIONS) {
            for (Object object : adapter.getSourceList()) {
                DownloadItem item = (DownloadItem) object;
                if (item.getType() == DownloadItem.DOWNLOAD_MENU_DOWNLOADABLE && ((DownloadResource) item.getObject()).getState() == 0) {
                    maps.add((DownloadResource) item.getObject());
                }
            }
        }
        return maps;
    }

    /**
     * Shows the "download all" row while the shown list has maps to download and is not filtered
     */
    private void updateDownloadAllItem() {
        boolean mustShow = !getDownloadableMaps().isEmpty() && !adapter.isInFilterMode();
        if (mustShow && downloadAllItem == null) {
            downloadAllItem = ((ViewStub) findViewById(R.id.map_download_all_item_stub)).inflate();
            ((TextView) downloadAllItem.findViewById(R.id.download_all_text)).setText(R.string.download_all_text);
        }
        if (downloadAllItem != null) {
            downloadAllItem.setVisibility(mustShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles the clicks on the buttons of the screen
     */
    public void handleItemsClick(View v) {
        switch (v.getId()) {
            case R.id.first_button_layout:
                onMenuItemClick(0);
                break;
            case R.id.second_button_layout:
                onMenuItemClick(1);
                break;
            case R.id.third_button_layout:
                onMenuItemClick(2);
                break;
            case R.id.fourth_button_layout:
                onMenuItemClick(3);
                break;
            case R.id.fifth_button_layout:
                onMenuItemClick(4);
                break;
            case R.id.bottom_restore_button:
                restorePurchases();
                break;
            case R.id.map_download_all_item:
                allContainerPurchase = true;
                // the offline mode dialog resumes the package download when the application goes online
                downloadPackageSelected = true;
                if (NetworkUtils.isApplicationInOnlineStatus(this)) {
                    downloadPackageAction();
                } else {
                    showOfflineModeDialog(false, false, false);
                }
                break;
            case R.id.my_maps_button_layout:
                showScreen(new Screen(SCREEN_INSTALLED_MAPS, null, getResources().getString(R.string.installed_maps_label)));
                break;
            case R.id.bottom_maps_update_button:
                if (!NetworkUtils.isInternetAvailable(this)) {
                    createNoInternetConnectionDialog(false, false);
                } else if (!NetworkUtils.isApplicationInOnlineStatus(this)) {
                    showOfflineModeDialog(false, true, false);
                } else {
                    performMapsUpdateRequest();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles a click on an item of the menu shown by the main download screen
     */
    private void onMenuItemClick(int index) {
        if (currentScreen == SCREEN_UPGRADES) {
            switch (index) {
                case 0:
                    showScreen(new Screen(SCREEN_MAP_CATEGORIES, null, getResources().getString(R.string.upgrades_download_maps_label)));
                    break;
                case 1:
                    if (prefs.getBooleanPreference("mobileSpeedcamPurchased")) {
                        Toast.makeText(this, getResources().getString(R.string.already_owned), Toast.LENGTH_SHORT).show();
                    } else {
                        tempItemCode = MOBILE_SPEEDCAMS_SKU;
                        initiateItemPurchase(false);
                    }
                    break;
                case 2:
                    if (prefs.getIntPreference("worldPeace") != 5) {
                        Toast.makeText(this, getResources().getString(R.string.already_owned), Toast.LENGTH_SHORT).show();
                    } else {
                        tempItemCode = getResources().getString(R.string.the_world_sku);
                        initiateItemPurchase(true);
                    }
                    break;
                default:
                    break;
            }
        } else if (currentScreen == SCREEN_MAP_CATEGORIES) {
            switch (index) {
                case 0:
                    showScreen(new Screen(SCREEN_CONTINENTS, null, getResources().getString(R.string.downloads_continents_label)));
                    break;
                case 1:
                    showScreen(new Screen(SCREEN_COUNTRIES, null, getResources().getString(R.string.downloads_countries_label)));
                    break;
                case 2:
                    showScreen(new Screen(SCREEN_CITIES, null, getResources().getString(R.string.downloads_cities_label)));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the click on a row of the list
     *
     * @param position
     *            the row's position in the shown list
     */
    public void onItemClick(int position) {
        DownloadItem item = (DownloadItem) adapter.getItem(position);
        if (item.getObject() instanceof Continent) {
            Continent continent = (Continent) item.getObject();
            showScreen(new Screen(SCREEN_CONTINENT_COUNTRIES, continent.getCode(), continent.getName()));
        } else if (item.getObject() instanceof DownloadResource) {
            DownloadResource map = (DownloadResource) item.getObject();
            byte state = map.getState();
            if (item.getType() == DownloadItem.DOWNLOAD_MENU_ITEM) {
                int regionsScreen = (currentScreen == SCREEN_INSTALLED_MAPS) ? SCREEN_INSTALLED_REGIONS : SCREEN_REGIONS;
                showScreen(new Screen(regionsScreen, map.getCode(), map.getName()));
            } else if (mapApp.getDownloadEntryPoint() == DOWNLOAD_STATES_BY_REGION_POINT) {
                // the rows of the US states page have no controls: choosing a state downloads or buys it
                adapter.onClickItemForDownload(null, position);
            } else if (state == 1 || state == 2 || state == 4 || state == 6 || state == 7) {
                startActivity(new Intent(this, DownloadStatusesActivity.class));
            }
        }
    }

    /**
     * Queues the download of every map of the shown list that is ready to be downloaded
     */
    public void downloadPackageAction() {
        downloadPackageSelected = false;
        if (!NetworkUtils.isInternetAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.no_Internet_Connection_Label), Toast.LENGTH_SHORT).show();
            return;
        }
        synchronized (selectedResources) {
            List<String> codes = new ArrayList<String>();
            for (DownloadResource map : getDownloadableMaps()) {
                map.setState((byte) 1);
                map.setDownloadOrder(orderingIndex++);
                mapDao.updateMapState(map);
                selectedResources.add(map);
                codes.add(map.getCode());
            }
            if (!codes.isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.add_in_queue_label), Toast.LENGTH_SHORT).show();
                notifyThatAMapWasAddedToTheDownloadQueue();
                if (downloadThread == null && !ResourcesDownloadThread.isPaused) {
                    ResourcesDownloadThread.lastInternetConnectionStartTime = System.currentTimeMillis();
                    downloadThread = new ResourcesDownloadThread();
                    downloadThread.start();
                }
            }
        }
    }

    /**
     * Called when a map was queued from the list
     */
    public void notifyThatAMapWasAddedToTheDownloadQueue() {
        adapter.notifyDataSetChanged();
        updateDownloadAllItem();
    }

    /**
     * Called when the filtering of the list for the typed text is over
     */
    public void notifyFilteringFinished() {
        // with no search text the page of the map categories lists no maps again
        if (currentScreen == SCREEN_MAP_CATEGORIES && searchBox.getText().length() == 0) {
            displayScreen(screensStack.peek());
        } else {
            if (currentScreen == SCREEN_MAP_CATEGORIES) {
                mainDownloadScreen.setVisibility(View.GONE);
            }
            updateDownloadAllItem();
        }
    }

    /**
     * Gets the items the search of the map categories page looks through: all the countries, cities and states
     */
    public List<?> getFullFilterList() {
        List<DownloadResource> maps = mapDao.getAvailableMapsForACertainType(MapDAO.COUNTRY_TYPE, MapDAO.CITY_TYPE, MapDAO.STATE_TYPE);
        List<DownloadItem> items = new ArrayList<DownloadItem>();
        if (maps != null) {
            for (DownloadResource map : maps) {
                DownloadResource shownMap = getQueuedInstance(map);
                items.add(new DownloadItem(shownMap, getDownloadItemType(shownMap)));
            }
        }
        Collections.sort(items);
        return items;
    }

    /**
     * Refreshes the rows after a download change, on the UI thread if requested
     */
    public void updateDownloadComponents(boolean forceRunOnUiThread) {
        if (forceRunOnUiThread) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDownloadUIComponents();
                }
            });
        } else {
            updateDownloadUIComponents();
        }
    }

    private void updateDownloadUIComponents() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the page after an install change, on the UI thread if requested; an installed map joins the lists of
     * installed maps
     */
    public void updateInstallComponents(boolean forceRunOnUiThread) {
        if (forceRunOnUiThread) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateInstallUIComponents();
                }
            });
        } else {
            updateInstallUIComponents();
        }
    }

    private void updateInstallUIComponents() {
        if (currentScreen == SCREEN_INSTALLED_MAPS || currentScreen == SCREEN_INSTALLED_REGIONS) {
            displayScreen(screensStack.peek());
        } else {
            updateDownloadUIComponents();
        }
    }

    /**
     * Shows the page again with the maps' states read anew
     */
    private void refreshScreen() {
        if (!screensStack.isEmpty()) {
            displayScreen(screensStack.peek());
        }
    }

    /**
     * Buys the item whose SKU is tempItemCode through Google in-app billing; the item counts as bought when the store
     * lists it among the user's purchases
     *
     * @param isMapPurchase
     *            true for a map package (a map of the list or The World), which is remembered as the last map bought
     */
    public void initiateItemPurchase(boolean isMapPurchase) {
        final String sku = tempItemCode;
        prefs.setPreference("purchaseStarted", true);
        if (isMapPurchase) {
            prefs.setPreference("lastMapSKU", sku);
        }
        prefs.savePreferences();
        final IabHelper billingHelper = new IabHelper(this, "YOUR_PRODUCTION_BILLING_PUBLIC_KEY");
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Logging.writeLog(TAG, "In-app billing setup failed: " + result, 0);
                    purchaseFailed();
                    return;
                }
                billingHelper.queryPurchasesAsync(new IabHelper.QueryPurchasesFinishedListener() {
                    @Override
                    public void onQueryPurchasesFinished(IabResult result, Inventory inventory) {
                        boolean bought = false;
                        if (result.isSuccess()) {
                            for (String ownedSku : inventory.getAllOwnedSkus()) {
                                if (ownedSku.equalsIgnoreCase(sku)) {
                                    bought = true;
                                }
                            }
                        }
                        if (bought) {
                            tasksLaunched++;
                            updateOnPackagePurchase(sku);
                        } else {
                            purchaseFailed();
                        }
                    }
                });
            }
        });
    }

    private void purchaseFailed() {
        Toast.makeText(this, getResources().getString(R.string.purchase_error_message), Toast.LENGTH_SHORT).show();
        cancelLastPurchaseDetails();
    }

    /**
     * Restores the purchases the store knows of for the user
     */
    private void restorePurchases() {
        prefs.setPreference("purchaseStarted", true);
        prefs.setPreference("restoreHasStarted", true);
        prefs.savePreferences();
        final IabHelper billingHelper = new IabHelper(this, "YOUR_PRODUCTION_BILLING_PUBLIC_KEY");
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Logging.writeLog(TAG, "In-app billing setup failed: " + result, 0);
                    setRestorePreferencesFalse();
                    Toast.makeText(DownloadActivity.this, getResources().getString(R.string.purchase_error_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                billingHelper.queryPurchasesAsync(new IabHelper.QueryPurchasesFinishedListener() {
                    @Override
                    public void onQueryPurchasesFinished(IabResult result, Inventory inventory) {
                        updateApplicationDataWhenBillingResponseReceived(result, inventory);
                        if (!result.isSuccess()) {
                            Toast.makeText(DownloadActivity.this, getResources().getString(R.string.purchase_error_message), Toast.LENGTH_SHORT).show();
                        } else if (inventory.getAllOwnedSkus().isEmpty()) {
                            Toast.makeText(DownloadActivity.this, getResources().getString(R.string.nothing_to_restore), Toast.LENGTH_SHORT).show();
                        }
                        refreshScreen();
                    }
                });
            }
        });
    }

    /**
     * Applies a bought SKU: The World unlocks every map, the mobile speed cameras are downloaded, a map package unlocks
     * the map and its regions
     */
    public void updateOnPackagePurchase(String sku) {
        if (sku.equalsIgnoreCase(getResources().getString(R.string.the_world_sku))) {
            prefs.setPreference("worldPeace", 0);
            mapDao.updateMapStatesForTheWorld(0);
        } else if (sku.equalsIgnoreCase(MOBILE_SPEEDCAMS_SKU)) {
            if (!prefs.getBooleanPreference("mobileSpeedcamPurchased")) {
                prefs.setPreference("mobileSpeedcamPurchased", true);
                prefs.setPreference("speedCamAlertEnabled", 0);
                ForeverMapUtils.requestMobileSpeedCams(this);
            }
        } else {
            // "com.sko.shop.mappckg.country_DE" unlocks DE
            List<String> purchasedMaps = new ArrayList<String>();
            updateChildMapsInDb(mapDao.getMapByCode(sku.split("_")[1].toUpperCase()), purchasedMaps);
            mapDao.updateStatesForMultipleMaps(purchasedMaps, "State", 0);
        }
        prefs.setPreference("purchaseStarted", false);
        prefs.savePreferences();
        mapApp.setCountriesList(null);
        mapApp.setContinents(null);
        mapApp.setCitiesList(null);
        if (tasksLaunched > 0) {
            tasksLaunched--;
        }
        if (tasksLaunched == 0) {
            disableLoadingIndicator();
        }
        refreshScreen();
    }

    /**
     * Marks the last clicked row as bought
     */
    public void updateLastItem() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setLastClickedItemPurchased();
            }
        });
    }

    /**
     * Forgets the purchase that did not complete
     */
    public void cancelLastPurchaseDetails() {
        tempItemCode = null;
        prefs.setPreference("purchaseStarted", false);
        prefs.setPreference("lastMapSKU", "");
        prefs.savePreferences();
        disableLoadingIndicator();
    }

    public String getLastClickedItemCode() {
        return adapter.getLastClickedItemCode();
    }

    public void disableLoadingIndicator() {
        DisableLoadingIndicator();
    }

    /**
     * Marks the restore of the purchases as over
     */
    public void setRestorePreferencesFalse() {
        prefs.setPreference("restoreHasStarted", false);
        prefs.setPreference("purchaseStarted", false);
        prefs.savePreferences();
    }

    public void setCurrentUser(String userId) {
        currentUser = userId;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    /**
     * Called when the store has no user: purchases need the user to log in to the store
     */
    public void noUserIDAvailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disableLoadingIndicator();
                Toast.makeText(DownloadActivity.this, getResources().getString(R.string.login_store_message), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called with the store's data of the shown items (null when some are unavailable): the rows are drawn again
     */
    public void updateAmazonPrices(Map<String, Item> items) {
        if (items != null) {
            updateDownloadUIComponents();
        }
    }

    /**
     * Shows the update option of My maps while new map data is available
     *
     * @param enabled
     *            false while the new map data's metadata is downloading
     */
    private void updateMapUpdatesOption(boolean enabled) {
        boolean updateNeeded = prefs.getBooleanPreference("mapUpdateNeeded");
        View updateButton = findViewById(R.id.bottom_maps_update_button);
        updateButton.setVisibility(updateNeeded ? View.VISIBLE : View.GONE);
        updateButton.setEnabled(enabled);
        findViewById(R.id.maps_are_up_to_date_layout).setVisibility(updateNeeded ? View.GONE : View.VISIBLE);
    }

    /**
     * Enables the update option once the metadata of the new map data is downloaded
     */
    public void enableUpdateOption() {
        updateMapUpdatesOption(true);
    }

    /**
     * Asks the server for the new map data; the queued maps are downloaded again for it
     */
    public void performMapsUpdateRequest() {
        findViewById(R.id.bottom_maps_update_button).setEnabled(false);
        showLoadingIndicator(null, getResources().getString(R.string.loading_map_data_label));
        new Thread() {
            @Override
            public void run() {
                ForeverMapUtils.prepareDownloadQueue(DownloadActivity.this, false, true);
                if (SplashActivity.newMapsVersion != -1) {
                    ForeverMapUtils.requestNewMapsXMLFromServer(SplashActivity.newMapsVersion, DownloadActivity.this);
                } else {
                    finishMapsXMLUpdateOperation(false, false);
                }
            }
        }.start();
    }

    /**
     * Ends the map data update request; may be called from a background thread
     *
     * @param showErrorMessage
     *            true when the update failed
     * @param metadataIsDownloading
     *            true while the metadata of the new map data downloads; the update option stays disabled until
     *            enableUpdateOption
     */
    public void finishMapsXMLUpdateOperation(final boolean showErrorMessage, final boolean metadataIsDownloading) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisableLoadingIndicator();
                if (showErrorMessage) {
                    Toast.makeText(DownloadActivity.this, getResources().getString(R.string.server_error_message), Toast.LENGTH_LONG).show();
                }
                if (currentScreen == SCREEN_MY_MAPS) {
                    updateMapUpdatesOption(!metadataIsDownloading);
                }
            }
        });
    }

    /**
     * Tells the user that the account saved on the device was removed
     */
    public void displayUserChangedPopUp() {
        dialogView.createDialog(this, (byte) 6, getResources().getString(R.string.user_change_popup_title),
                getResources().getString(R.string.user_change_popup_message), new DialogHandler() {
                    @Override
                    public void handleDialog(byte dialogType, byte choice, int... selectedItems) {
                        dialogView.dismiss();
                    }
                }, null, null, true, getResources().getString(R.string.ok_label));
    }

    public GenericListAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mustCloseAllActivities = ((ForeverMapApplication) getApplicationContext()).getApplicationPreferences()
                .getBooleanPreference("forcedExit");
        if (mustCloseAllActivities) {
            if (sdCardDialogAlreadyShown) {
                finish();
            } else {
                showSDCardMountedDialog();
            }
        } else if (adapter != null) {
            // the downloads may have changed while another screen was shown
            currentScreen = screensStack.peek().number;
            updateDownloadUIComponents();
        }
    }

    @Override
    public void backButtonHandler(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // back returns to the previous page, and closes the screen on its entry page
        if (screensStack.size() > 1) {
            screensStack.pop();
            displayScreen(screensStack.peek());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        removeActivity(DownloadActivity.class);
        super.onDestroy();
    }
}
